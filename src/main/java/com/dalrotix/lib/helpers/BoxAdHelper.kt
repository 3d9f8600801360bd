/*
 * Keeps one box-sized ad ready for a dialog by walking an ordered list of ad entries. Each entry
 * is a network banner, a skipped native type, or an in-house app promo built from the given app
 * details. loadNextAd picks the entry and loadAd dispatches on its type; a successful load stores
 * the view in adView, which stops the walk. A network failure moves straight on when the next
 * entry is in-house, and otherwise waits a random delay from requestThresholdRange before walking
 * again. showBoxDialog places adView in a dialog, and dismissing it clears all state and restarts
 * from the first entry, while lifecycle calls pause, resume or tear down the banner and timer.
 */
package com.dalrotix.lib.helpers

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowMetrics
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdModel.AllAds
import com.dalrotix.lib.data.model.AdModel.AllAds.Ad
import com.dalrotix.lib.data.model.BoxAdType
import com.dalrotix.lib.databinding.DialogBoxAdBinding
import com.dalrotix.lib.databinding.LayoutBoxAdBinding
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.gone
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.extensions.safeRemoveFromParent
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale

/**
 * requestThresholdRange supplies the retry delay handed to the countdown timer, with a fresh
 * random value drawn for each wait.
 */
internal class BoxAdHelper(
    private val activity: FragmentActivity,
    boxAd: AllAds.BoxAd,
    private val allInHouseApps: List<AdModel.AppDetail>,
    private val requestThresholdRange: IntRange,
) : BaseAdHelper(activity) {

    private var ads: List<Ad> = emptyList()

    /**
     * Non-null means an ad is ready: it holds either a loaded AdView or an inflated in-house
     * layout. While it is set, loadNextAd refuses to advance, and showBoxDialog hands it to the
     * dialog.
     */
    private var adView: View? = null
    /**
     * The entry being loaded or shown; its position is found with indexOf on each step, and null
     * makes the walk restart at ads[0].
     */
    private var currentAd: Ad? = null

    /**
     * At most one retry timer is held; it is nulled when it fires or in onDestroy.
     */
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    init {
        // Nulls and equal entries are dropped, so indexOf maps each entry to a single position in
        // the walk.
        ads = (boxAd.ads ?: emptyList()).filterNotNull().distinct()
        // Loading starts as soon as the helper is built, so an ad may be ready before
        // showBoxDialog is first called.
        loadNextAd()
    }

    /**
     * Advances the walk by one entry. Example with three entries: currentAd null picks ads[0]; a
     * failure at index 0 with adView null picks ads[1]; a failure at index 2 finds index + 1 equal
     * to size, so onDestroy clears currentAd and loadAd then matches no type, leaving nothing
     * loaded until resetAndLoadAd.
     */
    private fun loadNextAd() {

        // isAdPurchased comes from BaseAdHelper; once it is true, no entry is picked or loaded.
        if (isAdPurchased) {
            Log.d("loadNextAd() called but isAdPurchased: true")
            return
        }

        Log.d("loadNextAd() called")

        if (ads.isNotEmpty()) {
            if (currentAd == null) {
                currentAd = ads[0]
            } else {
                val index = ads.indexOf(currentAd)

                if (index != -1)
                    // A ready ad is kept, so advancing only happens while nothing is loaded.
                    if (adView == null) {
                        if (index + 1 < ads.size)
                            currentAd = ads[index + 1]
                        else
                            onDestroy()
                    } else {
                        return // do not load as ad is already loaded
                    }
            }
            loadAd()
        }

    }

    private fun loadAd() {

        Log.d("loadAd() called")
        // Loading runs on the UI thread, where the views below are built.
        activity.getSafe()?.runOnUiThread {

            val adType = currentAd?.adType
            // adType is compared as a string against the BoxAdType names. A null or unknown type
            // matches no branch and nothing loads, which is also how the walk stops after
            // onDestroy.
            when (adType) {

                BoxAdType.box.toString() -> {
                    val adUnitId = currentAd?.adUnitId ?: ""
                    loadNormalBox(adUnitId = adUnitId)
                }

                // adView is still null here, so loadNextAd moves straight to the following entry.
                BoxAdType.nativeBox.toString() -> {
                    // no box native ad type for now in the sequence so skip.
                    loadNextAd()
                }

                BoxAdType.inHouseBox.toString() -> {
                    loadInHouseBox()
                }

            }

        }
    }

    /**
     * Returns the window width in dp, read from window bounds on API 30 and later and from display
     * metrics before that. For example, 1080 px at density 2.625 gives 411 after truncation.
     */
    private fun getAdWidth(): Int {
        val displayMetrics = activity.resources.displayMetrics
        val adWidthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = activity.windowManager.currentWindowMetrics
            windowMetrics.bounds.width()
        } else {
            displayMetrics.widthPixels
        }
        return (adWidthPixels / displayMetrics.density).toInt()
    }

    /**
     * Same conversion for height: for example, 2340 px at density 2.625 gives 891, which
     * loadNormalBox halves to 445 as the banner's height cap.
     */
    private fun getAdHeight(): Int {
        val displayMetrics = activity.resources.displayMetrics
        val adHeightPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = activity.windowManager.currentWindowMetrics
            windowMetrics.bounds.height()
        } else {
            displayMetrics.heightPixels
        }
        return (adHeightPixels / displayMetrics.density).toInt()
    }

    private fun loadNormalBox(adUnitId: String) {

        Log.d("loadNormalBox() called with: adUnitId = $adUnitId")

        activity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {

                val banner = AdView(activity)

                // In portrait, the inline adaptive size spans the window width with its height
                // capped at half the window; in landscape, the fixed 300x250 medium rectangle is
                // used.
                if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    banner.adSize =
                        AdSize.getInlineAdaptiveBannerAdSize(
                            getAdWidth(),
                            getAdHeight() / 2
                        ) // max height for box banner

                else {
                    banner.adSize = AdSize.MEDIUM_RECTANGLE
                }

                banner.adUnitId = adUnitId

                val adRequest = AdRequest.Builder().build()

                banner.loadAd(adRequest)
                // Each paid event from this banner is reported with its unit id under the
                // boxBanner label.
                banner.setOnPaidEventListener { adValue ->
                    AdRevenueTracker.onPaidEvent(adValue, adUnitId, "boxBanner")
                }

                banner.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()

                        val index = ads.indexOf(currentAd)
                        Log.e(TAG, "Admob ads: BoxAd onAdLoaded for index: $index")
                        // Storing the banner marks the ad ready; it is not attached to any layout
                        // until showBoxDialog runs.
                        adView = banner
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        val index = ads.indexOf(currentAd)
                        Log.e(
                            TAG,
                            String.format(
                                Locale.getDefault(),
                                "onAdFailedToLoad BoxAd message: (%s), index: (%d)",
                                adError.message, index
                            )
                        )
                        // The failed banner is destroyed and never stored, so adView stays null
                        // and the walk can advance.
                        banner.destroy()
                        onAdFailedToLoad()

                    }
                }

            }
        }

    }

    /**
     * Decides how soon the next entry is tried. In-house entries need no network request and load
     * at once, while a network entry waits for the threshold timer. Reaching the end of the list
     * also counts as in-house, so loadNextAd clears state immediately.
     */
    private fun onAdFailedToLoad() {
        Log.d("onAdFailedToLoad() called")

        if (isNextAdInHouse())
            return loadNextAd()

        startTimerForThreshold()
    }

    private fun startTimerForThreshold() {

        Log.d("startTimerForThreshold() called")

        // An existing timer is reused rather than replaced, so only one countdown drives the
        // retry.
        if (thresholdTimerHelper == null) {
            thresholdTimerHelper = CountdownTimerHelper(
                tag = "NextBoxAdRequest",
                listener = object : CountdownTimerHelper.TimerListener {
                    override fun onTimerFinished() {
                        Log.d("MainActivity", "Timer callback triggered!")
                        // Cleared before loadNextAd so that a later failure builds a fresh timer.
                        thresholdTimerHelper = null
                        loadNextAd()
                    }
                }
            )
        }

        thresholdTimerHelper?.startTimer(requestThresholdRange.random())

    }

    /**
     * Example with entries [box, inHouseBox]: at index 0 it returns true because the next entry is
     * in-house. At index 1, the last entry, it also returns true. It returns false only when
     * currentAd is not in the list.
     */
    private fun isNextAdInHouse(): Boolean {
        Log.d("isNextAdInHouse() called")
        val index = ads.indexOf(currentAd)
        if (index != -1 && index + 1 < ads.size) {
            return ads[index + 1].adType == BoxAdType.inHouseBox.toString()
        } else if (index != -1) {
            return true // if has reached end of queue assuming next would be in house ad
        }
        return false
    }

    private fun loadInHouseBox() {

        Log.d("loadInHouseBox() called")

        activity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {

                // apps lists the ids of in-house apps this entry may show; one matching app is
                // picked at random per load.
                val adIds = currentAd?.apps?.filterNotNull() ?: emptyList()

                // These early returns leave adView null and count as a failed load, so the walk
                // goes on.
                if (adIds.isEmpty()) {
                    Log.e(
                        TAG,
                        "loadInHouseBox: No Ad IDs returned for the in house ad type."
                    )
                    return onAdFailedToLoad()
                }

                val adsData = allInHouseApps.filter {
                    adIds.contains(it.id)
                }

                if (adsData.isEmpty()) {
                    Log.e(
                        TAG,
                        "loadInHouseBox: No Ad IDs of in house type matched with appDetails array."
                    )
                    return onAdFailedToLoad()
                }

                val appDetail = adsData.random()

                // Failures while inflating or binding are only printed, leaving adView null.
                try {

                    val binding = LayoutBoxAdBinding.inflate(activity.layoutInflater, null, false)

                    val analyticsParams = mapOf(
                        "adType" to BoxAdType.inHouseBox.toString(),
                        "adLayout" to "SimpleBoxBanner"
                    )

                    binding.apply {
                        btnInstall.applyTint(appDetail.primaryColor)

                        ivAppIcon.load(appDetail.appIconUrl ?: "")

                        tvAppTitle.text = appDetail.name
                        tvAppDescription.text = appDetail.shortDescription

                        // The click rechecks the activity because it can fire long after the view
                        // was built.
                        root.setOnClickListener {
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                AnalyticsManager.logEvent(
                                    context = activity,
                                    eventName = "adClk",
                                    parameters = analyticsParams
                                )
                                Utils.openAppInPlayStore(
                                    activity = activity,
                                    packageName = appDetail.packageName ?: "",
                                    utmMedium = BoxAdType.inHouseBox.toString(),
                                    layout = "SimpleBoxBanner"
                                )
                            }
                        }
                    }

                    // Storing the root marks the in-house ad ready, the same way a loaded banner
                    // does.
                    adView = binding.root

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        }

    }

    /**
     * Shows a non-cancelable dialog whose buttons report true or false to callback; an exception
     * while building it reports true instead. A ready ad is consumed, because dismissal clears it
     * and restarts the walk from the first entry.
     */
    fun showBoxDialog(
        callback: (Boolean) -> Unit,
    ) {

        Log.d("showBoxDialog() called with: callback = $callback")

        activity?.let { activity ->

            if (activity.isFinishing || activity.isDestroyed) return@let

            try {

                val dialogBinding = DialogBoxAdBinding.inflate(activity.layoutInflater)

                val dialog = AlertDialog.Builder(activity)
                    .setView(dialogBinding.root)
                    .setCancelable(false)
                    .create()

                // requestFeature has to be called before show, when the dialog installs its
                // content.
                dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window?.setDimAmount(0.9f)

                dialog.show()

                // Width is set after show, because the window applies its own layout parameters
                // when it is shown.
                dialog.window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )

                // Runs for both buttons, since each one dismisses the dialog before calling back.
                dialog.setOnDismissListener {
                    removeAdViewFromLayout()
                    resetAndLoadAd()
                }

                dialogBinding.apply {

                    btnPositive.setOnClickListener {
                        dialog.dismiss()
                        callback(true)
                    }

                    btnNegative.setOnClickListener {
                        dialog.dismiss()
                        callback(false)
                    }

                    adView?.let {
                        // The view is detached from any earlier parent first, because a view that
                        // already has a parent cannot be added again.
                        removeAdViewFromLayout()
                        adLayout.addView(
                            it,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        )

                        // Only in-house promos log an impression here; banner revenue goes through
                        // the paid event listener.
                        if (isCurrentInHouseAd()) {
                            val analyticsParams = mapOf(
                                "adType" to BoxAdType.inHouseBox.toString(),
                                "adLayout" to "SimpleBoxBanner"
                            )
                            AnalyticsManager.logEvent(
                                context = activity,
                                eventName = "adImp",
                                parameters = analyticsParams
                            )
                        }
                    }
                        ?: run {
                            // With no ready ad, the ad area is hidden and the dialog still shows
                            // its buttons.
                            adLayout.gone()
                        }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Reports true, the same value the positive button sends.
                callback(true)
            }

        }

    }

    private fun isCurrentInHouseAd(): Boolean {
        return currentAd?.adType == BoxAdType.inHouseBox.toString()
    }

    private fun removeAdViewFromLayout() {
        adView?.safeRemoveFromParent(activity)
    }

    /**
     * onDestroy nulls currentAd, so loadNextAd begins again at ads[0].
     */
    private fun resetAndLoadAd() {
        Log.d("resetAndLoadAd() called")
        onDestroy()
        loadNextAd()
    }

    /**
     * Only a network banner has resume and pause; an in-house view needs neither.
     */
    fun onResume() {
        Log.d("onResume() called")
        (adView as? AdView)?.resume()
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called")
        (adView as? AdView)?.pause()
        thresholdTimerHelper?.pauseTimer()
    }

    /**
     * Also used inside the class to end the walk and to reset before a reload, not only at
     * teardown.
     */
    fun onDestroy() {
        Log.d("onDestroy() called")
        (adView as? AdView)?.destroy()
        adView = null
        currentAd = null
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }

    /**
     * A purchase removes the shown ad and drops all state; later calls to loadNextAd check
     * isAdPurchased before loading.
     */
    override fun handleAdPurchasedCallback(isAdPurchased: Boolean) {
        Log.d("handleAdPurchasedCallback() called with: isAdPurchased = $isAdPurchased")
        if (isAdPurchased) {
            removeAdViewFromLayout()
            onDestroy()
        }
    }

    companion object {
        private const val TAG = "BoxAdHelper"
    }

}
