/*
 * Shows a rewarded ad on request by trying the configured ads in order, one at a time, and reports
 * one result to the caller. `showRewardedAd` stores the identifier and callback, shows a loading
 * dialog and starts `loadNextAd`. That walks the list through `loadAd` into either a network load
 * or the in-house path. A failed network load either moves straight to the next entry or waits a
 * random threshold first. Every outcome ends in `invokeCallback`, which resets the shared state
 * through `onDestroy`, so the next request starts again from the first ad.
 */
package com.dalrotix.lib.helpers

import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.R
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.analytics.SessionQualityTracker
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.RewardedAdType
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.extensions.safe
import com.dalrotix.lib.ui.dialogs.FullScreenDialog
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.gson.Gson
import java.util.Locale
import kotlin.ranges.IntRange

class RewardedAdHelper(
    private val activity: FragmentActivity,
    rewardAd: AdModel.AllAds.RewardAd,
    private val requestThresholdRange: IntRange
) {
    /**
     * Null entries are dropped here. The order of the list is the order in which ads are tried.
     */
    private var ads: List<AdModel.AllAds.Ad> = rewardAd.ads?.filterNotNull() ?: listOf()
    /**
     * Passed back unchanged as the first argument of the callback.
     */
    private var rewardIdentifier: String = ""
    /**
     * Non-null only between a throttled failure and the next retry, or until `onDestroy`.
     * `showRewardedAd` checks it to refuse overlapping requests.
     */
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    private var currentAd: AdModel.AllAds.Ad? = null
    /**
     * Holds only the latest callback, so a later `showRewardedAd` call replaces the one that is
     * still waiting for a result.
     */
    private var callback: ((String, Boolean) -> Unit)? = null
    private var rewardedAd: RewardedAd? = null
    private var isRewardVideoLoading = false
    private var isRewardVideoShowing = false
    private var loadingDialog: FullScreenDialog? = null

    init {
        // Equal entries must be removed because advancing relies on `indexOf`, which finds the
        // first match. With [A, B, A], the third A would map to index 0, so the next ad would be B
        // again and the walk would never end.
        ads = ads.distinct()
    }

    /**
     * Advances `currentAd` by one position, or starts at the first entry when it is null.
     */
    private fun loadNextAd() {
        Log.d("loadNextAd() called")
        if (ads.isNotEmpty()) {
            val current = currentAd
            if (current == null) {
                currentAd = ads.first()
            } else {
                val currentIndex = ads.indexOf(current)
                if (currentIndex != -1) {
                    val nextIndex = currentIndex + 1
                    if (nextIndex < ads.size) {
                        currentAd = ads[nextIndex]
                    } else {
                        // No ads left to try; this also clears the current ad
                        invokeCallback(false)
                    }
                }
            }
            // If the list ran out just above, `invokeCallback` has already cleared `currentAd`, so
            // `loadAd` matches neither ad type.
            loadAd()
        } else {
            invokeCallback(false)
        }
    }

    private fun loadAd() {
        Log.d("loadAd() called")
        // The type checks and the start of the load run on the UI thread.
        activity.safe?.runOnUiThread {
            if (currentAd?.adType.equals(RewardedAdType.reward.toString())) {
                val adUnitId = currentAd?.adUnitId.orEmpty()
                loadNormalRewarded(adUnitId)
            } else if (currentAd?.adType.equals(RewardedAdType.inHouseReward.toString())) {
                loadInhouseRewarded()
            }
        }
    }

    /**
     * The loading flag keeps a second load from starting while one is still pending.
     */
    private fun loadNormalRewarded(adUnitId: String) {
        Log.d("loadNormalRewarded() called with: adUnitId = $adUnitId")
        if (activity.isFinishing || activity.isDestroyed) return
        if (isRewardVideoLoading) return
        isRewardVideoLoading = true
        RewardedAd.load(
            activity,
            adUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // The index is only used for logging.
                    val index = ads.indexOf(currentAd)
                    Log.e(TAG, "Admob ads: Rewarded onAdLoaded for index: $index")
                    // Revenue from each paid event is reported with the ad's unit id and the
                    // format "rewarded".
                    ad.setOnPaidEventListener { adValue ->
                        AdRevenueTracker.onPaidEvent(
                            adValue, adUnitId = ad.adUnitId, "rewarded",
                        )
                    }
                    rewardedAd = ad
                    isRewardVideoLoading = false
                    // A loaded ad is shown at once. The request is already waiting behind the
                    // loading dialog.
                    showLoadedRewardedAd()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.e(TAG, "onAdFailedToLoad$loadAdError")
                    isRewardVideoLoading = false
                    Log.e(
                        TAG,
                        String.format(
                            Locale.getDefault(),
                            "onAdFailedToLoad Rewarded message: (%s), index: (%d)",
                            loadAdError.message,
                            ads.indexOf(currentAd)
                        )
                    )

                    onAdFailedToLoad()
                }
            })
    }

    /**
     * An in-house entry, or the end of the list, is tried immediately. A further network ad is
     * tried only after the threshold timer. For example, with [reward A, reward B], a failure of A
     * waits, then B loads. If B also fails, the list is exhausted and the result false is reported
     * at once.
     */
    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")
        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    /**
     * Returns true when the current ad is the last one, so that running out of ads does not wait.
     * Returns false when the current ad is not in the list, for example after `onDestroy` has
     * nulled it.
     */
    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        val currentIndex = ads.indexOf(currentAd)
        if (currentIndex != -1) {
            val nextIndex = currentIndex + 1
            if (nextIndex < ads.size) {
                return ads[nextIndex].adType.equals(RewardedAdType.inHouseReward.toString())
            }
            return true
        } else {
            return false
        }
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")
        // The helper is created only once per wait. `onTimerFinished` clears it before retrying,
        // so the retry can start a fresh timer if it fails too.
        if (thresholdTimerHelper == null) {
            thresholdTimerHelper = CountdownTimerHelper("NextRewardedAdRequest",
                object : CountdownTimerHelper.TimerListener {
                    override fun onTimerFinished() {
                        // The timer has reached its threshold, handle the callback
                        Log.d("MainActivity", "Timer callback triggered!")
                        thresholdTimerHelper = null
                        loadNextAd()
                    }
                })
        }
        // Picks a value inclusively. For example, 10..30 yields any of 21 values. An empty range
        // makes `random()` throw.
        val remainingTimeSeconds = requestThresholdRange.random()
        thresholdTimerHelper?.startTimer(remainingTimeSeconds)
    }

    /**
     * The in-house entry always reports no reward.
     */
    private fun loadInhouseRewarded() {
        Log.d("loadInhouseRewarded() called")
        invokeCallback(false)
    }

    fun showRewardedAd(rewardIdentifier: String, callback: (String, Boolean) -> Unit) {
        Log.d("showRewardedAd() called with: rewardIdentifier = $rewardIdentifier")
        this.rewardIdentifier = rewardIdentifier
        this.callback = callback
        // While the timer runs, or an ad loads or shows, the newest identifier and callback are
        // still stored. The pending result reports to them, and no new loading dialog is shown.
        if (thresholdTimerHelper?.isRunning() == true || isRewardVideoLoading || isRewardVideoShowing) {
            Log.e("showRewardedAd: Next request will be triggered automatically after threshold timer completes")
            return
        }
        // The request is only started while the activity is still alive. Otherwise no dialog is
        // shown and no ad is loaded.
        if (!activity.isFinishing && !activity.isDestroyed) {
            loadingDialog = FullScreenDialog(activity, R.layout.activity_loading)
            loadingDialog?.show()
            loadNextAd()
        }
    }

    private fun showLoadedRewardedAd() {
        Log.d("showLoadedRewardedAd() called")
        // Captured by all three callbacks below. The reward listener sets it, and the dismiss
        // callback reads it when it reports the result.
        var isRewardEarned = false
        if (currentAd?.adType.equals(RewardedAdType.reward.toString()) && rewardedAd != null) {
            // Guards against showing the same loaded ad twice while it is on screen.
            if (isRewardVideoShowing) {
                Log.d(TAG, "isRewardVideoShowing: true")
                return
            }
            rewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    Log.d("onAdFailedToShowFullScreenContent() called with: adError = $adError")
                    // A failed show reports whatever the flag holds, which is false unless a
                    // reward was already granted.
                    invokeCallback(isRewardEarned)
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    Log.d("onAdShowedFullScreenContent() called")
                    isRewardVideoShowing = true
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    Log.d("onAdDismissedFullScreenContent() called")
                    invokeCallback(isRewardEarned)
                }
            })

            if (activity.isFinishing || activity.isDestroyed) return
            rewardedAd?.show(activity) { rewardItem ->
                Gson().toJson(rewardItem, RewardItem::class.java).let {
                    Log.e("onUserEarnedReward() called with: rewardItem = ${it.formatJson(4)}")
                }
                isRewardEarned = true
            }
        } else {
            invokeCallback(isRewardEarned)
        }
    }

    /**
     * Order matters here. `onDestroy` clears the flags and the current ad before the callback
     * runs, so a callback that calls `showRewardedAd` again is not blocked and starts from the
     * first ad.
     */
    private fun invokeCallback(isRewardEarned: Boolean) {
        Log.d("invokeCallback() called")
        if (isRewardEarned) {
            SessionQualityTracker.onRewardedCompleted()
        }
        if (!activity.isFinishing && !activity.isDestroyed) {
            loadingDialog?.dismiss()
        }
        onDestroy()
        callback?.invoke(rewardIdentifier, isRewardEarned)
    }

    /**
     * The host forwards its lifecycle to this method and `onPause`, so a pending threshold wait
     * stops while the screen is paused.
     */
    fun onResume() {
        Log.d("onResume() called")
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called")
        thresholdTimerHelper?.pauseTimer()
    }

    /**
     * Resets the load and show state and cancels any pending retry. The callback, the identifier
     * and the dialog reference are left in place.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        rewardedAd = null
        isRewardVideoLoading = false
        isRewardVideoShowing = false
        currentAd = null
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }

    companion object {
        private const val TAG = "RewardedAdHelper"
    }
}
