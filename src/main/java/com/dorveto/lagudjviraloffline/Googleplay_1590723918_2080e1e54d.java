/*
 * Opens a store page for a link held in a string resource, using an Amazon app-store URI, a link
 * from ShareIntents for other stores, or a Google Play market URI with a web fallback.
 */
package com.dorveto.lagudjviraloffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1590723918_2080e1e54d
{
	public void runIntent(Context context)
	{
		String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1590723918_2080e1e54d_sublink);
		if(ShareIntents.isAmazonStore()) {
			String asin = ShareIntents.toAmazonQuery(link);
			// An empty result shows a toast instead of opening anything.
			if(asin.length() > 0) {
				ShareIntents.openMarketLink(context, "amzn://apps/"+asin, "http://www.amazon.com/gp/mas/dl/"+asin);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if(ShareIntents.isAlternativeStore()) {
			String storeLink = ShareIntents.getAlternativeStoreLink(context, link);
			if(storeLink != null && !storeLink.equals("")) {
				ShareIntents.openMarketLink(context, storeLink, storeLink);
			}
		}
		else {
			String webUrl = "http://play.google.com/store/";
			if(link.startsWith("details?") || link.startsWith("developer?")) {
				webUrl += "apps/";
			}
			else if(link.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/";
			}
			ShareIntents.openMarketLink(context, "market://"+link, webUrl + link);
		}
	}
}
