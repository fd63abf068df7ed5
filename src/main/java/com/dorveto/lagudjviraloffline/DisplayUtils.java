/*
 * Reads two layout resources through the context: whether grid columns are dynamic, and the
 * reference width in whole pixels.
 */
package com.dorveto.lagudjviraloffline;

import android.content.Context;

final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	static boolean usesDynamicColumns(final Context context)
	{
		return context.getResources().getBoolean(R.bool.dynamic_columns);
	}

	static int getReferenceWidth(final Context context)
	{
		return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
	}
}
