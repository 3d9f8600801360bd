/*
 * Runs a waterfall of banner ad sources for one activity, trying the configured entries in order
 * and passing each rendered view to the callback. loadNextAd picks the next entry in ads, and
 * loadAd dispatches on its adType to an AdMob adaptive banner, an AdMob native banner built
 * through NativeAdPool, or an in-house promotion drawn from allInHouseApps. A failure either moves
 * straight on to the next entry or first waits a random delay taken from requestThresholdRange. A
 * native or in-house success starts a refresh timer, and when it fires the waterfall restarts from
 * the first entry. currentAd, adView and the two timers are shared state that onDestroy clears,
 * and the host is expected to forward onResume, onPause and onDestroy.
 */
package com.dalrotix.lib.helpers

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.NativeAdPool
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.data.adapter.BannerIconAdAdapter
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.BannerAdType
import com.dalrotix.lib.databinding.LayoutBannerAdBinding
import com.dalrotix.lib.databinding.LayoutBannerIconAdBinding
import com.dalrotix.lib.databinding.LayoutNativeBannerBinding
import com.dalrotix.lib.extensions.RecyclerViewExtensions
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.gone
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.extensions.safe
import com.dalrotix.lib.extensions.safeRemoveFromParent
import com.dalrotix.lib.extensions.visible
import com.dalrotix.lib.utils.CountdownTimerHelper
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.Locale
import java.util.Objects
import kotlin.random.Random

/**
 * Loading starts in init. If the constructor runs on the UI thread, runOnUiThread runs its block
 * at once, so an in-house entry can reach callback before the constructor returns. The callback
 * also receives null when a purchase removes the banner.
 */
class BannerAdHelper(
    private val activity: FragmentActivity,
    private val bannerAd: AdModel.AllAds.BannerAd,
    private val allInHouseApps: List<AdModel.AppDetail>,
    private val requestThresholdRange: IntRange,
    private val isBannerCollapsible: Boolean = false,
    private val bannerPosition: String = "bottom",
    private val callback: (View?) -> Unit
) : BaseAdHelper(activity) {

    companion object {
        private const val TAG = "BannerAdHelper"
    }

    /**
     * Waterfall order. The position of currentAd in this list is the only record of how far
     * loading has progressed.
     */
    private var ads: List<AdModel.AllAds.Ad> = emptyList()
    /**
     * Entry being loaded or shown. A null value makes the next loadNextAd start at ads.first().
     */
    private var currentAd: AdModel.AllAds.Ad? = null
    /**
     * View last handed to callback. While it is set and currentAd is still in the list, loadNextAd
     * returns without loading anything.
     */
    private var adView: View? = null
    /**
     * Refresh timer for native and in-house banners. It is created lazily and reused until
     * onDestroy discards it.
     */
    private var inHouseTimerHelper: CountdownTimerHelper? = null
    /**
     * Delay timer used after an AdMob failure before the next entry is requested.
     */
    private var thresholdTimerHelper: CountdownTimerHelper? = null

    init {
        // Null entries in the config are dropped, and a missing ads list becomes empty, which
        // makes loadNextAd a no-op.
        ads = bannerAd.ads?.filterNotNull() ?: emptyList()
        // Entries that compare equal are merged, so indexOf(currentAd) cannot land on an earlier
        // duplicate and loop the waterfall.
        ads = ads.distinct()
        loadNextAd()
    }

    private fun loadNextAd() {
        // isAdPurchased is inherited from BaseAdHelper. Once it is true, no further request is
        // made.
        if (isAdPurchased) {
            Log.d("loadNextAd() called but isAdPurchased: $isAdPurchased")
            return
        }
        Log.d("loadNextAd() called")
        if (ads.isEmpty()) return
        // Example with ads [banner, nativeBanner, inHouseBanner]: from index 0 this picks index 1.
        // From index 2 there is no next entry, so onDestroy clears all state and currentAd ends up
        // null. loadAd then matches nothing, and the next loadNextAd call starts again at index 0.
        currentAd = if (currentAd == null) ads.first() else {
            val currentIndex = ads.indexOf(currentAd)
            if (currentIndex != -1) {
                // An ad is already showing, so a late failure or timer callback must not replace
                // it.
                if (adView != null) return
                val nextIndex = currentIndex + 1
                if (nextIndex < ads.size) ads[nextIndex]
                else {
                    onDestroy()
                    null
                }
            } else {
                // A currentAd that is no longer found in the list is retried unchanged.
                currentAd
            }
        }
        loadAd()
    }

    private fun loadAd() {
        Log.d("loadAd() called")
        // loadNextAd is reached from SDK listeners and timer callbacks, so view creation is moved
        // onto the UI thread. If safe yields null, nothing is loaded.
        activity.safe?.runOnUiThread {
            // adType is a string compared against enum names. A null currentAd or an unknown type
            // matches no branch, so nothing loads and no failure handling runs.
            when (currentAd?.adType) {
                // ADMOB
                BannerAdType.banner.toString() -> loadNormalBanner(currentAd?.adUnitId ?: "")
                BannerAdType.nativeBanner.toString() -> loadNativeBanner(currentAd?.adUnitId ?: "")
                // IN HOUSE
                BannerAdType.inHouseBanner.toString() -> loadInHouseBanner()
            }

        }
    }

    /*********      ADMOB         *********/
    // ******* Load banner ad *******
    private fun loadNormalBanner(adUnitId: String) {
        Log.d("loadNormalBanner() called with: adUnitId = $adUnitId")
        // Building an AdView on a dying activity would leak it, so the request is dropped without
        // falling back to another entry.
        if (activity.isFinishing || activity.isDestroyed) return

        val bannerView = AdView(activity).apply {
            // The adaptive size is computed by Utils from the activity's current width.
            setAdSize(Utils.getAdaptiveAdSize(activity))
            this.adUnitId = adUnitId
            val adRequestBuilder =
                AdRequest.Builder()
            if (isBannerCollapsible) {
                // AdMob collapsible banners read the "collapsible" extra. Its value is
                // bannerPosition, "bottom" by default.
                adRequestBuilder.addNetworkExtrasBundle(
                    AdMobAdapter::class.java, bundleOf("collapsible" to bannerPosition)
                )
            }
            val adRequest = adRequestBuilder.build()
            // The request is sent inside apply before the listeners are set. Results arrive later
            // through adListener on the same view.
            loadAd(adRequest)
            setOnPaidEventListener {
                AdRevenueTracker.onPaidEvent(it, adUnitId, "banner")
            }
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    val index = ads.indexOf(currentAd)
                    Log.e(TAG, "Admob ads: Banner onAdLoaded for index: $index")
                    // this@apply is the AdView, and it becomes adView. Unlike the native and
                    // in-house paths, no refresh timer is started here.
                    onAdLoaded(this@apply)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    val index = ads.indexOf(currentAd)
                    val message = String.format(
                        Locale.getDefault(),
                        "onAdFailedToLoad Banner message: (%s), index: (%d)",
                        adError.message, index
                    )
                    Log.e(TAG, message)
                    // A failed AdView is never handed to callback, so it must be destroyed here;
                    // onDestroy would not see it.
                    this@apply.destroy()
                    onAdFailedToLoad()
                }
            }
        }
    }

    /**
     * Chooses how to continue after an AdMob failure. It advances immediately when the next entry
     * is in-house or when the failed entry was the last one. Otherwise it waits for the threshold
     * timer before asking the network again.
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
        // Past the end of the list the result is true, so a failure on the last entry calls
        // loadNextAd, which then ends the waterfall. When currentAd is not in the list the result
        // is false, which sends the failure to the threshold timer.
        val currentIndex = ads.indexOf(currentAd)
        return if (currentIndex != -1) {
            val nextIndex = currentIndex + 1
            if (nextIndex < ads.size) {
                ads[nextIndex].adType == BannerAdType.inHouseBanner.toString()
            } else {
                true
            }
        } else {
            false
        }
    }

    // ******* Load native banner ad *******
    private fun loadNativeBanner(adUnitId: String) {
        Log.d("loadNativeBanner() called with: adUnitId = $adUnitId")
        if (activity.isFinishing || activity.isDestroyed) return

        // A new pool is built for every native request and bound to this unit id. Its listener
        // reports either one loaded ad or an error message.
        val nativeAdPool = NativeAdPool(
            context = activity,
            nativeAdUnitId = adUnitId,
            listener = object : NativeAdPool.OnPoolRefreshedListener {
                override fun onPoolRefreshed(nativeAd: NativeAd) {
                    val index = ads.indexOf(currentAd)
                    Log.d(TAG, "NativeAd: onAdLoaded() called for index: $index")
                    // The result is null when the activity is finishing. In that case the ad is
                    // neither shown nor scheduled for refresh.
                    populateNativeAdView(nativeAd)?.let {
                        onAdLoaded(it)
                        startTimerForInHouseAd()
                    }
                }

                override fun onAdFailedToLoad(message: String) {
                    val index = ads.indexOf(currentAd)
                    Log.e(TAG, "onAdFailedToLoad() NativeAd message: $message, index: $index")
                    onAdFailedToLoad()
                }
            }
        )
        nativeAdPool.loadNativeAd()
    }

    // ******* Build native banner layout *******
    private fun populateNativeAdView(nativeAd: NativeAd): NativeAdView? {
        if (activity.isFinishing || activity.isDestroyed) return null

        val layoutBinding = LayoutNativeBannerBinding.inflate(activity.layoutInflater)

        // Asset views are registered on the NativeAdView before setNativeAd, so the SDK can attach
        // click handling and tracking to them.
        layoutBinding.nativeAdView.mediaView = layoutBinding.adMedia
        layoutBinding.nativeAdView.headlineView = layoutBinding.primary
        layoutBinding.nativeAdView.bodyView = layoutBinding.secondary
        layoutBinding.nativeAdView.callToActionView = layoutBinding.cta
        layoutBinding.nativeAdView.iconView = layoutBinding.icon
        layoutBinding.nativeAdView.starRatingView = layoutBinding.ratingBar

        layoutBinding.icon.clipToOutline = true
        layoutBinding.nativeAdView.iconView = layoutBinding.icon

        // Make sure the view is not null
        (Objects.requireNonNull(layoutBinding.nativeAdView.headlineView) as TextView).text =
            nativeAd.headline

        // Make sure the body text is not null.
        if (nativeAd.body == null) {
            // Hide the secondary text view.
            layoutBinding.secondary.visibility = View.INVISIBLE
        } else {
            // Set the body text.
            (layoutBinding.nativeAdView.bodyView as TextView).text = nativeAd.body
        }

        // Make sure the call to action text is not null.
        if (nativeAd.callToAction == null) {
            // Hide the call to action button.
            layoutBinding.cta.visibility = View.INVISIBLE
        } else {
            // Set the call to action text.
            (layoutBinding.nativeAdView.callToActionView as Button)
                .text = nativeAd.callToAction
        }

        // Make sure the icon is not null.
        if (nativeAd.icon == null) {
            // Hide the icon image view.
            layoutBinding.icon.visibility = View.GONE
        } else {
            (layoutBinding.nativeAdView.iconView as ImageView)
                .setImageDrawable(nativeAd.icon!!.drawable)
        }

        // Make sure the media view is not null.
        if (layoutBinding.nativeAdView.mediaView != null) {
            // mediaView was assigned from adMedia just above, so the else branch runs only when
            // adMedia itself is null, and then both calls do nothing.
            layoutBinding.adMedia?.visible()
        } else {
            layoutBinding.adMedia?.gone()
        }

        // Make sure the stars are not null.
        if (nativeAd.starRating == null) {
            // Hide the rating bar.
            layoutBinding.ratingBar.visibility = View.GONE
        } else {
            // starRating is a Double, while the RatingBar takes a Float.
            layoutBinding.ratingBar.setRating(nativeAd.starRating!!.toFloat())
        }

        // This is called last, after every asset view has been filled or hidden.
        layoutBinding.nativeAdView.setNativeAd(nativeAd)

        // The root is the NativeAdView itself, which is what lets onDestroy destroy it through its
        // NativeAdView branch.
        return layoutBinding.root
    }
    /*********      ADMOB         *********/

    /*********      IN HOUSE         *********/
    // ******* Load in house banner ad *******
    private fun loadInHouseBanner() {
        Log.d("loadInHouseBanner() called")
        // Step 1 : Get Ad IDs from the current ad
        val inHouseAdIdList = currentAd?.apps?.filterNotNull() ?: emptyList()
        // An entry without app ids returns without calling callback or starting a timer, so
        // nothing further is scheduled from this entry.
        if (inHouseAdIdList.isEmpty()) {
            Log.e(TAG, "loadInHouseBanner: No Ad IDs returned for the in house ad type.")
            return
        }
        // Step 2 : Filter the appDetails for the given ad IDs
        val filteredInHouseApps = allInHouseApps.filter { app ->
            inHouseAdIdList.contains(app.id)
        }
        if (filteredInHouseApps.isEmpty()) {
            Log.e(TAG, "loadInHouseBanner: No Ad IDs of in house type matched with appDetails array.")
            return
        }
        // Step 3 : Build layout randomly for display
        when (Random.nextInt(2)) {
            0 -> displayInHouseSimpleBanner(filteredInHouseApps)
            1 -> displayInHouseMultipleAdBanner(
                filteredInHouseApps
            )
        }
    }

    // ******* Display simple banner layout for in house ad *******
    private fun displayInHouseSimpleBanner(filteredInHouseAps: List<AdModel.AppDetail>) {
        Log.d("displayInHouseSimpleBanner() called")
        if (activity.isFinishing || activity.isDestroyed) return
        // One matching app is picked at random. random() cannot throw here because the empty case
        // returned earlier.
        val appDetail = filteredInHouseAps.random()
        val layoutBinding = LayoutBannerAdBinding.inflate(activity.layoutInflater, null, false)
        val analyticsMap = mapOf(
            "adType" to BannerAdType.inHouseBanner.toString(),
            "adLayout" to "SimpleBanner"
        )
        // Tint, icon and texts come from the app's config. A missing icon URL is passed as an
        // empty string.
        layoutBinding.btnInstall.applyTint(appDetail.primaryColor)
        layoutBinding.ivAppIcon.load(appDetail.appIconUrl ?: "")
        layoutBinding.tvAppTitle.text = appDetail.name
        layoutBinding.tvAppDescription.text = appDetail.shortDescription
        layoutBinding.root.setOnClickListener {
            // The click can arrive after the activity starts finishing, so it is ignored then to
            // avoid opening the store from a dead activity.
            if (activity.isFinishing || activity.isDestroyed) return@setOnClickListener
            AnalyticsManager.logEvent(activity, "adClk", analyticsMap)
            Utils.openAppInPlayStore(
                activity,
                appDetail.packageName ?: "",
                BannerAdType.inHouseBanner.toString(),
                "SimpleBanner"
            )
        }
        // The view is delivered first, then the impression is logged, then the refresh timer
        // starts.
        onAdLoaded(layoutBinding.root)
        AnalyticsManager.logEvent(
            activity, "adImp", analyticsMap
        )
        startTimerForInHouseAd()
    }

    // ******* Display multiple marquee icon layout for in house ad *******
    private fun displayInHouseMultipleAdBanner(filteredInHouseApps: List<AdModel.AppDetail>) {
        Log.d("displayInHouseMultipleAdBanner() called")
        if (activity.isFinishing || activity.isDestroyed) return
        val layoutBinding =
            LayoutBannerIconAdBinding.inflate(activity.layoutInflater, null, false)
        val analyticsMap = mapOf(
            "adType" to BannerAdType.inHouseBanner.toString(),
            "adLayout" to "MultipleIconBanner"
        )
        // Shuffling changes the icon order on each display, while every matching app still appears
        // once.
        val shuffledList = filteredInHouseApps.shuffled()
        layoutBinding.rvBannerIconAd.adapter = BannerIconAdAdapter(shuffledList) { packageName ->
            if (activity.isFinishing || activity.isDestroyed) return@BannerIconAdAdapter
            AnalyticsManager.logEvent(activity, "adClk", analyticsMap)
            Utils.openAppInPlayStore(
                activity,
                packageName,
                BannerAdType.inHouseBanner.toString(),
                "MultipleIconBanner"
            )
        }
        // addMarqueeEffect is an extension declared inside RecyclerViewExtensions, so it is only
        // reachable within this with block.
        with(RecyclerViewExtensions) { layoutBinding.rvBannerIconAd.addMarqueeEffect(true) }
        onAdLoaded(layoutBinding.root)
        AnalyticsManager.logEvent(activity, "adImp", analyticsMap)
        startTimerForInHouseAd()
    }
    /*********      IN HOUSE         *********/

    private fun onAdLoaded(view: View?) {
        Log.d("onAdLoaded() called")
        // callback sees the view before adView is updated. Passing null both tells the host to
        // clear its banner and makes this helper forget the view.
        callback(view)
        adView = view
    }

    private fun startTimerForInHouseAd() {
        Log.d("startTimerForInHouseAd() called")
        // The helper is created once and then restarted on each later success, until onDestroy
        // discards it.
        if (inHouseTimerHelper == null) {
            inHouseTimerHelper =
                CountdownTimerHelper("BannerRefresh", object : CountdownTimerHelper.TimerListener {
                    override fun onTimerFinished() {
                        Log.d("MainActivity", "Timer callback triggered!")
                        resetAndLoadAd()
                    }
                })
        }
        // The refresh length comes from the config, with 30 as the fallback. When the timer
        // expires, resetAndLoadAd restarts the waterfall at the first entry.
        inHouseTimerHelper?.startTimer(bannerAd.inHouseBannerAdRefresh ?: 30)
    }

    private fun startTimerForThreshold() {
        Log.d("startTimerForThreshold() called")
        if (thresholdTimerHelper == null) {
            thresholdTimerHelper =
                CountdownTimerHelper("NextBannerAdRequest", object : CountdownTimerHelper.TimerListener {
                    override fun onTimerFinished() {
                        Log.d("MainActivity", "Timer callback triggered!")
                        // The reference is cleared before advancing, so the next failure builds a
                        // fresh helper instead of reusing this finished one.
                        thresholdTimerHelper = null
                        loadNextAd()
                    }
                })
        }
        // random() draws uniformly from the inclusive range; for example, 10..20 can yield any
        // value from 10 to 20.
        thresholdTimerHelper?.startTimer(requestThresholdRange.random())
    }

    fun hideBanner() {
        Log.d("hideBanner() called")
        // Pausing also pauses both timers, so a hidden banner is not refreshed or advanced.
        onPause()
        adView?.gone()
    }

    fun showBanner() {
        Log.d("showBanner() called")
        onResume()
        adView?.visible()
    }

    private fun removeAdViewFromLayout() {
        Log.d("removeAdViewFromLayout() called")
        // Only the view is detached; adView itself is left set here.
        adView?.safeRemoveFromParent(activity)
    }

    private fun resetAndLoadAd() {
        Log.d("resetAndLoadAd() called")
        // onDestroy clears currentAd and adView, which lets loadNextAd pass its guard and start
        // again from ads.first().
        onDestroy()
        loadNextAd()
    }

    fun onResume() {
        Log.d("onResume() called")
        // Only an AdMob AdView has resume; native and in-house views need nothing here, but both
        // timers are resumed.
        if (adView is AdView) (adView as AdView).resume()
        inHouseTimerHelper?.resumeTimer()
        thresholdTimerHelper?.resumeTimer()
    }

    fun onPause() {
        Log.d("onPause() called")
        if (adView is AdView) (adView as AdView).pause()
        inHouseTimerHelper?.pauseTimer()
        thresholdTimerHelper?.pauseTimer()
    }

    fun onDestroy() {
        Log.d("onDestroy() called")
        // AdView and NativeAdView hold SDK resources and are destroyed. In-house layouts are
        // simply dropped.
        when (adView) {
            is AdView -> (adView as AdView).destroy()
            is NativeAdView -> (adView as NativeAdView).destroy()
        }
        adView = null
        currentAd = null
        inHouseTimerHelper?.stopTimer()
        inHouseTimerHelper = null
        thresholdTimerHelper?.stopTimer()
        thresholdTimerHelper = null
    }

    override fun handleAdPurchasedCallback(isPurchased: Boolean) {
        Log.d("handleAdPurchasedCallback() called with: isAdPurchased = $isPurchased")
        // A false value changes nothing, and loading does not restart here. For true, the view is
        // detached first, the host then receives null, and finally state and timers are cleared.
        if (isPurchased) {
            removeAdViewFromLayout()
            onAdLoaded(null)
            onDestroy()
        }
    }
}
