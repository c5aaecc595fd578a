// Stand-in for the ad library's listener: onAdLoaded() is its "ad loaded" callback.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is offered here, while the library's AdListener also has onAdFailedToLoad and
 * other callbacks.
 */
public class AdListener {
    public void onAdLoaded() {
    }
}
