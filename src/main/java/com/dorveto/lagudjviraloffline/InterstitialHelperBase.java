/*
 * Declares what an interstitial ad helper supplies: its type, checks for enabled, loaded and
 * should-load, and showing and resetting; getName returns the runtime class's simple name.
 */
package com.dorveto.lagudjviraloffline;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers.
 */
public abstract class InterstitialHelperBase {
    protected abstract void reset();

    public String getName() {
        return getClass().getSimpleName();
    }

    protected abstract boolean isEnabled();

    protected abstract int getType();

    protected abstract boolean showAd(Activity activity);

    protected abstract boolean isAdLoaded();

    protected abstract boolean shouldLoad(Activity activity);
}
