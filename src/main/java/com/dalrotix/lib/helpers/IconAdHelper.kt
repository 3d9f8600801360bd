package com.dalrotix.lib.helpers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdsType
import com.dalrotix.lib.databinding.LayoutIconAdBinding
import com.dalrotix.lib.extensions.gone
import com.dalrotix.lib.extensions.safe
import com.dalrotix.lib.extensions.visible
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Locale

/**
 * Loads "InHouse Icon Ad" rotation:
 * - If adtype is splashBanner -> show native ad with icon from the ad's adUnitId
 * - Else -> treated as a load failure and retried after the threshold timer
 *
 * When a rotation exhausts while an icon is shown, the current ad stays visible
 * and the next refresh restarts from the first ad; with no icon shown the
 * helper is destroyed.
 */
class IconAdHelper(
    private val activity: FragmentActivity,
    splashBannerAd: AdModel.AllAds.SplashBannerAd,
    private val requestThresholdRange: IntRange,
    refreshIntervalSeconds: Int? = null,
    private val callback: (View?) -> Unit
) : BaseAdHelper(activity) {

    companion object {
        private const val TAG = "IconAdHelper"
        private const val DEFAULT_REFRESH_SECONDS = 15

        /** Fraction of screen width used by the icon card. */
        private const val ICON_WIDTH_SCREEN_FRACTION = 0.30f

        /** Hard floor so the icon never collapses on very small screens. */
        private const val ICON_WIDTH_MIN_DP = 110

        /** Hard ceiling so the icon stays reasonable on tablets / foldables. */
        private const val ICON_WIDTH_MAX_DP = 180
    }

    // ─── State ────────────────────────────────────────────────────────────

    private var ads: List<AdModel.AllAds.Ad> = emptyList()
    private var currentAd: AdModel.AllAds.Ad? = null

    // Displayed resources (currently-on-screen).
    private var nativeAd: NativeAd? = null
    private var iconView: View? = null

    // Intent + lifecycle.
    private var userIntentShow: Boolean = false
    private var temporarilyPaused: Boolean = false

    // Timers.
    private var thresholdTimerHelper: CountdownTimerHelper? = null
    private var refreshTimerHelper: CountdownTimerHelper? = null
    /**
     * A null or non-positive interval falls back to 15 seconds.
     */
    private val refreshIntervalSeconds: Int =
        refreshIntervalSeconds?.takeIf { it > 0 } ?: DEFAULT_REFRESH_SECONDS

    /**
     * Loads and reveals need both the user's intent and no fullscreen pause.
     */
    private val shouldBeVisible: Boolean get() = userIntentShow && !temporarilyPaused

    // ─── Init ─────────────────────────────────────────────────────────────

    init {
        Log.e(TAG, "init: refresh interval = ${this.refreshIntervalSeconds}s (from API inHouseIconAdRefresh, default ${DEFAULT_REFRESH_SECONDS}s)")
        Log.e(TAG, "init: raw ads count = ${splashBannerAd.ads?.size ?: 0}")
        // Null entries are dropped. A null list leaves ads empty.
        splashBannerAd.ads?.let { ads = it.filterNotNull() }
        // Duplicates are removed so indexOf returns the ad's only position; with duplicates the
        // rotation would jump back to the first copy and loop.
        ads = ads.distinct()
        Log.e(TAG, "init: after filter+distinct = ${ads.size} ad(s)")
        ads.forEachIndexed { idx, ad ->
            Log.e(TAG, "init: ad[$idx] adType=${ad.adType}, adUnitId=${ad.adUnitId}, expected adType=${AdsType.splashBanner}")
        }
        if (ads.isEmpty()) {
            Log.e(TAG, "init: NO ads to load. Check 'splashBannerAd.ads' JSON content.")
        }
        Log.e(TAG, "init: helper ready, awaiting showIcon() from the game side")
        // NOTE: Do NOT call loadNextAd() here. Fetching is triggered by showIcon().
    }

    // ─── Rotation ─────────────────────────────────────────────────────────

    private fun loadNextAd() {
        // Once purchased, no load or retry is ever scheduled.
        if (isAdPurchased) {
            Log.d(TAG, "loadNextAd() called but isAdPurchased: true")
            return
        }
        if (!shouldBeVisible) {
            Log.d(TAG, "loadNextAd() skipped — userIntentShow=$userIntentShow, temporarilyPaused=$temporarilyPaused")
            return
        }
        Log.d(TAG, "loadNextAd() called")

        // With no ads, nothing is requested and no timer is started.
        if (ads.isEmpty()) return

        if (currentAd == null) {
            currentAd = ads.first()
        } else {
            val currentIndex = ads.indexOf(currentAd)
            // If currentAd is not in ads, it is left unchanged and the same ad is requested again.
            if (currentIndex != -1) {
                val nextIndex = currentIndex + 1
                // The end of the list is reached only through a chain of failures, because every
                // refresh starts over from the first ad.
                if (nextIndex >= ads.size) {
                    if (iconView != null) {
                        Log.e(TAG, "loadNextAd: rotation exhausted during refresh — keeping current ad visible, rescheduling refresh")
                        // The shown ad stays in place, and the next refresh timer tick requests
                        // the first ad again.
                        currentAd = null
                        startRefreshTimer()
                        return
                    } else {
                        Log.e(TAG, "loadNextAd: rotation exhausted with no current ad — destroying helper")
                        // No icon is on screen, so timers are stopped and nothing retries until
                        // showIcon or resumeForFullscreen finds iconView null and starts again
                        // from the first ad.
                        onDestroy()
                        return
                    }
                } else {
                    currentAd = ads[nextIndex]
                }
            }
        }

        loadAd()
    }

    // ─── Load ─────────────────────────────────────────────────────────────

    private fun loadAd() {
        val currentAd = currentAd
        val adType = currentAd?.adType
        Log.e(TAG, "loadAd: currentAd.adType='${adType}', adUnitId='${currentAd?.adUnitId}'")

        // When activity.safe is null the block is skipped, so neither a load nor a retry is
        // scheduled.
        activity.safe?.runOnUiThread {
            when (adType) {
                AdsType.splashBanner.toString() -> {
                    val adUnitId = this.currentAd?.adUnitId.orEmpty()
                    loadNativeIcon(adUnitId)
                }
                else -> {
                    Log.e(
                        TAG,
                        "loadAd: UNHANDLED adType='${adType}'. Expected '${AdsType.splashBanner}'. " +
                            "Check API JSON: 'adtype' field must equal 'splashBanner' (case-sensitive)."
                    )
                    // An unknown adType goes through the failure backoff, and the next tick moves
                    // on to the following ad.
                    onAdFailedToLoad()
                }
            }
        }
    }

    private fun loadNativeIcon(adUnitId: String) {
        Log.e(TAG, "loadNativeIcon() with adUnitId = '$adUnitId'")
        // Guard against common misconfig mistakes before touching AdMob.
        if (adUnitId.isBlank()) {
            Log.e(TAG, "loadNativeIcon: adUnitId is BLANK — aborting this ad")
            onAdFailedToLoad()
            return
        }
        // This only logs. The request still goes ahead with the value.
        if (adUnitId.contains("~")) {
            Log.e(
                TAG,
                "loadNativeIcon: WARNING — adUnitId '$adUnitId' contains '~'. " +
                    "Looks like an AdMob APP ID, not an AD UNIT ID. Ad unit IDs " +
                    "should contain '/' (e.g. ca-app-pub-XXX/YYY). AdMob will " +
                    "return 'No fill' / invalid request."
            )
        }
        // A finishing activity ends the attempt with no retry scheduled.
        if (activity.isFinishing || activity.isDestroyed) return

        Log.e(TAG, "loadNativeIcon: requesting NativeAd via dedicated AdLoader (AdChoices=TOP_LEFT)…")

        // Ask AdMob to render the "AdChoices" info icon at TOP_LEFT.
        // See option constant: NativeAdOptions.ADCHOICES_TOP_LEFT = 0.
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .setCustomControlsRequested(false) // let NativeAdView render its own default controls
            .build()
        val options = NativeAdOptions.Builder()
            .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE)
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
            .build()

        val loader = AdLoader.Builder(activity, adUnitId)
            .withNativeAdOptions(options)
            .forNativeAd { nativeAd: NativeAd ->
                val indexForLog = ads.indexOf(currentAd)
                Log.e(
                    TAG,
                    "NativeIconAd onAdLoaded: index=$indexForLog, " +
                        "headline='${nativeAd.headline}', body='${nativeAd.body}', " +
                        "hasIcon=${nativeAd.icon != null}, cta='${nativeAd.callToAction}'"
                )
                // Paid events are reported under the ad unit used for this load.
                nativeAd.setOnPaidEventListener { adValue ->
                    AdRevenueTracker.onPaidEvent(
                        adValue,
                        adUnitId,
                        "native_icon"
                    )
                }
                onNativeAdLoaded(nativeAd)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val indexForLog = ads.indexOf(currentAd)
                    Log.e(
                        TAG,
                        String.format(
                            Locale.getDefault(),
                            "NativeIconAd onAdFailedToLoad: adUnitId='%s', index=%d, message='%s'",
                            adUnitId, indexForLog, loadAdError.message
                        )
                    )
                    // Qualified so the helper's retry path runs instead of this listener override
                    // calling itself.
                    this@IconAdHelper.onAdFailedToLoad()
                }
            })
            .build()

        loader.loadAd(AdRequest.Builder().build())
    }

    // ─── Callbacks ────────────────────────────────────────────────────────

    private fun onNativeAdLoaded(ad: NativeAd) {
        // Race-safety: user may have hidden the icon while the request was in flight.
        if (!shouldBeVisible) {
            Log.d(TAG, "onNativeAdLoaded: dropped (userIntentShow=$userIntentShow, temporarilyPaused=$temporarilyPaused)")
            ad.destroy()
            // A shown icon keeps its refresh cadence; the timer waits paused until revealOrLoad.
            if (iconView != null) startRefreshTimer()
            return
        }

        Log.e(TAG, "onNativeAdLoaded: populating view…")
        val previousAd = nativeAd
        val previousView = iconView

        // A null view here still replaces iconView, and the callback receives null while nativeAd
        // keeps the loaded ad.
        val view = populateIconAdView(ad)
        Log.e(TAG, "onNativeAdLoaded: view inflated? ${view != null}. Firing callback to AdManager.")

        // The new view is stored and handed to the callback before the old one is destroyed, so
        // the host swaps views without an empty gap.
        nativeAd = ad
        iconView = view
        callback(view)

        // Release previous resources (destroys the prior NativeAdView for clean swap).
        if (previousView !== view) (previousView as? NativeAdView)?.destroy()
        if (previousAd !== ad) previousAd?.destroy()

        // Every successful load restarts the full refresh interval.
        startRefreshTimer()
    }

    /**
     * Inflates [LayoutIconAdBinding] (our compact card), maps the AdMob ad's
     * assets (icon/headline/body/CTA) into it, and returns the populated root
     * view.
     *
     * Card width is derived from the current screen width at inflation time so
     * the icon scales up on tablets / foldables (bounded by the MIN/MAX dp
     * constants above). Register the native view so AdMob can track
     * impressions/clicks.
     */
    private fun populateIconAdView(ad: NativeAd): View? {
        if (activity.isFinishing || activity.isDestroyed) return null

        Log.e(TAG, "populateIconAdView: inflating layout_icon_ad…")
        val binding = LayoutIconAdBinding.inflate(activity.layoutInflater)

        // Dynamic sizing (dp → px) from the live screen width and density.
        val dm = activity.resources.displayMetrics
        val density = dm.density
        val screenWidthPx = dm.widthPixels
        // At 1080 px wide and density 3, the target is 324 px and the bounds are 330 to 540,
        // giving 330. At 1600 px and density 2, the target is 480 px and the bounds are 220 to
        // 360, giving 360.
        val targetPx = (screenWidthPx * ICON_WIDTH_SCREEN_FRACTION).toInt()
        val minPx = (ICON_WIDTH_MIN_DP * density).toInt()
        val maxPx = (ICON_WIDTH_MAX_DP * density).toInt()
        // coerceIn needs min <= max, which holds because 110 dp < 180 dp and density is positive.
        val finalWidthPx = targetPx.coerceIn(minPx, maxPx)
        Log.e(
            TAG,
            "populateIconAdView: screen=${screenWidthPx}px, target=${targetPx}px (30%), " +
                "clamp=[${minPx}..${maxPx}], final cardWidth=${finalWidthPx}px"
        )
        binding.nativeAdView.layoutParams =
            ViewGroup.MarginLayoutParams(finalWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Bind AdMob assets to our views so the SDK can auto-record clicks/impressions.
        binding.nativeAdView.iconView = binding.ivIcon
        binding.nativeAdView.headlineView = binding.tvHeadline
        binding.nativeAdView.bodyView = binding.tvBody
        binding.nativeAdView.callToActionView = binding.tvCta

        binding.tvHeadline.text = ad.headline

        // Body is optional — hide it if the ad SDK did not return one.
        val body = ad.body
        if (body.isNullOrEmpty()) {
            binding.tvBody.gone()
        } else {
            binding.tvBody.visible()
            binding.tvBody.text = ad.body
        }

        // CTA: mirror ad.callToAction when present, fall back to "PLAY NOW".
        binding.tvCta.text = ad.callToAction?.takeIf { it.isNotBlank() } ?: "PLAY NOW"

        // Icon: AdMob returns a pre-fetched Drawable.
        // If null, the ImageView is left as inflated.
        ad.icon?.drawable?.let { drawable ->
            (binding.nativeAdView.iconView as ImageView).setImageDrawable(drawable)
        }

        // Bind the ad object so click events on the mapped views are tracked.
        binding.nativeAdView.setNativeAd(ad)

        binding.nativeAdView.post {
            Log.e(
                TAG,
                "populateIconAdView post-layout: " +
                    "nativeAdView size=${binding.nativeAdView.width}x${binding.nativeAdView.height}, " +
                    "tvCta size=${binding.tvCta.width}x${binding.tvCta.height} (primary tap target)"
            )
        }

        return binding.nativeAdView
    }

    private fun onAdFailedToLoad() {
        Log.d(TAG, "onAdFailedToLoad() called")
        startTimerForThreshold()
    }

    // ─── Threshold timer (failure backoff) ────────────────────────────────

    private fun startTimerForThreshold() {
        Log.d(TAG, "startTimerForThreshold() called")
        // An existing threshold timer is reused and restarted, so repeated failures never stack
        // timers.
        thresholdTimerHelper = thresholdTimerHelper ?: CountdownTimerHelper(
            "NextIconAdRequest",
            object : CountdownTimerHelper.TimerListener {
                override fun onTimerFinished() {
                    Log.d(TAG, "threshold timer fired, requesting next icon ad")
                    // Cleared before loading so a failure inside loadNextAd builds a fresh timer
                    // instead of restarting this finished one.
                    thresholdTimerHelper = null
                    loadNextAd()
                }
            }
        )
        // Each failure waits a random value from requestThresholdRange. random() throws on an
        // empty range.
        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
        // A failure that arrives while hidden waits, like the other timers, for revealOrLoad.
        if (!shouldBeVisible) thresholdTimerHelper?.pauseTimer()
    }

    // ─── Refresh timer (for auto-refresh cadence while shown) ─────────────

    private fun startRefreshTimer() {
        Log.d(TAG, "startRefreshTimer() called")
        // Only one refresh timer runs. Any pending one is stopped before it is replaced.
        refreshTimerHelper?.stopTimer()
        refreshTimerHelper = CountdownTimerHelper(
            "IconAdRefresh",
            object : CountdownTimerHelper.TimerListener {
                override fun onTimerFinished() {
                    Log.d(TAG, "refresh timer fired, refreshing icon ad")
                    resetAndLoadAd()
                }
            }
        ).also { it.startTimer(refreshIntervalSeconds) }
        if (!shouldBeVisible) refreshTimerHelper?.pauseTimer()
    }

    // ─── Public API ───────────────────────────────────────────────────────

    /** User (gameplay) wants the icon visible. */
    fun showIcon() {
        Log.d(TAG, "showIcon() called (user intent)")
        userIntentShow = true
        // The intent is kept, and resumeForFullscreen reveals the icon or loads one later.
        if (temporarilyPaused) {
            Log.d(TAG, "showIcon: deferred — temporarilyPaused=true")
            return
        }
        revealOrLoad()
    }

    /** User (gameplay) wants the icon hidden. */
    fun hideIcon() {
        Log.d(TAG, "hideIcon() called (user intent)")
        userIntentShow = false
        iconView?.gone()
        // Timers are paused, not stopped, so revealOrLoad can resume the existing cadence.
        refreshTimerHelper?.pauseTimer()
        thresholdTimerHelper?.pauseTimer()
    }

    /** Auto-hide: a game fullscreen popup just opened. Does NOT change userIntentShow. */
    fun pauseForFullscreen() {
        Log.d(TAG, "pauseForFullscreen() called (auto-hide)")
        temporarilyPaused = true
        iconView?.gone()
        refreshTimerHelper?.pauseTimer()
        thresholdTimerHelper?.pauseTimer()
    }

    /** Auto-show: the fullscreen popup closed. Resumes if user still wants it. */
    fun resumeForFullscreen() {
        Log.d(TAG, "resumeForFullscreen() called (auto-show)")
        temporarilyPaused = false
        if (userIntentShow) {
            revealOrLoad()
        } else {
            Log.d(TAG, "resumeForFullscreen: userIntentShow=false, staying hidden")
        }
    }

    private fun revealOrLoad() {
        val view = iconView
        if (view != null) {
            view.visible()
            refreshTimerHelper?.resumeTimer()
            thresholdTimerHelper?.resumeTimer()
        } else if (ads.isNotEmpty()) {
            // Cold-start: kick off the first request only when the user actually wants the icon.
            Log.e(TAG, "revealOrLoad: no ad in memory, requesting a fresh one")
            // With no view in memory, the rotation restarts from the first ad.
            currentAd = null
            loadNextAd()
        }
    }

    private fun resetAndLoadAd() {
        Log.d(TAG, "resetAndLoadAd() called — refresh starts, keeping current ad visible until new one arrives")
        // Clearing currentAd makes loadNextAd start again from the first ad, so each refresh
        // restarts the rotation and only load failures advance through the list.
        currentAd = null
        loadNextAd()
    }

    // ─── Lifecycle ────────────────────────────────────────────────────────

    fun onResume() {
        Log.d(TAG, "onResume() called")
        // While hidden or paused, timers stay paused across lifecycle resumes, so a hide is not
        // undone.
        if (!shouldBeVisible) return
        refreshTimerHelper?.resumeTimer()
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d(TAG, "onPause() called")
        refreshTimerHelper?.pauseTimer()
        thresholdTimerHelper?.pauseTimer()
    }

    private fun releaseCurrentAd() {
        (iconView as? NativeAdView)?.destroy()
        nativeAd?.destroy()
        nativeAd = null
        iconView = null
    }

    fun onDestroy() {
        Log.d(TAG, "onDestroy() called")
        releaseCurrentAd()
        currentAd = null
        refreshTimerHelper?.stopTimer()
        refreshTimerHelper = null
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }

    // ─── Purchase handling ────────────────────────────────────────────────

    override fun handleAdPurchasedCallback(isPurchased: Boolean) {
        Log.d(TAG, "handleAdPurchasedCallback() called with: isPurchased = $isPurchased")
        if (isPurchased) {
            // The host is told to drop the view before it is destroyed.
            callback(null)
            onDestroy()
        }
    }
}
