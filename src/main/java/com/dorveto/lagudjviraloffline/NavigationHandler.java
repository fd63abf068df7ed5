package com.dorveto.lagudjviraloffline;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Opens the app's screens from the options menu. Each item of dashboard_options_menu has the id
 * of the class name it opens.
 */
final class NavigationHandler
{
	private NavigationHandler()
	{
	}

	static boolean handleMenuItem(final Activity activity, final MenuItem item)
	{
		for (final String className : activity.getResources().getStringArray(R.array.activity_class_names))
		{
			if (activity.getResources().getIdentifier(className, "id", activity.getPackageName()) == item.getItemId())
			{
				open(activity, className);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the activity of a class name relative to the package; the store entry runs its intent.
	 */
	static void open(final Activity activity, final String className)
	{
		if (Googleplay_1590723918_2080e1e54d.class.getSimpleName().equals(className))
		{
			new Googleplay_1590723918_2080e1e54d().runIntent(activity);
		}
		else
		{
			activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + className));
		}
	}
}
