/*
 * Stand-in for the ads SDK's AdListener (an ad service, not rebuilt): the callbacks the app
 * overrides; the stand-in InterstitialAd never calls them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
