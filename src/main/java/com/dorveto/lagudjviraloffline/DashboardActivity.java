/*
 * Base screen for dashboard activities. On creation it either turns off the action bar's up button
 * or finds this activity's position in the listed activity class names, then optionally loads a
 * content ad and notifies the ad controller. Its options menu adds an always-visible share action
 * and passes other items to the navigation handler before the superclass.
 */
package com.dorveto.lagudjviraloffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	/**
	 * Stays -1 when no listed name matches this class.
	 */
	int menuIndex = -1;

	private ImageView headerImage;

	/**
	 * Indicates whether onCreate should adjust the action bar instead of looking up this
	 * activity's menu index.
	 *
	 * @return Returns true to adjust the action bar, false to look up the menu index.
	 */
	protected abstract boolean shouldHideActionBar();
	protected abstract boolean showsContentAd();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (shouldHideActionBar())
		{
			final ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
		else
		{
			// Find this activity's position among the listed activity class names. If -1, set it.
			if (menuIndex == -1)
			{
				final String[] clazzes = getActivityClassNames();
				final String clazzName = getClass().getName();
				// Listed names are relative to the package, so each gets this prefix before it is
				// compared with the fully qualified class name.
				final String packagePrefix = getPackageName() + ".";

				int index = -1;

				for (int i = 0, z = clazzes.length; i < z; i++)
				{
					if (clazzName.equals(packagePrefix + clazzes[i]))
					{
						index = i;
						break;
					}
				}

				menuIndex = index;
			}
		}
		if (showsContentAd())
		{
			AdController.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
		AdController.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();

		if (menuInflater != null)
		{
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		MenuItem item = menu.add(
			Menu.NONE,
			R.id.share,
			Menu.NONE,
			R.string.options_menu_share
		);

		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Clears both drawables so the view no longer holds the images after destruction.
		if (headerImage != null)
		{
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final boolean handled;

		// Share is handled here. Other items go to NavigationHandler first and reach the
		// superclass only if it does not handle them.
		if (item.getItemId() == R.id.share)
		{
			startActivity(ShareIntents.createShareIntent(this));
			handled = true;
		}
		else
		{
			handled = (NavigationHandler.handleMenuItem(this, item)) || (super.onOptionsItemSelected(item));
		}

		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
