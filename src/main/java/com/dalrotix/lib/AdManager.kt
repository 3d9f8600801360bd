/*
 * Runs ad monetization for one activity. init() may first ask for notification permission, then
 * gets a base URL from RemoteConfigManager, sends install-referrer data and fetches ad placements
 * from the server. A valid placement response is cached in SharedPreferences; when the call fails
 * or returns no package name, the cached copy is used, and failing that the DefaultAdConfig given
 * to the constructor. Placements pass through user consent and a one-time Mobile Ads SDK start
 * before the per-format helpers are built. Public show methods run on the UI thread, hide the
 * banner and icon around fullscreen content, and call the caller back when an ad closes or its
 * helper is missing.
 */
package com.dalrotix.lib

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.analytics.RetentionTracker
import com.dalrotix.lib.analytics.SessionQualityTracker
import com.dalrotix.lib.analytics.UserPropertyTracker
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.extensions.getSafe
import com.dalrotix.lib.extensions.nullIfBlank
import com.dalrotix.lib.helpers.ApiHelper
import com.dalrotix.lib.helpers.AppOpenAdHelper
import com.dalrotix.lib.helpers.BannerAdHelper
import com.dalrotix.lib.helpers.BoxAdHelper
import com.dalrotix.lib.helpers.IconAdHelper
import com.dalrotix.lib.helpers.InstallReferrerHelper
import com.dalrotix.lib.helpers.InterstitialAdHelper
import com.dalrotix.lib.helpers.MoreAppsAdHelper
import com.dalrotix.lib.helpers.RewardedAdHelper
import com.dalrotix.lib.helpers.RewardedInterstitialAdHelper
import com.dalrotix.lib.utils.GoogleMobileAdsConsentManager
import com.dalrotix.lib.utils.InAppReviewHelper
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.NetworkManager
import com.dalrotix.lib.utils.Utils
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

/**
 * deviceHashIds goes both to the SDK as test device ids and to the consent manager.
 * defaultAdConfig gives the starting internetRequired value, banner collapsibility, the
 * push-permission switch and the offline fallback placements. adListener gets banner and icon
 * views plus the initialization-complete signal.
 */
class AdManager(
    private val activity: FragmentActivity,
    private val deviceHashIds: MutableList<String>,
    private val defaultAdConfig: DefaultAdConfig,
    private val adListener: AdListener
) {
    /**
     * Preference key for the last valid AdModel, stored as indented JSON in a preferences file
     * named after the app package.
     */
    private val PREVIOUS_API_RESPONSE = "previousApiResponse"

    private val TAG = "AdManager"
    /**
     * Stays null when the init block returns early for a finishing activity, so every later
     * pref?.edit and read is skipped.
     */
    private var pref: SharedPreferences? = null

    /**
     * Set once a consent request has started. After that, every call to gatherUserConsent,
     * including reconnect retries, returns without calling its listener.
     */
    private var isConsentRequested = false
    /**
     * Set before the SDK start thread is launched, so a second initializeAds call returns at once
     * and never runs its listener.
     */
    private var isMobileAdsInitialized = false
    /**
     * Starts from defaultAdConfig and is replaced by the server's value when that value is
     * non-null. It is read when the NetworkManager is created and in the consent gate.
     */
    private var isInternetRequired = false

    private var networkManager: NetworkManager? = null
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * The banner, box, app-open, rewarded, rewarded-interstitial and icon helpers stay null until
     * consent and SDK start succeed. Each show or lifecycle call on them is then skipped by the
     * null-safe calls.
     */
    private var bannerAdHelper: BannerAdHelper? = null
    private var boxAdHelper: BoxAdHelper? = null
    private var interstitialAdHelper: InterstitialAdHelper? = null
    private var levelCompleteAdHelper: InterstitialAdHelper? = null
    private var additionalInterstitialAdHelper: InterstitialAdHelper? = null
    private var appOpenAdHelper: AppOpenAdHelper? = null
    private var rewardedAdHelper: RewardedAdHelper? = null
    private var rewardedInterstitialAdHelper: RewardedInterstitialAdHelper? = null
    private var iconAdHelper: IconAdHelper? = null
    private var moreAppsAdHelper: MoreAppsAdHelper? = null
    private var myApp: BaseApplication? = null

    /**
     * The labeled run lets the early return skip all setup for an activity that is finishing or
     * destroyed. Every helper and the permission launcher then stay null.
     */
    init { run init@{
        if (activity.isFinishing || activity.isDestroyed) return@init
        pref = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        AdRevenueTracker.init(activity.applicationContext)

        // Session quality tracking
        SessionQualityTracker.init(activity.applicationContext)

        // Retention tracking
        RetentionTracker.init(activity.applicationContext)

        // User property tracking (country tier)
        UserPropertyTracker.setCountryTier(activity.applicationContext, Locale.getDefault().country)

        // Check if internet is required
        isInternetRequired = defaultAdConfig.internetRequired

        // Register for permission result
        requestPermissionLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                // Runs whether the user grants or denies the permission, so monetization never
                // depends on the answer.
                initMonetization()
            }

        // Initialize helper
        interstitialAdHelper = InterstitialAdHelper(activity, "Interstitial")
        // Three separate interstitial helpers are told apart by their name string. They exist from
        // construction and get their placements later through setAdData.
        levelCompleteAdHelper = InterstitialAdHelper(activity, "LevelCompleted")
        additionalInterstitialAdHelper = InterstitialAdHelper(activity, "AdditionalInterstitial")
        // Built eagerly so showMoreApps always has a helper, even before any placements arrive.
        moreAppsAdHelper = MoreAppsAdHelper(activity)

        // Keep a reference to BaseApplication if the app uses it
        myApp = activity.application as? BaseApplication

        // Lifecycle Observer for session tracking
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {

            // Fires when the whole process comes to the foreground, not per activity, so every
            // built helper is resumed together.
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)

                Log.d("AppLifecycle", "App entered foreground")

                SessionQualityTracker.onSessionStart()

                RetentionTracker.onAppForeground()

                // Resume all ad helpers
                bannerAdHelper?.onResume()
                boxAdHelper?.onResume()
                appOpenAdHelper?.onResume()
                interstitialAdHelper?.onResume()
                rewardedAdHelper?.onResume()
                rewardedInterstitialAdHelper?.onResume()
                levelCompleteAdHelper?.onResume()
                additionalInterstitialAdHelper?.onResume()
                iconAdHelper?.onResume()
            }

            // Fires when the process goes to the background. Helpers are paused and the
            // session-quality tracker records a session end.
            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)

                Log.d("AppLifecycle", "App entered background")

                SessionQualityTracker.onSessionEnd()

                // Pause all ad helpers
                bannerAdHelper?.onPause()
                boxAdHelper?.onPause()
                appOpenAdHelper?.onPause()
                interstitialAdHelper?.onPause()
                rewardedAdHelper?.onPause()
                rewardedInterstitialAdHelper?.onPause()
                levelCompleteAdHelper?.onPause()
                additionalInterstitialAdHelper?.onPause()
                iconAdHelper?.onPause()

                // Once its screen is destroyed, the observer lets go after this last session end.
                if (activity.isDestroyed) owner.lifecycle.removeObserver(this)
            }

        })
    } }

    /**
     * Callbacks for the host screen. bannerAdPosition is the raw server value, which setupHelpers
     * compares with Gravity.BOTTOM. onInitializationComplete is fired from the app-open step of
     * setupHelpers.
     */
    interface AdListener {
        fun onBannerAdLoaded(view: View?, bannerAdPosition: Int)
        fun onIconAdLoaded(view: View?)
        fun onInitializationComplete()
    }

    /*
     * Initialize all ads and app to work
     * */
    fun init() {
        // Public entry point. The steps run in order: permission prompt, then remote config, then
        // placements, then consent, then SDK start, then helpers.
        Log.e("init() called")
        askNotificationPermission()
    }

    /*
     * For Notification permission ask
     * */
    private fun askNotificationPermission() {
        Log.d("askNotificationPermission() called")
        if (activity.isFinishing || activity.isDestroyed) return
        // Only on Android 13 and up, and only with push enabled, can a system prompt appear. When
        // permission is already granted or a rationale is due, the code goes straight on without
        // prompting; only the last branch prompts and leaves initMonetization to the launcher
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && defaultAdConfig.enablePushNotification) {
            if (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("askNotificationPermission() called with already granted permission")
                initMonetization()
            } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.d("askNotificationPermission() called shouldShowRequestPermissionRationale")
                initMonetization()
            } else {
                // Directly ask for the permission
                requestPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            initMonetization()
        }
    }

    /**
     * This method calls api and decide what type of ad need to show to user
     * **/
    private fun initMonetization() {
        Log.d("initMonetization() called")
        // The callback gives the remote base URL; a null or blank value falls back to the built-in
        // server base.
        RemoteConfigManager { remoteBaseUrl ->
            val baseURL: String = remoteBaseUrl.nullIfBlank() ?: "https://adserver.example/api/accounts/3/apps/"
            Log.e("BaseURL: $baseURL")

            // An empty package name is sent when the activity is no longer available.
            val packageName = activity.getSafe()?.packageName ?: ""
            val apiHelper = ApiHelper()

            // Referrer reporting runs alongside the placement request and does not block it.
            // markReferrerSent is called only after a successful send.
            if (!activity.isFinishing && !activity.isDestroyed) {
                val referrerHelper = InstallReferrerHelper(activity)
                referrerHelper.fetchReferrerDataIfAvailable { data ->
                    android.util.Log.e(TAG,
                        "ReferrerData: ${Gson().toJson(data, InstallReferrerData::class.java).formatJson(4)}")
                    // Trailing slashes are stripped for the referrer call only; getAdPlacements
                    // below receives baseURL unchanged.
                    apiHelper.sendReferrerData(data, baseURL.trimEnd('/')) { success ->
                        if (success) {
                            referrerHelper.markReferrerSent(data)
                        }
                    }
                }
            }

            // Handled on the UI thread because helpers create views. Any result that is not an
            // AdModel, null included, falls back to the cached response.
            apiHelper.getAdPlacements(baseURL, packageName) { response ->
                activity.getSafe()?.runOnUiThread {
                    if (response is AdModel) {
                        initializeAdModel(response)
                    } else {
                        Log.e("Error getting response from API: ${response?.toString()}")
                        fetchPreviousGameData()
                    }
                }
            }
        }
    }

    /*
     * Initialize Ad Model
     * @param AdModel this init with api response
     * */
    private fun initializeAdModel(adModel: AdModel) {
        Log.d("initializeAdModel() called")
        // A response without a package name counts as invalid. No loop with fetchPreviousGameData
        // is possible, because that method checks the package name before calling back in here.
        if (adModel.packageName.isNullOrEmpty()) {
            fetchPreviousGameData()
            return
        }

        myApp?.primaryColor = adModel.primaryColor
        myApp?.secondaryColor = adModel.secondaryColor

        // The response is cached before the version check, so a cached copy loaded later offline
        // also shows the update dialog. A model loaded from the cache is written back unchanged.
        pref?.edit {
            putString(PREVIOUS_API_RESPONSE, Gson().toJson(adModel, AdModel::class.java).formatJson(4))
        }

        // Null entries are dropped, and a missing list becomes empty, so helpers get a non-null
        // list of in-house apps.
        val inHouseApps = adModel.appDetails?.filterNotNull() ?: emptyList()
        try {
            if (!activity.isFinishing && !activity.isDestroyed) {
                // A missing appVersion counts as 0 and never triggers. Example: server 42,
                // installed 41 shows the dialog and returns before any helper is set up; server
                // 41, installed 41 goes on.
                if ((adModel.appVersion ?: 0) > PackageInfoCompat.getLongVersionCode(
                        activity.packageManager.getPackageInfo(
                            activity.packageName, 0
                        )
                    )
                ) {
                    showUpdateDialog()
                    return
                }
            }
        } catch (error: PackageManager.NameNotFoundException) {
            error.printStackTrace()
        }

        // Must run before setupHelpers, because the first gatherUserConsent call reads this value
        // when creating the NetworkManager.
        isInternetRequired = adModel.internetRequired ?: isInternetRequired
        // With no allAds in the response, no helper is built and onInitializationComplete never
        // fires.
        adModel.allAds?.let { allAds -> setupHelpers(allAds, inHouseApps) }

        adModel.moreApps?.let { moreAppsModel ->
            if (moreAppsModel.enabled == true) {
                moreAppsAdHelper?.setAdData(adModel)
            }
        }
    }

    /*
     * This method used for if we don't get any response from API
     * then fetch previous response
     * */
    private fun fetchPreviousGameData() {
        Log.d("fetchPreviousGameData() called")
        val json = pref?.getString(PREVIOUS_API_RESPONSE, null)
        // A nullable TypeToken lets a stored "null" JSON decode to null, which then falls through
        // to the default config.
        val type = object : TypeToken<AdModel?>() {}.type
        val adModel: AdModel? = json?.let { Gson().fromJson(it, type) }
        // Reached with no cache, a cache without a package name, or when the API fails on first
        // launch.
        if (adModel == null || adModel.packageName.isNullOrEmpty()) {
            initWithDefaultConfig()
        } else {
            initializeAdModel(adModel)
        }
    }

    /*
     * This method initialize ad with local config
     * */
    private fun initWithDefaultConfig() {
        Log.d("initWithDefaultConfig() called")
        val gson = Gson()
        defaultAdConfig.let {
            val config = gson.toJson(it, DefaultAdConfig::class.java).formatJson(4)
            Log.e("Initializing with default config: $config")
        }

        // Arguments are positional, so their order has to match the AdModel.AllAds constructor.
        // The two trailing nulls leave the fields that DefaultAdConfig has no value for unset.
        val allAds = AdModel.AllAds(
            defaultAdConfig.bannerAd,
            defaultAdConfig.interstitialAd,
            defaultAdConfig.levelCompletedAd,
            defaultAdConfig.additionalInterstitialAd,
            defaultAdConfig.boxAd,
            defaultAdConfig.rewardedAd,
            defaultAdConfig.rewardedInterstitialAd,
            defaultAdConfig.appOpenAd,
            null,
            null
        )

        // No in-house apps exist offline, so the banner, box and interstitial helpers get an empty
        // list.
        setupHelpers(allAds, emptyList())
    }

    /*
     * After all initialization setup all helper of ads to work
     * @param AllAds It contains all ad placement information
     * @param inHouseApps All Inhouse app data
     * */
    private fun setupHelpers(allAds: AdModel.AllAds, inHouseApps: List<AdModel.AppDetail>) {
        Log.e("setupHelpers() called")
        if (activity.isFinishing || activity.isDestroyed) return
        // Helpers are built only when consent allows ads. A false result ends setup here with no
        // listener call, until a reconnect retries consent.
        gatherUserConsent(activity) { isConsentGiven ->
            Log.e("gatherUserConsent() finished with isConsentGiven: $isConsentGiven")
            if (isConsentGiven) {
                initializeAds {
                    Log.e("initializeAds() finished")
                    // The SDK start finishes on a background thread, possibly after the screen has
                    // closed, so the activity is checked again.
                    if (activity.isFinishing || activity.isDestroyed) return@initializeAds

                    allAds.bannerAd?.let { bannerAd ->
                        val isCollapsible = defaultAdConfig.isCollapsible
                        // Any value other than Gravity.BOTTOM maps to "top"; Gravity.CENTER, for
                        // example, would also give "top".
                        val position = if (bannerAd.bannerAdPosition == Gravity.BOTTOM) "bottom" else "top"

                        bannerAdHelper = BannerAdHelper(
                            activity,
                            bannerAd,
                            inHouseApps,
                            allAds.requestThresholdRange,
                            isCollapsible,
                            position
                        ) {
                            adListener.onBannerAdLoaded(it, bannerAd.bannerAdPosition)
                        }
                    }

                    allAds.boxAd?.let { boxAd ->
                        boxAdHelper = BoxAdHelper(
                            activity,
                            boxAd,
                            inHouseApps,
                            allAds.requestThresholdRange,
                        )
                    }

                    // The main interstitial uses its own threshold. The level-complete and
                    // additional helpers below reuse that same threshold, and get null when no
                    // main interstitial is configured.
                    allAds.interstitialAd?.let { interstitialAd ->
                        interstitialAdHelper?.setAdData(
                            interstitialAd,
                            inHouseApps,
                            interstitialAd.interstitialThreshold,
                            allAds.requestThresholdRange
                        )
                    }

                    allAds.levelCompleteAd?.let { levelCompleteAd ->
                        levelCompleteAdHelper?.setAdData(
                            levelCompleteAd,
                            inHouseApps,
                            allAds.interstitialAd?.interstitialThreshold,
                            allAds.requestThresholdRange
                        )
                    }

                    allAds.additionalInterstitialAd?.let { additionalInterstitialAd ->
                        additionalInterstitialAdHelper?.setAdData(
                            additionalInterstitialAd,
                            inHouseApps,
                            allAds.interstitialAd?.interstitialThreshold,
                            allAds.requestThresholdRange
                        )
                    }

                    // The let block yields Unit whenever appOpenAd exists, so the trailing elvis
                    // runs only when appOpenAd is null. onInitializationComplete therefore fires
                    // once per run: after the app-open helper's callback, or at once, before the
                    // rewarded and icon helpers below are built, when there are no app-open ads.
                    allAds.appOpenAd?.let {
                        if (it.ads?.isNotEmpty() == true) {
                            appOpenAdHelper = AppOpenAdHelper(
                                activity,
                                it,
                                allAds.requestThresholdRange
                            ) {
                                adListener.onInitializationComplete()
                            }
                        } else {
                            adListener.onInitializationComplete()
                        }
                    } ?: adListener.onInitializationComplete()

                    allAds.rewardAd?.let {
                        rewardedAdHelper = RewardedAdHelper(
                            activity,
                            it,
                            allAds.requestThresholdRange
                        )
                    }

                    allAds.rewardInterstitial?.let {
                        rewardedInterstitialAdHelper = RewardedInterstitialAdHelper(
                            activity,
                            it,
                            allAds.requestThresholdRange
                        )
                    }

                    // Diagnostics only; they report whether the icon placement exists and how many
                    // ad entries it holds.
                    val hasSplash = allAds.splashBannerAd != null
                    val adCount = allAds.splashBannerAd?.ads?.size ?: 0
                    Log.e("IconAd", "setupHelpers: splashBannerAd present? $hasSplash, ads count = $adCount")
                    allAds.splashBannerAd?.let { splashAd ->
                        Log.e(
                            "IconAd",
                            "setupHelpers: Constructing IconAdHelper. Ads = ${splashAd.ads?.joinToString { "[type=${it?.adType}, unit=${it?.adUnitId}]" }}"
                        )

                        // Read from the separate inHouseIconAd placement; a null value is passed
                        // through unchanged to IconAdHelper.
                        val iconRefreshFromApi = allAds.inHouseIconAd?.inHouseIconAdRefresh
                        Log.e(
                            "IconAd",
                            "setupHelpers: icon ad refresh from API inHouseIconAd.inHouseIconAdRefresh = ${iconRefreshFromApi ?: "(missing → fallback to default)"}"
                        )

                        iconAdHelper = IconAdHelper(
                            activity,
                            splashAd,
                            allAds.requestThresholdRange,
                            iconRefreshFromApi
                        ) {
                            Log.e("IconAd", "AdManager → adListener.onIconAdLoaded view=${it?.javaClass?.simpleName ?: "NULL"}")
                            // The view may be null; it is forwarded to the host as it is.
                            adListener.onIconAdLoaded(it)
                        }
                    } ?: Log.e("IconAd", "setupHelpers: splashBannerAd is NULL in API response — icon ad will NOT load. Check backend JSON has 'splashBannerAd' key with non-empty 'ads' array.")
                }
            }
        }
    }

    /*
     * Gather User Consent for Google Ads
     * @param activity Current activity
     * @param listener When user consent has been given or not
     * */
    private fun gatherUserConsent(activity: FragmentActivity, listener: (Boolean) -> Unit) {
        Log.e("gatherUserConsent() called")
        // Created once, on the first call. The reconnect listener captures that first call's
        // activity and listener, so each reconnect retries the original request.
        if (networkManager == null) {
            networkManager = NetworkManager(activity, isInternetRequired)
            networkManager?.listenNetworkChange(object : NetworkManager.NetworkChangeListener {
                override fun onNetworkChanged(isConnected: Boolean) {
                    if (isConnected) {
                        gatherUserConsent(activity, listener)
                    }
                }
            })
        }

        // After a request has started, repeat calls and reconnect retries end here, so the
        // listener of a later call is never invoked.
        if (isConsentRequested) return

        // Consent is requested when the network is up or not required. Otherwise the listener gets
        // false and isConsentRequested stays false, so the next reconnect can try again.
        if (((networkManager?.isInternetAvailable() == true) || !isInternetRequired)) {
            isConsentRequested = true
            // The listener gets canRequestAds() once the consent flow finishes, whatever the user
            // chose.
            GoogleMobileAdsConsentManager.getInstance(activity, deviceHashIds)
                .run { gatherConsent(activity) { listener.invoke(canRequestAds()) } }
        } else {
            listener.invoke(false)
        }
    }

    /*
     * Initialize Google Ad Mob
     * @param listener When Mobile ads initialized.
     * */
    private fun initializeAds(listener: () -> Unit) {
        Log.e("initializeAds() called")
        // One-shot guard. A second call, even one whose first attempt stopped at the finishing
        // check below, returns without calling the listener.
        if (isMobileAdsInitialized) return
        isMobileAdsInitialized = true
        // Initialize the Google Mobile Ads SDK on a background thread.
        if (activity.isFinishing || activity.isDestroyed) return
        Thread {
            // Test device ids are set before initialize so they apply to the first ad requests.
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder().setTestDeviceIds(deviceHashIds).build()
            )
            MobileAds.initialize(activity.applicationContext) {
                Log.e("onCreate() initialize status: $it")
                listener.invoke()
            }
        }.start()
    }

    /*
     * This will show the box ad dialog
     * @param callback Receives the dialog result, true when no box ad is set up
     * */
    fun showBoxDialog(callback: (Boolean) -> Unit) {
        // Runs on the UI thread. True goes back at once when no box placement was configured;
        // otherwise the helper's result is passed through after the banner and icon are restored.
        activity.getSafe()?.runOnUiThread {
            // Check if the helper is initialized
            if (boxAdHelper == null) {
                // If not initialized, immediately invoke the callback with true
                callback(true)
                return@runOnUiThread
            }

            manageAppOpen(false)
            hideBanner()
            pauseIconAdForFullscreen()
            // Show the dialog only if the helper is available
            boxAdHelper?.showBoxDialog {
                manageAppOpen(true)
                showBanner()
                resumeIconAdAfterFullscreen()
                callback.invoke(it)
            }
        }
    }
    /**
     * Hide Banner Ads
     * */
    fun hideBanner() = bannerAdHelper?.hideBanner()
    /**
     * Show Banner Ads
     * */
    fun showBanner() = bannerAdHelper?.showBanner()
    /**
     * Show Icon Ads Manually
     * */
    fun showIconAd() = iconAdHelper?.showIcon()

    /**
     * Hide Icon Ads
     * */
    fun hideIconAd() = iconAdHelper?.hideIcon()
    /**
     * Pause Icon Ads temporarily when fullscreen ad appear
     * */
    private fun pauseIconAdForFullscreen() = iconAdHelper?.pauseForFullscreen()
    /**
     * Show Icon Ads back when fullscreen ad close
     * */
    private fun resumeIconAdAfterFullscreen() = iconAdHelper?.resumeForFullscreen()
    /*
     * Show Normal Interstitial Ads
     * @param callback When Interstitial Ads disappears.
     * */
    fun showInterstitialAds(callback: () -> Unit) {
        activity.getSafe()?.runOnUiThread {
            val helper = interstitialAdHelper
            if (helper == null) {
                callback.invoke()
                return@runOnUiThread
            }

            manageAppOpen(false)

            // When no interstitial is loaded, a reload is started and the level-complete ad is
            // tried instead. The caller's callback then comes from that path, which does its own
            // icon pausing.
            if (helper.hasAd()) {
                pauseIconAdForFullscreen()

                helper.showInterstitialAd {
                    manageAppOpen(true)
                    resumeIconAdAfterFullscreen()
                    callback.invoke()
                }
            } else {
                helper.resetAndLoadAd()
                showLevelCompleteAds(callback)
            }
        }
    }
    /*
     * Show Level complete Interstitial Ads
     * @param callback When Interstitial Ads disappears.
     * */
    fun showLevelCompleteAds(callback: () -> Unit) {
        // The icon is paused with no loaded-ad check, so the helper's close callback is what
        // restores the icon and calls the caller.
        activity.getSafe()?.runOnUiThread {
            val helper = levelCompleteAdHelper
            if (helper == null) {
                callback.invoke()
                return@runOnUiThread
            }

            manageAppOpen(false)

            pauseIconAdForFullscreen()

            helper.showInterstitialAd {
                manageAppOpen(true)
                resumeIconAdAfterFullscreen()
                callback.invoke()
            }
        }
    }
    /*
     * Show Additional Interstitial Ads
     * @param callback When Interstitial Ads disappears.
     * */
    fun showAdditionalInterstitialAd(callback: () -> Unit) {
        activity.getSafe()?.runOnUiThread {
            val helper = additionalInterstitialAdHelper
            if (helper == null) {
                callback.invoke()
                return@runOnUiThread
            }

            manageAppOpen(false)
            pauseIconAdForFullscreen()

            helper.showInterstitialAd {
                manageAppOpen(true)
                resumeIconAdAfterFullscreen()
                callback.invoke()
            }
        }
    }
    /*
     * Show Rewarded Ads
     * @param rewardIdentifier It can be anything like unlock-level-two or unlock-item etc.
     * @param callback When Rewarded Ads disappears.
     * */
    fun showRewardedAds(rewardIdentifier: String, callback: (String, Boolean) -> Unit) {
        // Without a rewarded helper, the caller gets its own identifier back with false, meaning
        // no reward.
        activity.getSafe()?.runOnUiThread {
            val helper = rewardedAdHelper
            if (helper == null) {
                callback.invoke(rewardIdentifier, false)
                return@runOnUiThread
            }

            manageAppOpen(false)
            hideBanner()
            pauseIconAdForFullscreen()

            // The banner and icon are restored before the caller's callback, so the caller sees
            // the normal layout when it acts on the reward.
            helper.showRewardedAd(rewardIdentifier) { identifier, isRewarded ->
                manageAppOpen(true)
                showBanner()
                resumeIconAdAfterFullscreen()
                callback.invoke(identifier, isRewarded)
            }
        }
    }
    /*
     * Show Rewarded Interstitial Ads
     * @param rewardIdentifier It can be anything like unlock-level-two or unlock-item etc.
     * @param callback When Rewarded Ads disappears.
     * */
    fun showRewardedInterstitialAds(rewardIdentifier: String, callback: (String, Boolean) -> Unit) {
        activity.getSafe()?.runOnUiThread {
            val helper = rewardedInterstitialAdHelper
            if (helper == null) {
                callback.invoke(rewardIdentifier, false)
                return@runOnUiThread
            }

            manageAppOpen(false)
            hideBanner()
            pauseIconAdForFullscreen()

            // Works like showRewardedAds, but uses the rewarded-interstitial helper's result.
            helper.showRewardedInterstitialAd(rewardIdentifier) { identifier, isRewarded ->
                manageAppOpen(true)
                showBanner()
                resumeIconAdAfterFullscreen()
                callback.invoke(identifier, isRewarded)
            }
        }
    }

    /**
     * Show more apps page
     * */
    fun showMoreApps() {
        Log.d("showMoreApps() called")
        // No caller callback; the banner and icon come back only when the helper reports that the
        // page has closed.
        activity.getSafe()?.runOnUiThread {
            manageAppOpen(false)
            hideBanner()
            pauseIconAdForFullscreen()
            moreAppsAdHelper?.showMoreApps {
                manageAppOpen(true)
                showBanner()
                resumeIconAdAfterFullscreen()
            }
        }
    }
    /**
     * Hook for controlling app open ad display; currently does nothing
     * @param canShow can show app open ad
     * */
    private fun manageAppOpen(canShow: Boolean) {
    }
    /**
     * launch app review
     * */
    fun launchInAppReview() {
        Log.d("launchInAppReview() called")
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread {
            // A new review helper is made for each call; the result is only logged.
            val inAppReviewHelper = InAppReviewHelper(activity)
            inAppReviewHelper.launch(activity) {
                Log.d("launchInAppReview() called with: result: $it")
            }
        }
    }

    /*
     * This will show app update dialog box
     * */
    @SuppressLint("InflateParams")
    private fun showUpdateDialog() {
        // The dialog is not cancelable, and its only listener opens the store page. Because
        // initializeAdModel returned before setup, no ads are built for this session.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.runOnUiThread {
            val dialogView =
                LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)

            dialogView.findViewById<AppCompatImageView>(R.id.btnUpdate).setOnClickListener {
                if (activity.isFinishing || activity.isDestroyed) return@setOnClickListener
                val packageName = activity.packageName
                Utils.openAppInPlayStore(activity, packageName, "", "")
            }

            AlertDialog.Builder(
                activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert
            ).setView(dialogView).setCancelable(false).show()?.apply {
                // The transparent window background lets the inflated layout's own shape show
                // instead of the default dialog frame.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }
    /**
     * handle remove ad click
     * if the button click then remove the ads from the app
     * @param isAdPurchased if user click on remove ad button
     * */
    fun handleAdPurchase(isAdPurchased: Boolean) {
        Log.d("handleAdPurchase() called with: isAdPurchased = $isAdPurchased")
        // The flag is saved under "isAdPurchased" before the helpers are told. Only the app-open,
        // banner, box, three interstitial and icon helpers are notified here.
        pref?.edit {
            putBoolean("isAdPurchased", isAdPurchased)
        }
        appOpenAdHelper?.handleAdPurchasedCallback(isAdPurchased)
        bannerAdHelper?.handleAdPurchasedCallback(isAdPurchased)
        boxAdHelper?.handleAdPurchasedCallback(isAdPurchased)
        interstitialAdHelper?.handleAdPurchasedCallback(isAdPurchased)
        levelCompleteAdHelper?.handleAdPurchasedCallback(isAdPurchased)
        additionalInterstitialAdHelper?.handleAdPurchasedCallback(isAdPurchased)
        iconAdHelper?.handleAdPurchasedCallback(isAdPurchased)
    }
    /**
     * Destroy all ad helpers and stop listening to network changes
     * */
    fun destroy() {
        Log.d("destroy() called")
        // The helper fields are not cleared, and the process lifecycle observer stays registered
        // until an onStop with the activity destroyed removes it.
        bannerAdHelper?.onDestroy()
        boxAdHelper?.onDestroy()
        interstitialAdHelper?.onDestroy()
        levelCompleteAdHelper?.onDestroy()
        additionalInterstitialAdHelper?.onDestroy()
        appOpenAdHelper?.onDestroy()
        rewardedAdHelper?.onDestroy()
        rewardedInterstitialAdHelper?.onDestroy()
        iconAdHelper?.onDestroy()

        // Stops network callbacks, so no more reconnect-driven consent retries happen.
        networkManager?.disconnect()
    }
}
