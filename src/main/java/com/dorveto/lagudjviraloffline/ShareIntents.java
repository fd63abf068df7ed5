package com.dorveto.lagudjviraloffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Share and store links. This build is for Google Play.
 */
final class ShareIntents
{
	private static final String STORE = "google";
	private static final String ALTERNATIVE_STORE_DETAILS = "appmarket://details?id=";

	private ShareIntents()
	{
	}

	static Intent createShareIntent(final Context context)
	{
		final String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		final Intent send = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name), link));
		return Intent.createChooser(send, context.getString(R.string.options_menu_share));
	}

	static boolean isAmazonStore()
	{
		return "amazon".equals(STORE);
	}

	static boolean isAlternativeStore()
	{
		return !"google".equals(STORE) && !isAmazonStore();
	}

	/**
	 * "details?id=PACKAGE" gives "android?p=PACKAGE"; a link that names no app gives "".
	 */
	static String toAmazonQuery(final String link)
	{
		final String id = linkId(link);
		return link.startsWith("details?") && id.length() > 0 ? "android?p=" + id : "";
	}

	/**
	 * The alternative store's page of the app that the link names, or "" when it names none.
	 */
	static String getAlternativeStoreLink(final Context context, final String link)
	{
		final String id = linkId(link);
		return link.startsWith("details?") && id.length() > 0 ? ALTERNATIVE_STORE_DETAILS + id : "";
	}

	/**
	 * Opens the store app; the web page when no app takes the market link; a toast when neither opens.
	 */
	static void openMarketLink(final Context context, final String marketUri, final String webUri)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		}
		catch (final ActivityNotFoundException e)
		{
			try
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
			}
			catch (final ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static String linkId(final String link)
	{
		final String id = Uri.parse("store:///" + link).getQueryParameter("id");
		return id == null ? "" : id;
	}
}
