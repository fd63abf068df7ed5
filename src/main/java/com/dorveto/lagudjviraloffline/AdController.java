// Stand-in for the ad service, which is not rebuilt: no ad is loaded, and the content ad slot
// stays empty and hidden.
package com.dorveto.lagudjviraloffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdController
{
	private AdController()
	{
	}

	static void loadContentAd(final Activity activity, final LinearLayout contentAdLayout)
	{
		if (contentAdLayout != null)
		{
			contentAdLayout.removeAllViews();
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	static void onActivityCreated()
	{
	}
}
