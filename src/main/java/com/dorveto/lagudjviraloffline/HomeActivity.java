/*
 * Fills the dashboard grid by index: entry i shows title i of activity_titles and, when tapped,
 * passes class name i from getActivityClassNames to NavigationHandler.open. The grid starts from
 * two columns through ColumnGridLayoutManager, and a fade-in is posted to run after onCreate
 * returns.
 */
package com.dorveto.lagudjviraloffline;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The home dashboard: a grid of the app's screens. Tapping an entry opens it.
 */
public class HomeActivity extends DashboardActivity
{
	private static final int BASE_SPAN_COUNT = 2;

	@Override
	protected boolean shouldHideActionBar()
	{
		return true;
	}

	@Override
	protected boolean showsContentAd()
	{
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both arrays are read at the same position and the item count comes from classNames, so
		// titles needs at least as many entries as there are class names.
		final String[] classNames = getActivityClassNames();
		final String[] titles = getResources().getStringArray(R.array.activity_titles);

		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
			{
				// ViewHolder is abstract, hence the empty anonymous subclass around the inflated
				// item.
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false)) {};
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
			{
				((TextView) holder.itemView.findViewById(R.id.title)).setText(titles[position]);
				Glide.with(HomeActivity.this).load(R.drawable.ic_dashboard_entry).into((ImageView) holder.itemView.findViewById(R.id.icon));
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						// The listener captures the position of this bind, and each rebind of a
						// recycled view sets a new listener.
						NavigationHandler.open(HomeActivity.this, classNames[position]);
					}
				});
			}

			@Override
			public int getItemCount()
			{
				return classNames.length;
			}
		});
		recyclerView.post(new ViewAnimationRunner(recyclerView, AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
	}
}
