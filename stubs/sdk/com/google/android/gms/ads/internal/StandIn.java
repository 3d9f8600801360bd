// Stand-in for the Google Mobile Ads SDK: the fill rule and main-looper delivery its stand-in ads share.
package com.google.android.gms.ads.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

import java.util.regex.Pattern;

public final class StandIn {

    public static final String DOMAIN = "com.google.android.gms.ads";

    private static final Pattern FILLED = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private StandIn() {
    }

    /** An ad unit id shaped like ca-app-pub-<digits>/<digits> is filled; any other is not. */
    public static boolean isFilled(String adUnitId) {
        return adUnitId != null && FILLED.matcher(adUnitId).matches();
    }

    /** The real SDK calls back on the main thread. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", DOMAIN);
    }

    /** Answers a full-screen ad's load on the main looper with the ad, or with no fill. */
    public static <T> void load(String adUnitId, AdLoadCallback<T> callback, T ad) {
        post(() -> {
            if (isFilled(adUnitId)) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(noFill());
            }
        });
    }

    /** One impression's paid event, in USD, when a listener is set. */
    public static void paid(OnPaidEventListener listener, long valueMicros) {
        if (listener != null) {
            listener.onPaidEvent(new AdValue(AdValue.PrecisionType.PRECISE, "USD", valueMicros));
        }
    }
}
