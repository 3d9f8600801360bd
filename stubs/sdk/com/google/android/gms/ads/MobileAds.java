// Stand-in for the Google Mobile Ads SDK's MobileAds entry point.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.StandIn;

public final class MobileAds {

    private MobileAds() {
    }

    /** Reports completion on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandIn.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** Test device ids change nothing here: every request is answered the same way. */
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
