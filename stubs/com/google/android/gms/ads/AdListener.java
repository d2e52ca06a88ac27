// Stand-in for the ad network's listener (Google Mobile Ads): the callbacks MainActivity overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
