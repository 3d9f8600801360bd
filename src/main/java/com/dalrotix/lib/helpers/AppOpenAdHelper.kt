package com.dalrotix.lib.helpers

import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.AppOpenAdType
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Locale

/**
 * Requests app open ads by walking the placement list in order, one request at a time. The launch
 * callback fires at most once per instance, guarded by isShownOnLaunch.
 */
class AppOpenAdHelper(
        private val activity: FragmentActivity,
        appOpen: AdModel.AllAds.AppOpenAd,
        private val requestThresholdRange: IntRange,
        private val callback: () -> Unit
) : BaseAdHelper(activity) {

    // Member variables
    private var currentAd: Ad? = null
    private var isRequested = false
    private var thresholdTimerHelper: CountdownTimerHelper? = null
    private var isShowingAd = false
    private var adPlacements: List<Ad> = emptyList()
    private var appOpenAd: AppOpenAd? = null
    private var isFirstLaunch = true
    /**
     * True once the launch callback has run; after that, loaded ads are no longer shown straight
     * from onAdLoaded.
     */
    private var isShownOnLaunch = false

    init {
        // Check if the activity is in a valid state
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Check if it's the first launch
            isFirstLaunch = pref?.getBoolean(IS_FIRST_LAUNCH, true) ?: true
            // On first launch no ad is shown on load: the callback fires at once, and
            // isShownOnLaunch blocks the auto-show in onAdLoaded.
            if (isFirstLaunch) {
                isShownOnLaunch = true
                callback()
            }

            // Mark first launch as completed
            pref?.let {
                // The flag is cleared after being read, so only the very first construction counts
                // as a first launch.
                with(it.edit()) {
                    putBoolean(IS_FIRST_LAUNCH, false)
                    apply()
                }
            }

            // Initialize ad placements and request the first AppOpen ad
            appOpen.ads?.let { adPlacements = it.filterNotNull() }
            // Advancing relies on indexOf, so a duplicate would send the cursor back to its first
            // copy, e.g. [A,B,A] would cycle A, B, A, B.
            adPlacements = adPlacements.distinct()

            // Load the first AppOpen ad if not purchased
            loadNextAd()
        }
    }

    private fun loadNextAd() {

        // Check if the app has purchased the ad, and if so, don't request ads
        if (isAdPurchased) {
            Log.d("loadNextAd() called but isAdPurchased: $isAdPurchased")
            // No request is made, but a pending launch callback still fires so the caller is not
            // left waiting.
            if (!isShownOnLaunch) {
                Log.d("loadNextAd() called isShownOnLaunch: $isShownOnLaunch")
                handleFirstLaunch()
            }
            return
        }

        Log.d("loadNextAd() called")

        if (adPlacements.isNotEmpty()) {
            val current = currentAd
            if (current == null) {
                currentAd = adPlacements.first()
            } else {
                val currentIndex = adPlacements.indexOf(current)
                // If currentAd is no longer in the list, it stays unchanged and the same placement
                // is requested again.
                if (currentIndex != -1) {
                    if (currentIndex + 1 < adPlacements.size) {
                        // Move to next ad
                        currentAd = adPlacements[currentIndex + 1]
                    } else {
                        // All ads failed
                        Log.e("appOpenAd: All request failed.")
                        // onDestroy clears currentAd, so loadAd below finds no type and requests
                        // nothing. The next loadNextAd starts again from the first placement.
                        handleFirstLaunch()
                        onDestroy()
                    }
                }
            }
            loadAd()
        }
    }

    // Load ad based on the current ad's type
    private fun loadAd() {
        Log.d("loadAd() called")

        activity.getSafe()?.runOnUiThread {
            val currentAdType = currentAd?.adType
            // Only placements whose adType equals this enum's string are requested; any other type
            // leaves nothing loading and the cursor does not advance.
            if (currentAdType == AppOpenAdType.appOpenAd.toString()) {
                loadNormalAppOpen()
            }
        }
    }

    // Load a normal AppOpen ad if it is not already requested or available
    private fun loadNormalAppOpen() {
        Log.d("loadNormalAppOpenAd() called")
        // isRequested blocks overlapping loads; both load callbacks and onDestroy clear it.
        if (!isRequested && !isAdAvailable()) {
            isRequested = true
            // Define callback to handle ad load success or failure
            val loadCallback =
                    object : AppOpenAd.AppOpenAdLoadCallback() {
                        override fun onAdLoaded(ad: AppOpenAd) {
                            Log.d("onAdLoaded() AppOpenAd called")
                            appOpenAd = ad
                            isRequested = false
                            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                                AdRevenueTracker.onPaidEvent(adValue, ad.adUnitId, "app_open")
                            }
                            // Auto-show happens only while the launch callback is still pending;
                            // later ads wait for onResume.
                            if (!isShownOnLaunch) {
                                showAdIfAvailable() // App open on app launch
                            }
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            val index = adPlacements.indexOf(currentAd)
                            Log.e(
                                    TAG,
                                    String.format(
                                            Locale.getDefault(),
                                            "onAdFailedToLoad AppOpenAd message: (%s), index: (%d)",
                                            loadAdError.message,
                                            index
                                    )
                            )
                            isRequested = false
                            onAdFailedToLoad()
                        }
                    }

            // Build the ad request and load the AppOpenAd
            val adRequest = getAdRequest()
            val adUnitId = currentAd?.adUnitId ?: ""
            if (!activity.isFinishing && !activity.isDestroyed) {
                AppOpenAd.load(
                        activity,
                        adUnitId,
                        adRequest,
                        loadCallback,
                )
            }
        }
    }

    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")

        // isNextAdInHouse always returns false, so every load failure waits on the threshold timer
        // before trying the next placement.
        if (isNextAdInHouse()) {
            loadNextAd()
        } else {
            startTimerForThreshold()
        }
    }

    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        return false
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")
        if (thresholdTimerHelper == null)
                thresholdTimerHelper =
                        CountdownTimerHelper(
                                "NextAppOpenAdRequest",
                                object : CountdownTimerHelper.TimerListener {
                                    override fun onTimerFinished() {
                                        Log.d("MainActivity", "Timer callback triggered!")
                                        // Cleared before loadNextAd so that a later failure
                                        // creates a fresh timer.
                                        thresholdTimerHelper = null
                                        loadNextAd()
                                    }
                                }
                        )
        // Picks a random delay within the range, inclusive at both ends; e.g. 10..30 can give any
        // value from 10 to 30.
        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
    }

    // Show the ad if it's available, based on app state and ad settings
    private fun showAdIfAvailable() {
        Log.d("showAdIfAvailable() called")

        // Check if ads can be shown based on global app state
        if ((activity.getSafe()?.application as? BaseApplication)?.canShowAppOpen == false) {
            Log.d("canShowAd: false")
            return
        }

        // If ad is already showing, return early
        if (isShowingAd) {
            return
        }

        // If ad is available, show it
        if (isAdAvailable()) {
            Log.d("Will show ad.")

            // Create a FullScreenContentCallback to handle ad events
            val fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            Log.d("onAdDismissedFullScreenContent() called")

                            handleFirstLaunch()
                            resetAndLoadAd() // Reset and load the next ad
                        }

                        // appOpenAd stays set here, so the next onResume tries to show the same ad
                        // again.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Log.d(
                                    "onAdFailedToShowFullScreenContent() called with: adError = [$adError]"
                            )
                        }

                        override fun onAdShowedFullScreenContent() {
                            isShowingAd = true // Mark ad as showing
                        }
                    }

            // Set the callback and show the ad
            appOpenAd?.fullScreenContentCallback = fullScreenContentCallback
            if (!activity.isFinishing && !activity.isDestroyed) {
                appOpenAd?.show(activity)
            }
        } else {
            Log.d("Can not show ad.")

            // If ad is not available, no load is in flight and the timer is not running, attempt
            // to request a new ad
            if (!isRequested && (thresholdTimerHelper == null || thresholdTimerHelper?.isRunning() != true)) {
                Log.e("showAppOpenAd: Requesting AppOpen ad")
                resetAndLoadAd()
            } else {
                Log.e(
                        "showAppOpenAd: Next request will be triggered automatically after threshold timer completes"
                )
            }
        }
    }

    private fun handleFirstLaunch() {
        Log.d("handleFirstLaunch() called")
        if (!isShownOnLaunch) {
            isShownOnLaunch = true
            callback()
        }
    }

    // Build and return a new AdRequest
    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    // Check if an ad is available
    private fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }

    // Reset the current state of ads and load the next available one
    private fun resetAndLoadAd() {
        Log.d("resetAndLoadAd() called")
        // onDestroy clears currentAd first, so the reload starts from the first placement instead
        // of advancing.
        onDestroy()
        loadNextAd()
    }

    // Lifecycle methods to handle app states
    fun onResume() {
        Log.d("onResume() called")
        // Handler() binds to the calling thread's looper, so onResume must run on a thread that
        // has one.
        Handler().postDelayed({ showAdIfAvailable() }, 500)
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called")
        thresholdTimerHelper?.pauseTimer()
    }

    /**
     * Resets load state but keeps isShownOnLaunch; a later loadNextAd restarts from the first
     * placement.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        // Clean up resources
        appOpenAd = null
        currentAd = null
        isRequested = false
        isShowingAd = false
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }

    // Callback when the ad purchase status changes
    override fun handleAdPurchasedCallback(isPurchased: Boolean) {
        Log.d("handleAdPurchasedCallback() called with: isAdPurchased = $isPurchased")

        // A false value does not restart loading.
        if (isPurchased) {
            // Cleanup resources if the ad is purchased
            this.onDestroy()
        }
    }

    companion object {
        private const val IS_FIRST_LAUNCH = "isFirstLaunch"
        private const val TAG = "AppOpenAdHelper"
    }
}
