/*
 * Loads native ads for one fixed unit id into a FIFO queue and hands them out on demand. Each
 * loaded ad gets a paid-event hook for revenue tracking, is queued, and is then passed to the
 * listener; load failures go only to the listener. Callers take ads with pop, which returns null
 * on an empty queue, or check hasAd first.
 */
package com.dalrotix.lib

import android.content.Context
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import java.util.concurrent.LinkedBlockingQueue

class NativeAdPool(
    private val context: Context,
    private val nativeAdUnitId: String,
    private val listener: OnPoolRefreshedListener
) {
    private val TAG = "NativeAdPool"

    /**
     * Replaced on every loadNativeAd call, so only the latest loader is kept.
     */
    private var adLoader: AdLoader? = null
    private val nativeAdsPool = LinkedBlockingQueue<NativeAd>()

    fun loadNativeAd() {

        val builder = AdLoader.Builder(context, nativeAdUnitId)

        val videoOptions = VideoOptions.Builder().setStartMuted(false).setCustomControlsRequested(true).build()

        val adOptions = NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY).setVideoOptions(videoOptions).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()

        builder.withNativeAdOptions(adOptions)

        builder.forNativeAd { ad ->
            Log.d(TAG, "onNativeAdLoaded() called")

            ad.setOnPaidEventListener { adValue ->
                AdRevenueTracker.onPaidEvent(
                    adValue, nativeAdUnitId, "native"
                )
            }

            // The ad is queued before the listener runs, so pop or hasAd called inside
            // onPoolRefreshed already sees it.
            push(ad)
            listener.onPoolRefreshed(ad)
        }

        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                listener.onAdFailedToLoad(error.message)
            }
        })

        adLoader = builder.build()
        // Requests a single ad per call; to grow the pool, call loadNativeAd again.
        adLoader?.loadAds(AdRequest.Builder().build(), 1)
    }

    private fun push(ad: NativeAd) {
        nativeAdsPool.add(ad)
    }

    fun pop(): NativeAd? {
        return nativeAdsPool.poll()
    }

    fun hasAd(): Boolean {
        return nativeAdsPool.size > 0
    }

    interface OnPoolRefreshedListener {
        fun onPoolRefreshed(nativeAd: NativeAd)
        fun onAdFailedToLoad(message: String)
    }
}
