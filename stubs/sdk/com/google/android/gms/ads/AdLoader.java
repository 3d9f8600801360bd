// Stand-in for the Google Mobile Ads SDK's AdLoader (native ads).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.StandIn;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Unlike the SDK, whose fill comes from its server, this stub fills or fails only by the shape of
 * the ad unit id.
 */
public class AdLoader {

    private static final long VALUE_MICROS = 1_500;

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        onNativeAdLoadedListener = builder.onNativeAdLoadedListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loadAds(adRequest, 1);
    }

    /**
     * On the main looper: a well-formed ad unit id gives maxNumberOfAds native ads, each followed by
     * its impression and paid event; any other fails once with no fill.
     */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        StandIn.post(() -> {
            if (!StandIn.isFilled(adUnitId)) {
                if (adListener != null) adListener.onAdFailedToLoad(StandIn.noFill());
                return;
            }
            // Unlike the SDK, which counts an impression only once the ad is shown, this stub
            // reports one right after each load, paid at a fixed 1500 micros.
            for (int i = 0; i < maxNumberOfAds; i++) {
                NativeAd nativeAd = new NativeAd();
                if (onNativeAdLoadedListener != null) onNativeAdLoadedListener.onNativeAdLoaded(nativeAd);
                if (adListener != null) adListener.onAdImpression();
                StandIn.paid(nativeAd.getOnPaidEventListener(), VALUE_MICROS);
            }
        });
    }

    public static class Builder {

        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
            this.onNativeAdLoadedListener = onNativeAdLoadedListener;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        /**
         * Ignores the options here, unlike the SDK, which applies them to the ads it requests.
         */
        public Builder withNativeAdOptions(NativeAdOptions nativeAdOptions) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
