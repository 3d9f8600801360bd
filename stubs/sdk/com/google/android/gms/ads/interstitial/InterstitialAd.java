// Stand-in for the Google Mobile Ads SDK's InterstitialAd.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.internal.FullScreenAd;
import com.google.android.gms.ads.internal.StandIn;

public final class InterstitialAd extends FullScreenAd {

    private InterstitialAd(String adUnitId) {
        super(adUnitId, 5_000);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
            InterstitialAdLoadCallback loadCallback) {
        StandIn.load(adUnitId, loadCallback, new InterstitialAd(adUnitId));
    }

    /**
     * The activity is ignored: nothing is drawn, only callbacks run.
     */
    public void show(Activity activity) {
        showAd(null);
    }
}
