/*
 * Grid layout manager whose column count is fitted to the RecyclerView's width when it is
 * attached. The constructor count is the base. When dynamic columns are on, computeSpanCount tries
 * from the base up to eight more columns and picks the count whose column width is nearest a
 * reference column width. If the view has no width yet, a one-shot layout listener repeats the
 * calculation after layout.
 */
package com.dorveto.lagudjviraloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Weak so the manager does not keep the view alive; set on attach and cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerReference = new WeakReference<>(null);
	/**
	 * The constructor count, used as the base for every recompute.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(final Context context, final int spanCount)
	{
		super(context, spanCount);
		this.spanCount = spanCount;
	}


	protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;

		public GlobalLayoutSpanListener(final RecyclerView toObserve)
		{
			recyclerView = toObserve;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener exists only from API 16, so older versions need the
			// deprecated call. Removing the listener first makes it run once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}


	/**
	 * Returns the base count unchanged when the view is gone, not yet laid out, or dynamic columns
	 * are off.
	 */
	protected final int computeSpanCount(int baseSpanCount)
	{
		final RecyclerView recyclerView = recyclerReference.get();

		int spanCount = baseSpanCount;

		if (recyclerView != null)
		{
			if (recyclerView.getWidth() == 0)
			{
				// Not laid out yet; recompute once the view has a width.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
			}
			else
			{
				final Context context = recyclerView.getContext();

				if (DisplayUtils.usesDynamicColumns(context))
				{
					final int maxIncrement = 9;

					int previousDifference = Integer.MAX_VALUE;
					int smallestDifference = Integer.MAX_VALUE;

					final int planeWidth = recyclerView.getWidth();
					// Example: base 2, reference width 720 and view width 1080 give a target of
					// 360. Two columns are 540 wide (difference 180) and three are 360 (difference
					// 0). Four are 270 (difference 90), which is worse than the previous one, so
					// the loop stops with 3.
					final int iconTargetColWidth = DisplayUtils.getReferenceWidth(context) / baseSpanCount;

					// Pick the column count whose column width is closest to the target width.
					for (int i = 0; (i < maxIncrement); i++)
					{
						int planeColWidth = planeWidth / (baseSpanCount + i);
						int widthDifference = Math.abs(planeColWidth - iconTargetColWidth);

						if (widthDifference < smallestDifference)
						{
							spanCount = baseSpanCount + i;
							smallestDifference = widthDifference;
						}
						else
						{
							// A tie with the previous difference does not stop the loop; only a
							// strictly larger difference does.
							if (widthDifference > previousDifference)
							{
								break;
							}
						}
						previousDifference = widthDifference;
					}
				}
			}
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		recyclerReference = new WeakReference<>(recyclerView);
		// If the width is still zero here, the real count is applied later by the layout listener.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerReference = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(final int spanCount)
	{
		// Recomputes start from the constructor value, not from the last count set, so that
		// attaching again gives the same count.
		super.setSpanCount(spanCount);
	}
}
