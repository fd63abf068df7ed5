package com.dorveto.lagudjviraloffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Screen built around one RecyclerView, with a slot for a content ad above it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	protected RecyclerView recyclerView;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_activity);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	}

	/**
	 * The app's screens, as class names relative to the package.
	 */
	protected String[] getActivityClassNames()
	{
		return getResources().getStringArray(R.array.activity_class_names);
	}
}
