/*
 * Holds one ad constant; the private constructor blocks creating instances.
 */
package com.dorveto.lagudjviraloffline;

final class AdConstants {
    static final int INTERSTITIAL_TYPE = 1;

    private AdConstants() {
    }
}
