/*
 * Loads and shows one full-screen ad slot, named by whichAd, by walking an ordered list of
 * configured ads: network interstitials, native ads shown in their own activity, or in-house app
 * promotions. setAdData stores the list and starts the chain, loadNextAd moves currentAd one step,
 * and loadAd sends that entry to one of three loaders, each of which fills its own ad field. When
 * a network load fails, the helper either moves straight on to an in-house entry or waits a random
 * delay from requestThresholdRange before trying the next entry. showInterstitialAd enforces a
 * per-slot time gap stored in preferences and shows whatever is loaded for the current type. After
 * the ad is dismissed it restarts the chain from the first entry and runs the caller's callback;
 * when nothing is ready it runs the callback at once. The host must forward onPause, onResume and
 * onDestroy so the retry timer follows its lifecycle.
 */
package com.dalrotix.lib.helpers

import android.content.Intent
import android.content.res.Configuration
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.NativeAdPool
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdditionalInterstitialType
import com.dalrotix.lib.data.model.InterstitialAdType
import com.dalrotix.lib.data.model.LevelCompleteAdType
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.extensions.safe
import com.dalrotix.lib.extensions.toJsonList
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList
import com.dalrotix.lib.ui.activities.LandscapeActivityForLandscapeGame
import com.dalrotix.lib.ui.activities.LandscapeActivityForPortraitGame
import com.dalrotix.lib.ui.activities.LandscapeActivityForPortraitGame2
import com.dalrotix.lib.ui.activities.NativeAdLandscapeActivity
import com.dalrotix.lib.ui.activities.NativeAdPortraitActivity
import com.dalrotix.lib.ui.activities.PortraitActivityForGameBanner
import com.dalrotix.lib.ui.activities.PortraitActivityForLandscapeGame
import com.dalrotix.lib.ui.activities.PortraitActivityForPortraitGame
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import java.util.Locale
import kotlin.ranges.IntRange

/**
 * The helper must be built before the activity reaches STARTED, because resultLauncher calls
 * registerForActivityResult during construction and AndroidX rejects registration after that
 * point.
 */
class InterstitialAdHelper(
    private val activity: FragmentActivity,
    private val whichAd: String
) : BaseAdHelper(activity) {

    /**
     * Fallback order of the slot's ads; a position is always found with indexOf, so the order and
     * uniqueness of entries drive how the chain advances.
     */
    private var ads: List<AdModel.AllAds.Ad> = emptyList()
    private var allInHouseApps: List<AdModel.AppDetail> = emptyList()
    /**
     * Minimum gap between shows, in seconds, as multiplied in canShowAd; 0 means no gap.
     */
    private var interstitialThreshold: Int = 0
    private var closeButtonTimer: Int = Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER
    /**
     * Retry delays are drawn from this range; the default 0..0 always yields 0.
     */
    private var requestThresholdRange: IntRange = IntRange(0, 0)
    /**
     * The three loaded-ad fields are filled by the loader that matches currentAd's type and
     * cleared together by onDestroy.
     */
    private var admobInterstitialAd: InterstitialAd? = null
    private var admobNativeAd: NativeAd? = null
    private var inHouseInterstitialAd: AdModel.AppDetail? = null
    /**
     * Null means the chain has not started yet, or has run past its last entry.
     */
    private var currentAd: AdModel.AllAds.Ad? = null
    private var TAG = "AdHelper"
    /**
     * Kept so the dismissal listener and resultLauncher, which fire later, can resume the caller's
     * flow.
     */
    private var callback: (() -> Unit)? = null

    fun setAdData(
        interstitialAd: AdModel.AllAds.InterstitialAd,
        allInHouseApps: List<AdModel.AppDetail>,
        interstitialThreshold: Int?,
        requestThresholdRange: IntRange
    ) {
        // A null ads list leaves the previously stored list in place.
        interstitialAd.ads?.let { this.ads = it.filterNotNull() }
        // Duplicates would break advancing: with [A, B, A], reaching the second A makes indexOf
        // return 0, so the chain would move to B again and loop.
        this.ads = this.ads.distinct()
        this.allInHouseApps = allInHouseApps
        this.requestThresholdRange = requestThresholdRange
        this.interstitialThreshold = interstitialThreshold ?: 0
        this.closeButtonTimer = interstitialAd.interstitialCloseTimer ?: Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER
        // If currentAd is still set from an earlier call, this advances from it instead of
        // starting again at the first entry.
        loadNextAd()
    }

    private fun loadNextAd() {
        // After a purchase nothing is ever loaded.
        if (isAdPurchased) {
            Log.d("loadNextAd() called but isAdPurchased: $isAdPurchased")
            return
        }
        Log.d("loadNextAd() called for $whichAd")
        if (ads.isNotEmpty()) {
            if (currentAd == null) {
                currentAd = ads.first()
            } else {
                val index = ads.indexOf(currentAd)
                // An index of -1 means currentAd is no longer in the list, for example after
                // setAdData replaced it; currentAd is kept and loaded again.
                if (index != -1) {
                    if (index + 1 < ads.size) {
                        currentAd = ads[index + 1]
                    } else {
                        // Past the last entry (index 2 of 3 ads, since 3 is not less than 3),
                        // onDestroy clears currentAd, so loadAd below matches no branch and the
                        // chain stops until resetAndLoadAd.
                        onDestroy()
                    }
                }
            }
            loadAd()
        }
    }

    private fun loadAd() {
        Log.d("loadAd() called for $whichAd")
        // Loading is started on the UI thread; when activity.safe is null nothing is loaded.
        activity.safe?.runOnUiThread {
            // A null currentAd or an unrecognised adType matches no branch and loads nothing.
            when (currentAd?.adType) {
                InterstitialAdType.interstitial.toString(),
                LevelCompleteAdType.levelCompleted.toString(),
                AdditionalInterstitialType.additionalInterstitial.toString() -> {
                    loadNormalInterstitial(currentAd?.adUnitId ?: "")
                }

                InterstitialAdType.nativeInterstitial.toString(),
                LevelCompleteAdType.nativeLevelCompleted.toString(),
                AdditionalInterstitialType.nativeAdditionalInterstitial.toString() -> {
                    loadNativeInterstitial(currentAd?.adUnitId ?: "")
                }

                InterstitialAdType.inHouseInterstitial.toString(),
                LevelCompleteAdType.inHouseLevelCompleted.toString(),
                AdditionalInterstitialType.inHouseAdditionalInterstitial.toString() -> {
                    loadInHouseInterstitial()
                }
            }
        }
    }

    private fun loadNormalInterstitial(adUnitId: String) {
        Log.d("loadNormalInterstitial() called  for $whichAd")
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            activity,
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                // The stored ad is what hasAd and showInterstitialAd look for; paid events are
                // reported under the label "interstitial_" plus whichAd.
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    super.onAdLoaded(interstitialAd)
                    val index = ads.indexOf(currentAd)
                    Log.e(TAG, "Admob ads: $whichAd onAdLoaded for index: $index")
                    admobInterstitialAd = interstitialAd
                    interstitialAd.setOnPaidEventListener { adValue ->
                        AdRevenueTracker.onPaidEvent(adValue, interstitialAd.adUnitId, "interstitial_$whichAd")
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    val index = ads.indexOf(currentAd)
                    val message = String.format(
                        Locale.getDefault(),
                        "onAdFailedToLoad $whichAd message: (%s), index: (%d)",
                        loadAdError.message, index
                    )
                    Log.e(TAG, message)
                    // The qualified call reaches the helper's fallback logic rather than this
                    // callback's own override of the same name.
                    this@InterstitialAdHelper.onAdFailedToLoad()
                }
            }
        )
    }

    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called for $whichAd")
        // Example with [network, native, inHouse]: if the network ad fails, the next entry is
        // native, so a random delay runs first; if the native ad fails, the in-house entry is
        // loaded at once.
        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    /**
     * Also returns true when the current entry is last, so loadNextAd ends the chain immediately
     * instead of after a delay; an unknown position returns false.
     */
    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called for $whichAd")
        val index = ads.indexOf(currentAd)
        if (index == -1) return false
        if (index + 1 < ads.size) {
            val ad = ads[index + 1]
            return ad.adType == InterstitialAdType.inHouseInterstitial.toString() ||
                    ad.adType == LevelCompleteAdType.inHouseLevelCompleted.toString() ||
                    ad.adType == AdditionalInterstitialType.inHouseAdditionalInterstitial.toString()

        } else {
            return true
        }

    }

    /**
     * At most one timer exists at a time; it is dropped when it fires and in onDestroy.
     */
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    /**
     * Start a countdown timer with a random duration taken from requestThresholdRange,
     * after which the next ad is requested.
     */
    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called for $whichAd")
        if (thresholdTimerHelper == null) {
            thresholdTimerHelper = CountdownTimerHelper(
                tag = "NextAdRequest for $whichAd",
                listener = object : CountdownTimerHelper.TimerListener {
                    override fun onTimerFinished() {
                        Log.d("MainActivity", "Timer callback triggered for $whichAd!")
                        // Cleared before loadNextAd so that a failure in the next load builds a
                        // new timer.
                        thresholdTimerHelper = null
                        loadNextAd()
                    }
                }
            )
        }
        // random() picks inclusively from the range and throws on an empty range, so
        // requestThresholdRange must contain at least one value.
        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
    }

    private fun loadNativeInterstitial(adUnitId: String) {
        Log.d("loadNativeInterstitial() called for $whichAd")
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // A new pool is created for each load, and its result arrives only through this listener.
        NativeAdPool(activity, adUnitId, object : NativeAdPool.OnPoolRefreshedListener {
            override fun onPoolRefreshed(nativeAd: NativeAd) {
                val index = ads.indexOf(currentAd)
                Log.d(TAG, "NativeAd: $whichAd onAdLoaded() called for index: $index")
                admobNativeAd = nativeAd
            }

            override fun onAdFailedToLoad(message: String) {
                val index = ads.indexOf(currentAd)
                Log.d(
                    TAG,
                    "onAdFailedToLoad() NativeAd for $whichAd message: $message, index: $index"
                )
                this@InterstitialAdHelper.onAdFailedToLoad()
            }
        }).loadNativeAd()
    }

    private fun loadInHouseInterstitial() {
        Log.d("loadInHouseInterstitial() called for $whichAd")
        // apps lists the ids of the in-house apps allowed for this entry.
        val adIdsOfThisAdType = currentAd?.apps?.filterNotNull() ?: emptyList()
        if (adIdsOfThisAdType.isEmpty()) {
            Log.e(TAG, "loadInHouseInterstitial: No Ad IDs returned for the in house ad type for $whichAd.")
            // Returning here loads nothing and does not advance, so hasAd stays false until a show
            // attempt or resetAndLoadAd restarts the chain.
            return
        }
        val appDetails = allInHouseApps.filter { adIdsOfThisAdType.contains(it.id) }
        if (appDetails.isEmpty()) {
            Log.e(TAG, "loadInHouseInterstitial: No Ad IDs of in house type matched with appDetails array for $whichAd.")
            return
        }
        // One matching app is picked at random, so consecutive shows can promote different apps.
        inHouseInterstitialAd = appDetails.random()
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        // Images are preloaded so the promotion screen can show them without waiting.
        inHouseInterstitialAd?.preloadImagesInCache(activity)
    }

    /**
     * True as soon as any loader has stored an ad; the time gap that showInterstitialAd applies is
     * not checked here.
     */
    fun hasAd() =
        admobInterstitialAd != null || admobNativeAd != null || inHouseInterstitialAd != null

    fun showInterstitialAd(callBack: () -> Unit) {
        Log.d("showInterstitialAd() called for $whichAd")
        callback = callBack
        // When the activity is finishing or destroyed this returns without invoking the callback.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return

        // While throttled the callback runs at once, and the loaded ad is kept for a later call.
        if (!canShowAd()) {
            isInterstitialShown = false
            callBack.invoke()
            return
        }
        // If the matching ad field is still null, its let block is skipped and control reaches the
        // fallback after the when.
        when (currentAd?.adType) {
            InterstitialAdType.interstitial.toString(),
            LevelCompleteAdType.levelCompleted.toString(),
            AdditionalInterstitialType.additionalInterstitial.toString() -> {
                admobInterstitialAd?.let {
                    isInterstitialShown = true
                    // The listener is set before show so that dismissal reloads first and then
                    // resumes the caller.
                    it.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            // A shown interstitial cannot be shown again, so the helper clears it
                            // and restarts the chain from the first entry.
                            resetAndLoadAd()
                            callback?.invoke()
                        }
                    }
                    it.show(activity)
                    return
                }
            }
            InterstitialAdType.nativeInterstitial.toString(),
            LevelCompleteAdType.nativeLevelCompleted.toString(),
            AdditionalInterstitialType.nativeAdditionalInterstitial.toString() -> {
                admobNativeAd?.let {
                    isInterstitialShown = true
                    // The native ad travels to the ad activity through the application object
                    // rather than through the intent.
                    val application = activity.application as? BaseApplication
                    application?.nativeAd = it
                    val cls = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        NativeAdPortraitActivity::class.java
                    } else {
                        NativeAdLandscapeActivity::class.java
                    }
                    // The caller's flow resumes when this activity returns, through
                    // resultLauncher.
                    resultLauncher?.launch(
                        Intent(
                            activity,
                            cls
                        )
                    )
                    return
                }
            }
            InterstitialAdType.inHouseInterstitial.toString(),
            LevelCompleteAdType.inHouseLevelCompleted.toString(),
            AdditionalInterstitialType.inHouseAdditionalInterstitial.toString() -> {
                inHouseInterstitialAd?.let {
                    isInterstitialShown = true
                    val orientation = activity.resources.configuration.orientation
                    // Example: on a portrait device with a landscape game, the candidates are
                    // PortraitActivityForLandscapeGame, PortraitActivityForGameBanner and
                    // GridActivityForAllGameList, and one is picked at random; a game with neither
                    // orientation value gets only the banner and grid screens.
                    val activityListForInterstitialAd = mutableListOf<Class<*>>()
                    when (orientation) {
                        Configuration.ORIENTATION_PORTRAIT -> {
                            if (inHouseInterstitialAd?.gameOrientation == Constant.landscape) {
                                activityListForInterstitialAd.add(PortraitActivityForLandscapeGame::class.java)
                            } else if (inHouseInterstitialAd?.gameOrientation == Constant.portrait) {
                                activityListForInterstitialAd.add(PortraitActivityForPortraitGame::class.java)
                            }
                            activityListForInterstitialAd.add(PortraitActivityForGameBanner::class.java)
                            activityListForInterstitialAd.add(GridActivityForAllGameList::class.java)
                        }
                        Configuration.ORIENTATION_LANDSCAPE -> {
                            if (inHouseInterstitialAd?.gameOrientation == Constant.landscape) {
                                activityListForInterstitialAd.add(LandscapeActivityForLandscapeGame::class.java)
                            } else if (inHouseInterstitialAd?.gameOrientation == Constant.portrait) {
                                activityListForInterstitialAd.add(LandscapeActivityForPortraitGame::class.java)
                                activityListForInterstitialAd.add(LandscapeActivityForPortraitGame2::class.java)
                            }
                            activityListForInterstitialAd.add(GridActivityForAllGameList::class.java)
                        }
                    }
                    // The list is empty only when the device orientation is neither portrait nor
                    // landscape.
                    if (activityListForInterstitialAd.isNotEmpty()) {
                        val randomClass = activityListForInterstitialAd.random()
                        val intent = Intent(activity, randomClass)
                        // The grid screen receives every in-house app as a JSON list, while the
                        // other screens receive only the chosen app.
                        if (randomClass == GridActivityForAllGameList::class.java) {
                            intent.putExtra(Constant.Keys.KEY_GAMES_TO_SHOW, allInHouseApps.toJsonList())
                        } else {
                            intent.putExtra(Constant.Keys.KEY_GAME_TO_SHOW, inHouseInterstitialAd?.let { Gson().toJson(it, AdModel.AppDetail::class.java).formatJson(4) })
                        }
                        intent.putExtra(Constant.Keys.KEY_CLOSE_BUTTON_TIMER, closeButtonTimer)
                        intent.putExtra("orientation", orientation)
                        intent.putExtra(Constant.Keys.KEY_AD_TYPE, currentAd?.adType)
                        resultLauncher?.launch(intent)
                    } else {
                        // With no screen to launch, the callback runs without reloading, so the
                        // in-house ad stays loaded.
                        callback?.invoke()
                    }
                    return
                }
            }
        }
        // Reached when the current type's ad has not loaded yet or the type is unrecognised.
        isInterstitialShown = false
        callBack.invoke()
        Log.e("showInterstitialAd: Ad in unavailable for $whichAd")
        // A running retry timer will load the next ad itself, so a second request is not started.
        if (thresholdTimerHelper?.isRunning() == true) {
            Log.e("showInterstitialAd for $whichAd: Next request will be triggered automatically after threshold timer completes")
        } else {
            Log.e("showInterstitialAd: Requesting interstitial ad for $whichAd")
            // Restarts the chain from the first entry.
            resetAndLoadAd()
        }
    }

    /**
     * Passing this check also stamps the show time, even when no ad turns out to be loaded, so a
     * call that shows nothing still opens a new gap window.
     */
    private fun canShowAd(): Boolean {
        Log.d("canShowAd() called for $whichAd")
        if (activity == null || activity.isFinishing || activity.isDestroyed) return false
        val key = "last_ad_shown_time_$whichAd"
        val currentTimeMillis = System.currentTimeMillis()
        val threshold = interstitialThreshold.toLong() * 1000
        // -1 means this slot has never shown an ad; when pref is null the value is 0, which always
        // passes the gap check, and nothing is stored.
        val lastAdShownTimeMillis = pref?.getLong(key, -1) ?: 0L
        if (lastAdShownTimeMillis != -1L) {
            val diffTimeMillis = currentTimeMillis - lastAdShownTimeMillis
            // Example: a threshold of 30 s gives 30000 ms; a show 12000 ms ago leaves 18000 ms, so
            // this logs 18 seconds and returns false.
            if (diffTimeMillis < threshold) {
                val leftTimeInSeconds = (threshold - diffTimeMillis) / 1000
                Log.e("Ad not shown. Try again in $leftTimeInSeconds seconds for $whichAd.")
                return false
            }
        }
        // apply() writes asynchronously, keyed per slot so each whichAd has its own gap.
        pref?.edit()?.apply {
            putLong(key, currentTimeMillis)
            apply()
        }
        return true
    }

    fun resetAndLoadAd() {
        Log.d("resetAndLoadAd() called for $whichAd")
        // onDestroy must run first: it clears currentAd, so loadNextAd starts again at the first
        // entry instead of advancing.
        onDestroy()
        loadNextAd()
    }

    fun onResume() {
        Log.d("onResume() called for $whichAd")
        // Resuming and pausing keep the retry delay from running while the host is in the
        // background.
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called for $whichAd")
        thresholdTimerHelper?.pauseTimer()
    }

    /**
     * The ads list and settings are kept, so resetAndLoadAd can restart from them; it is also
     * called internally when the chain runs out.
     */
    fun onDestroy() {
        Log.d("onDestroy() called for $whichAd")
        admobInterstitialAd = null
        admobNativeAd = null
        inHouseInterstitialAd = null
        currentAd = null
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }

    override fun handleAdPurchasedCallback(isPurchased: Boolean) {
        Log.d("handleAdPurchasedCallback() called with: isAdPurchased = $isPurchased for $whichAd")
        // Only loaded ads are cleared here; later loads are blocked by the isAdPurchased check in
        // loadNextAd.
        if (isPurchased) {
            onDestroy()
        }
    }

    // Reloads the next ad and continues the caller's flow when a full-screen ad activity returns.
    private var resultLauncher: ActivityResultLauncher<Intent>? = activity.safe?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The reload runs before the callback so the next ad is already being requested when the
        // caller continues.
        resetAndLoadAd()
        callback?.invoke()
    }

    companion object {
        /**
         * Shared by every helper instance, since it lives in the companion object; it is set true
         * when an ad is shown and false when a show is skipped.
         */
        var isInterstitialShown: Boolean = false
    }

    init {
        // Runs after the property initializers above it, so this replaces the default tag; for a
        // whichAd of "home" the tag becomes "homeAdHelper".
        TAG = "$whichAd" + "AdHelper"
    }
}
