/*
 * Interstitial helper that reports the name "appbrain" and the interstitial type, while its
 * enabled, loaded, should-load and show overrides all return false and reset does nothing.
 */
package com.dorveto.lagudjviraloffline;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final void reset() {

    }

    @Override
    public final String getName() {
        return "appbrain";
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getType() {
        return AdConstants.INTERSTITIAL_TYPE;
    }

    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAdLoaded() {
        return false;
    }

    /**
     * Returns false for any activity, whatever its state, as showAd does above.
     */
    @Override
    protected final boolean shouldLoad(Activity activity) {
        return false;
    }
}
