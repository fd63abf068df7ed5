/*
 * Interstitial helper of the interstitial type whose enabled, loaded and should-load checks and
 * whose show request all return false, with an empty reset.
 */
package com.dorveto.lagudjviraloffline;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final void reset() {

    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getType() {
        return AdConstants.INTERSTITIAL_TYPE;
    }

    /**
     * Returns false without using the activity, so this helper shows nothing.
     */
    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAdLoaded() {
        return false;
    }

    @Override
    protected final boolean shouldLoad(Activity activity) {
        return false;
    }
}
