/*
 * Runs a waterfall of rewarded interstitial ads from a configured list, showing a full-screen
 * loading dialog while it works and reporting one result per request through a callback. A request
 * enters at showRewardedInterstitialAd, and loadNextAd walks the list by index. loadAd dispatches
 * on the ad's type string: a standard entry is loaded through Google Mobile Ads and shown as soon
 * as it loads, and an in-house entry ends the request with false. After a failed load the helper
 * either moves on at once or first waits a random delay from requestThresholdRange on a countdown
 * timer. Every ending path goes through invokeCallback, which resets the shared state before the
 * callback runs.
 */
package com.dalrotix.lib.helpers

import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.R
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.RewardedInterstitialAdType
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.ui.dialogs.FullScreenDialog
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.Locale
import kotlin.ranges.IntRange

/**
 * requestThresholdRange must not be empty, because IntRange.random() throws NoSuchElementException
 * on an empty range.
 */
class RewardedInterstitialAdHelper(
    private val activity: FragmentActivity,
    rewardInterstitial: AdModel.AllAds.RewardInterstitial,
    private val requestThresholdRange: IntRange
) {

    private var ads: List<AdModel.AllAds.Ad> = emptyList()

    /**
     * distinct() removes entries equal to an earlier one, so indexOf(currentAd) finds a single
     * position and the waterfall moves forward instead of jumping back to an earlier copy.
     */
    init {
        // Process and deduplicate ads
        ads = rewardInterstitial.ads?.filterNotNull()?.distinct() ?: emptyList()
    }

    private var isRewardVideoLoading = false
    private var isRewardVideoShowing = false
    private var rewardIdentifier: String = ""
    private var callback: ((String, Boolean) -> Unit)? = null
    /**
     * Null means the next loadNextAd starts from the first entry; onDestroy clears it.
     */
    private var currentAd: AdModel.AllAds.Ad? = null
    private var loadingDialog: FullScreenDialog? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    companion object {
        private const val TAG = "RewardedInterstitialAdHelper"
    }

    /**
     * A null currentAd starts at index 0, and any other value moves to index + 1. Past the last
     * entry it reports false, and the reset in invokeCallback sets currentAd to null, so the
     * loadAd that follows matches no type.
     */
    private fun loadNextAd() {
        Log.d("loadNextAd() called")
        if (ads.isNotEmpty()) {
            // If no current ad is set, start with the first ad
            if (currentAd == null) {
                currentAd = ads.first()
            } else {
                // Move to the next ad in the list
                val currentIndex = ads.indexOf(currentAd)
                if (currentIndex != -1) {
                    if (currentIndex + 1 < ads.size) {
                        currentAd = ads[currentIndex + 1]
                    } else {
                        // If we've finished all ads in the sequence, invoke callback with false
                        invokeCallback(false)
                    }
                }
            }

            // Attempt to load the next ad
            loadAd()
        } else {
            // If no ads are available, invoke callback with false
            invokeCallback(false)
        }
    }

    private fun loadAd() {
        Log.d("loadAd() called")
        activity.getSafe()?.runOnUiThread {
            // Types are compared as strings against the enum's toString(). A null currentAd, or a
            // type matching neither branch, leaves this call without effect.
            when (currentAd?.adType) {
                RewardedInterstitialAdType.rewardInterstitial.toString() -> {
                    loadNormalRewardedInterstitial(currentAd?.adUnitId ?: "")
                }

                RewardedInterstitialAdType.inHouseRewardInterstitial.toString() -> {
                    loadInhouseRewardedInterstitial()
                }
            }
        }
    }

    private fun loadNormalRewardedInterstitial(adUnitId: String) {
        Log.d("loadNormalRewardedInterstitial() called")
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Check if a rewarded-interstitial is already loading
            if (isRewardVideoLoading) {
                return
            }

            // Setting this before the request makes a second call return early while the first is
            // pending; both load callbacks clear it.
            isRewardVideoLoading = true

            val adRequest = AdRequest.Builder().build()

            RewardedInterstitialAd.load(
                activity, adUnitId,
                adRequest,
                object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(rewardedInterstitialAdLd: RewardedInterstitialAd) {
                        Log.e(
                            TAG,
                            "Admob ads: RewardedInterstitial onAdLoaded for index: ${ads.indexOf(currentAd)}"
                        )
                        rewardedInterstitialAdLd.setOnPaidEventListener { adValue ->
                            AdRevenueTracker.onPaidEvent(adValue, rewardedInterstitialAdLd.adUnitId, "rewarded_interstitial")
                        }
                        rewardedInterstitialAd = rewardedInterstitialAdLd
                        isRewardVideoLoading = false
                        // The ad is shown immediately, while the loading dialog is still up.
                        showLoadedRewardedInterstitialAd()
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e(TAG, "onAdFailedToLoad$adError")
                        isRewardVideoLoading = false
                        Log.e(TAG,String.format(Locale.getDefault(), "onAdFailedToLoad RewardedInterstitial message: (%s), index: (%d)", adError.message, ads.indexOf(currentAd)))
                        onAdFailedToLoad()
                    }
                })
        }
    }

    /**
     * With ads [reward A, in-house B], A fails, the next entry is in-house, so loadNextAd runs at
     * once and B ends the request with false. With [reward A, reward C], A's failure starts the
     * threshold timer, and C is requested only after the timer finishes.
     */
    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")
        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        val currentIndex = ads.indexOf(currentAd)
        if (currentIndex == -1) return false
        val nextIndex = currentIndex + 1
        // Past the end this returns true, so a failure on the last entry skips the wait and goes
        // straight to loadNextAd, which reports false.
        return if (nextIndex < ads.size) {
            ads[nextIndex].adType == RewardedInterstitialAdType.inHouseRewardInterstitial.toString()
        } else {
            true
        }
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")
        // Initialize or get a timer for the request threshold
        if (thresholdTimerHelper == null) {
            // The listener nulls the field before loadNextAd, so a later failure builds a fresh
            // timer.
            thresholdTimerHelper = CountdownTimerHelper("NextRewardedInterstitialAdRequest", object : CountdownTimerHelper.TimerListener {
                override fun onTimerFinished() {
                    Log.d("MainActivity", "Timer callback triggered!")
                    thresholdTimerHelper = null // Reset after finished
                    loadNextAd()
                }
            })
        }

        // Generate a random threshold within the provided range and start the timer
        val randomThreshold = requestThresholdRange.random()
        // The value is drawn from requestThresholdRange: for 3..7 it is any of 3 through 7.
        thresholdTimerHelper?.startTimer(randomThreshold)
    }

    private fun loadInhouseRewardedInterstitial() {
        Log.d("loadInhouseRewardedInterstitial() called")
        // In-house entries are not loaded here, and reaching one ends the request with no reward.
        invokeCallback(false)
    }

    fun showRewardedInterstitialAd(
        rewardIdentifier: String,
        callback: (String, Boolean) -> Unit
    ) {
        Log.d("showRewardedInterstitialAd() called with: rewardIdentifier = $rewardIdentifier")
        this.rewardIdentifier = rewardIdentifier
        this.callback = callback

        // While the timer runs, or an ad loads or shows, the new rewardIdentifier and callback
        // have already replaced the earlier ones. The single result then goes to the most recent
        // caller, and the loading dialog stays up.
        if (thresholdTimerHelper?.isRunning() == true || isRewardVideoLoading || isRewardVideoShowing) {
            Log.e("showRewardedInterstitialAd: Next request will be triggered automatically after threshold timer completes")
            return
        }

        // Avoid showing a dialog if the activity is finishing or destroyed
        if (!activity.isFinishing && !activity.isDestroyed) {
            // The dialog stays up until invokeCallback dismisses it.
            loadingDialog = FullScreenDialog(activity, R.layout.activity_loading).apply { show() }
            loadNextAd()
        }
    }

    private fun showLoadedRewardedInterstitialAd() {
        Log.d("showLoadedRewardedInterstitialAd() called")
        // Both the reward listener and the content callback capture this local, so on dismissal
        // the caller learns whether the reward was earned during this showing.
        var isRewardEarned = false

        // Check if the current ad type is the standard reward interstitial and an ad is loaded
        if (currentAd?.adType == RewardedInterstitialAdType.rewardInterstitial.toString() && rewardedInterstitialAd != null) {
            rewardedInterstitialAd?.let { ad ->
                // Avoid showing if a reward video is already being shown
                if (isRewardVideoShowing) {
                    Log.d(TAG, "isRewardVideoShowing: true")
                    // This return leaves showLoadedRewardedInterstitialAd itself, not only the let
                    // block.
                    return
                }

                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        Log.d("onAdFailedToShowFullScreenContent() called with: adError = $adError")
                        invokeCallback(isRewardEarned)
                    }

                    override fun onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent()
                        Log.d("onAdShowedFullScreenContent() called")
                        // While this is set, showRewardedInterstitialAd returns early for new
                        // requests until a result is delivered.
                        isRewardVideoShowing = true
                    }

                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        Log.d("onAdDismissedFullScreenContent() called")
                        // If the user watches until the reward, isRewardEarned is true here and
                        // the caller gets (rewardIdentifier, true); closing early gives false.
                        invokeCallback(isRewardEarned)
                    }
                }

                // Show the ad only if the activity state is valid
                if (!activity.isFinishing && !activity.isDestroyed) {
                    rewardedInterstitialAd?.show(activity) { rewardItem ->
                        Log.d("onUserEarnedReward() called with: rewardItem = $rewardItem")
                        isRewardEarned = true
                    }
                }
            }
        } else {
            // If no ad type matched or no ad is loaded, invoke callback with false
            invokeCallback(isRewardEarned)
        }
    }

    /**
     * onDestroy resets state before the callback runs, so a callback that calls
     * showRewardedInterstitialAd again is not blocked by old loading, showing or timer flags.
     */
    private fun invokeCallback(isRewardEarned: Boolean) {
        Log.d("invokeCallback() called")
        if (!activity.isFinishing && !activity.isDestroyed) {
            loadingDialog?.dismiss()
        }
        onDestroy()

        callback?.invoke(rewardIdentifier, isRewardEarned)
    }

    fun onResume() {
        Log.d("onResume() called")
        // Only a timer waiting between attempts is resumed; a load or a showing ad is not
        // affected.
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called")
        thresholdTimerHelper?.pauseTimer()
    }

    /**
     * This clears the ad, the flags, the current position and the timer. It keeps callback and
     * rewardIdentifier and does not dismiss the loading dialog.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        rewardedInterstitialAd = null
        isRewardVideoLoading = false
        isRewardVideoShowing = false
        currentAd = null
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }
}
