/*
 * Drives MainActivity's adManager through each placement and checks what ends up in its view
 * containers, in callbacks, in the activity's output text and in the analytics "ad_paid_event"
 * count. Most tests start through TestHost.launchInitialized against the shared server. The rule
 * tests start against walkServer, whose lists open with "bad-id" AdMob entries, so the walk to
 * later entries and the timers between them can be seen. Time moves only through idle() and
 * clock(), which run the paused main looper. Callbacks append to results, and the tests check its
 * order.
 */
package com.dalrotix.lib

import adserver.AdServer
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList
import com.dalrotix.lib.ui.activities.NativeAdPortraitActivity
import com.dalrotix.lib.ui.activities.PortraitActivityForGameBanner
import com.dalrotix.lib.ui.activities.PortraitActivityForPortraitGame
import com.dalrotix.lib.ui.dialogs.FullScreenDialog
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.meldelix.babysitterdaycare.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The placements as MainActivity's AdManager runs them, against the ad server
 * replacement; rule tests run against [walkServer], whose lists start with failing AdMob ids.
 */
@RunWith(RobolectricTestRunner::class)
class PlacementsTest {

    /**
     * JUnit builds a new test instance for each test, so results starts empty in each.
     */
    private val results = mutableListOf<String>()

    @Test
    fun bannerIsHandedOverWithItsPositionAndHidesAndShows() {
        val activity = TestHost.launchInitialized().get()
        TestHost.waitUntil("banner") { activity.output.text.contains("banner loaded: AdView") }
        val banner = activity.banner()!!
        assertTrue(banner is AdView)
        // The banner is added to its container with bottom gravity.
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        activity.adManager.hideBanner()
        assertEquals(View.GONE, banner.visibility)
        activity.adManager.showBanner()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun boxDialogShowsTheBoxAdAndReportsTheButton() {
        val activity = TestHost.launchInitialized().get()
        idle()
        activity.adManager.showBoxDialog { results += "box $it" }
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<ViewGroup>(R.id.adLayout).getChildAt(0) is AdView)
        // The banner is hidden while the box dialog is up and shown again once the dialog closes.
        assertEquals(View.GONE, activity.banner()!!.visibility)
        dialog.findViewById<View>(R.id.btnPositive).performClick()
        idle()
        assertEquals(listOf("box true"), results)
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, activity.banner()!!.visibility)

        activity.adManager.showBoxDialog { results += "box $it" }
        dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<ViewGroup>(R.id.adLayout).getChildAt(0) is AdView)
        // The negative button reports false at once; no idle is needed before the check.
        dialog.findViewById<View>(R.id.btnNegative).performClick()
        assertEquals(listOf("box true", "box false"), results)
    }

    /** The interstitial placements and the frequency cap, which each placement keeps for itself. */
    @Test
    fun interstitialPlacementsShowThenCallBackAndAreCappedEach() {
        val manager = TestHost.launchInitialized().get().adManager
        idle()
        manager.showInterstitialAds { results += "interstitial" }
        // Nothing is reported until the looper runs: the callback comes after the ad has shown.
        assertEquals(emptyList<String>(), results)
        idle()
        manager.showLevelCompleteAds { results += "level" }
        idle()
        manager.showAdditionalInterstitialAd { results += "additional" }
        idle()
        // A second interstitial so soon is held back by the cap but still calls back, which is why
        // it appears in results and not in the paid counts.
        manager.showInterstitialAds { results += "interstitial" }
        idle()
        assertEquals(listOf("interstitial", "level", "additional", "interstitial"), results)
        // One paid event per placement, although "interstitial" was asked for twice.
        assertEquals(1, paid("interstitial_Interstitial"))
        assertEquals(1, paid("interstitial_LevelCompleted"))
        assertEquals(1, paid("interstitial_AdditionalInterstitial"))
    }

    @Test
    fun rewardedAdsShowALoadingDialogThenReward() {
        val manager = TestHost.launchInitialized().get().adManager
        idle()
        manager.showRewardedAds("coins") { id, ok -> results += "$id $ok" }
        val loading = ShadowDialog.getLatestDialog()
        // The loading dialog shows at once and closes when the rewarded ad is ready.
        assertTrue(loading is FullScreenDialog && loading.isShowing)
        idle()
        assertFalse(loading.isShowing)
        manager.showRewardedInterstitialAds("hint") { id, ok -> results += "$id $ok" }
        val loading2 = ShadowDialog.getLatestDialog()
        assertTrue(loading2 !== loading && loading2 is FullScreenDialog && loading2.isShowing)
        // asked again while loading: the same dialog and load, one result
        manager.showRewardedInterstitialAds("hint") { id, ok -> results += "$id $ok" }
        // A second request while loading reuses the dialog and load, so only one "hint true" is
        // reported.
        assertTrue(ShadowDialog.getLatestDialog() === loading2)
        idle()
        assertFalse(loading2.isShowing)
        assertEquals(listOf("coins true", "hint true"), results)
        assertEquals(1, paid("rewarded"))
        assertEquals(1, paid("rewarded_interstitial"))
    }

    @Test
    fun iconAdIsHandedOverHidesDuringFullScreenAdsAndRefreshes() {
        val activity = TestHost.launchInitialized().get()
        idle()
        activity.adManager.showIconAd()
        TestHost.waitUntil("icon") { activity.output.text.contains("icon ad loaded: NativeAdView") }
        val icon = activity.icon()!!
        // The icon handed over is the NativeAdView with id nativeAdView.
        assertEquals(R.id.nativeAdView, icon.id)
        activity.adManager.showInterstitialAds { }
        // Hidden while the full-screen ad is up, and shown again once it has closed.
        assertEquals(View.GONE, icon.visibility)
        idle()
        assertEquals(View.VISIBLE, icon.visibility)
        activity.adManager.hideIconAd()
        assertEquals(View.GONE, icon.visibility)
        activity.adManager.showIconAd()
        assertEquals(View.VISIBLE, icon.visibility)
        // Within 20 s the icon has refreshed: a second load line and a new view in the container.
        clock(20)
        assertEquals(2, Regex("icon ad loaded: NativeAdView").findAll(activity.output.text).count())
        assertTrue(activity.icon() !== icon)
    }

    /** A refresh that answers, or fails, while the icon is hidden refreshes again once it is shown. */
    @Test
    fun iconRefreshAnsweredWhileHiddenResumesWhenShown() {
        // Runs against walkServer, so the loads go through its failing entries and threshold
        // timer.
        val activity = TestHost.launch(walkServer.baseUrl()).get()
        TestHost.waitUntil("initialization") { activity.output.text.contains("initialization complete") }
        // Counts successful icon loads from the output text.
        fun loaded() = Regex("icon ad loaded: NativeAdView").findAll(activity.output.text).count()
        /** Runs due tasks until the icon helper logs [line], then hides the icon with that load in flight. */
        fun hideOnceLogged(line: String) {
            val looper = shadowOf(Looper.getMainLooper())
            val end = SystemClock.uptimeMillis() + 120_000
            // One task at a time, so the hide happens right after the logged step, before its load
            // answers; 120 s of looper time bounds the wait.
            while (ShadowLog.getLogsForTag("IconAdHelper").none { it.msg.startsWith(line) }) {
                assertTrue("no $line", SystemClock.uptimeMillis() < end)
                looper.runOneTask()
            }
            // Clearing the log makes the next wait match only new lines.
            ShadowLog.clear()
            activity.adManager.hideIconAd()
            // The in-flight load answers or fails during these 60 s while the icon is hidden,
            // which is the case under test.
            clock(60)
            activity.adManager.showIconAd()
        }
        activity.adManager.showIconAd()
        clock(6)
        // First icon within 6 s of asking.
        assertEquals(1, loaded())
        // the refresh starts with the failing entry
        hideOnceLogged("refresh timer fired")
        // the threshold timer then loads the second entry
        hideOnceLogged("threshold timer fired")
        clock(25)
        // A second load 25 s after the last show shows that the refresh resumed; without that the
        // count stays 1.
        assertEquals(2, loaded())
    }

    @Test
    fun purchaseRemovesAdsAndStopsLoads() {
        val controller = TestHost.launchInitialized()
        val activity = controller.get()
        TestHost.waitUntil("banner") { activity.output.text.contains("banner loaded: AdView") }
        activity.adManager.showIconAd()
        idle()
        // Paid events so far, so the later checks measure only what comes after the purchase.
        val paidBefore = paid()

        // Purchase hands over null for both banner and icon and empties the banner container.
        activity.adManager.handleAdPurchase(true)
        idle()
        assertTrue(activity.output.text.contains("banner loaded: null"))
        assertTrue(activity.output.text.contains("icon ad loaded: null"))
        assertNull(activity.banner())
        activity.adManager.showInterstitialAds { results += "interstitial" }
        activity.adManager.showIconAd()
        clock(120)
        // Interstitials still call back at once, but nothing is shown or paid, even after 120 s.
        assertEquals(listOf("interstitial"), results)
        assertEquals(paidBefore, paid())

        // A fresh launch reads the persisted "isAdPurchased" flag and loads no banner at all.
        controller.pause().stop().destroy()
        val again = TestHost.launchInitialized().get()
        idle()
        assertTrue(again.getSharedPreferences(again.packageName, Context.MODE_PRIVATE).getBoolean("isAdPurchased", false))
        assertFalse(again.output.text.contains("banner loaded"))
        assertEquals(paidBefore, paid())
    }

    /**
     * A failed AdMob banner waits the threshold before the next AdMob entry; a failure before an
     * in-house entry moves on at once. The in-house banner refreshes, but not while hidden.
     */
    @Test
    fun bannerWalksDownTheListAndRefreshesInHouse() {
        // With requestThresholdRange first = last = 5, the threshold is 5 s.
        val activity = TestHost.launch(walkServer.baseUrl()).get()
        TestHost.waitUntil("initialization") { activity.output.text.contains("initialization complete") }
        idle()
        // Trace: the AdMob banner fails, the 5 s threshold runs, the native banner fails, and the
        // in-house banner loads at once; so nothing at 4 s and a banner by 6 s.
        clock(4)
        assertFalse(activity.output.text.contains("banner loaded"))
        clock(2)
        val banner = activity.banner()!!
        // bannerAdPosition 48 equals Gravity.TOP.
        assertEquals(Gravity.TOP, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        // The in-house banner is either the icon RecyclerView with an adapter or a single app view
        // titled with one of appDetails' names.
        if (banner is RecyclerView) assertTrue(banner.id == R.id.rvBannerIconAd && banner.adapter != null)
        else assertTrue(banner.findViewById<TextView>(R.id.tvAppTitle).text.toString() in APP_NAMES)

        activity.adManager.hideBanner()
        assertEquals(View.GONE, banner.visibility)
        clock(60)
        // Hidden for 60 s with inHouseBannerAdRefresh at 10: still one load, so no refresh while
        // hidden.
        assertEquals(1, loads(activity))
        activity.adManager.showBanner()
        assertEquals(View.VISIBLE, banner.visibility)
        clock(9)
        // No refresh within 9 s of showing again; a second load by 16 s.
        assertEquals(1, loads(activity))
        clock(7)
        assertEquals(2, loads(activity))
    }

    /**
     * No interstitial loaded: the level-complete ad shows instead (a native entry: the full-screen
     * native screen). A failed AdMob entry before an in-house one: an in-house screen starts with
     * the close timer. Each calls back when its screen returns.
     */
    @Test
    fun interstitialFallsBackAndStartsNativeAndInHouseScreens() {
        // The interstitial list holds only "bad-id", so the level-complete list's native entry
        // starts NativeAdPortraitActivity.
        val activity = TestHost.launch(walkServer.baseUrl()).get()
        TestHost.waitUntil("initialization") { activity.output.text.contains("initialization complete") }
        idle()
        activity.adManager.showInterstitialAds { results += "interstitial" }
        idle()
        val native = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(NativeAdPortraitActivity::class.java.name, native.component!!.className)
        // The callback waits for the started screen's result, not for its start.
        assertEquals(emptyList<String>(), results)
        shadowOf(activity).receiveResult(native, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf("interstitial"), results)

        // The failing AdMob entry is followed by an in-house one, so the screen starts after
        // idle() alone, with no threshold wait.
        activity.adManager.showAdditionalInterstitialAd { results += "additional" }
        idle()
        val inHouse = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(inHouse.component!!.className in listOf(PortraitActivityForPortraitGame::class.java,
            PortraitActivityForGameBanner::class.java, GridActivityForAllGameList::class.java).map { it.name })
        // 7 comes from interstitialCloseTimer and is passed to the in-house screen.
        assertEquals(7, inHouse.getIntExtra("KEY_CLOSE_BUTTON_TIMER", 0))
        assertEquals("inHouseAdditionalInterstitial", inHouse.getStringExtra("AD_TYPE"))
        assertTrue(
            (inHouse.getStringExtra("KEY_GAME_TO_SHOW") ?: inHouse.getStringExtra("KEY_GAMES_TO_SHOW")!!)
                .contains("Puzzle Garden")
        )
        shadowOf(activity).receiveResult(inHouse, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf("interstitial", "additional"), results)
    }

    /** Rewarded lists that only fail report false; with no box ad set up the box dialog reports true. */
    @Test
    fun failedRewardedAndMissingBoxStillCallBack() {
        // Rewarded lists that hold only failing ids report false; with no box ad set up, true
        // comes back at once and no dialog opens.
        val activity = TestHost.launch(walkServer.baseUrl()).get()
        TestHost.waitUntil("initialization") { activity.output.text.contains("initialization complete") }
        idle()
        // Dialogs already shown, so the count below measures only this test's dialogs.
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.adManager.showRewardedAds("coins") { id, ok -> results += "$id $ok" }
        idle()
        activity.adManager.showRewardedInterstitialAds("hint") { id, ok -> results += "$id $ok" }
        idle()
        // Both loading dialogs close after the failures.
        assertTrue(ShadowDialog.getShownDialogs().none(Dialog::isShowing))
        activity.adManager.showBoxDialog { results += "box $it" }
        assertEquals(listOf("coins false", "hint false", "box true"), results)
        // the two loading dialogs, no box dialog
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size)
    }

    /**
     * Runs every task due now without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the looper clock by whole seconds, running each task as it falls due.
     */
    private fun clock(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The trailing comma keeps "rewarded" from also counting "rewarded_interstitial"; null counts
     * every paid event.
     */
    private fun paid(format: String? = null) = TestHost.analyticsEvents()
        .count { it.startsWith("event ad_paid_event") && (format == null || it.contains("ad_format=$format,")) }

    /**
     * Also counts "banner loaded: null" lines.
     */
    private fun loads(activity: MainActivity) = Regex("banner loaded").findAll(activity.output.text).count()

    /** MainActivity's root holds the buttons, then the banner container, then the icon container. */
    private fun MainActivity.placed(index: Int): View? =
        ((findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index) as ViewGroup)
            .getChildAt(0)

    /**
     * Index 1 is the banner container; null when it is empty.
     */
    private fun MainActivity.banner() = placed(1)

    private fun MainActivity.icon() = placed(2)

    companion object {
        // The names in WALK_JSON's appDetails.
        private val APP_NAMES = listOf("Puzzle Garden", "Block Racer")

        // Every list opens with "bad-id", except the level-complete list, which is one native
        // entry; the banner list ends in-house with apps 1 and 2. The additional list ends with an
        // in-house entry for app 1 and a 7 s close timer. The threshold is fixed at 5 s, and
        // walkServer serves this lazily, once per run.
        private const val WALK_JSON = """{
  "packageName": "com.meldelix.babysitterdaycare", "appVersion": 35, "internetRequired": false,
  "allAds": {
    "bannerAd": { "ads": [ { "adType": "banner", "adUnitId": "bad-id" },
        { "adType": "nativeBanner", "adUnitId": "bad-id" }, { "adType": "inHouseBanner", "apps": [1, 2] } ],
      "bannerAdPosition": 48, "inHouseBannerAdRefresh": 10 },
    "interstitialAd": { "ads": [ { "adType": "interstitial", "adUnitId": "bad-id" } ], "interstitialThreshold": 30 },
    "levelCompleteAd": { "ads": [ { "adType": "nativeLevelCompleted", "adUnitId": "ca-app-pub-1/2" } ] },
    "additionalInterstitialAd": { "ads": [ { "adType": "additionalInterstitial", "adUnitId": "bad-id" },
        { "adType": "inHouseAdditionalInterstitial", "apps": [1] } ], "interstitialCloseTimer": 7 },
    "rewardAd": { "ads": [ { "adType": "reward", "adUnitId": "bad-id" } ] },
    "rewardInterstitial": { "ads": [ { "adType": "rewardInterstitial", "adUnitId": "bad-id" } ] },
    "splashBannerAd": { "ads": [ { "adType": "splashBanner", "adUnitId": "bad-id" },
        { "adType": "splashBanner", "adUnitId": "ca-app-pub-1/3" } ] },
    "requestThresholdRange": { "first": 5, "last": 5, "step": 1 }
  },
  "appDetails": [
    { "id": 1, "name": "Puzzle Garden", "packageName": "com.example.puzzle", "gameOrientation": "portrait" },
    { "id": 2, "name": "Block Racer", "packageName": "com.example.racer", "gameOrientation": "landscape" }
  ]
}"""

        /** Serves [WALK_JSON]: lists that start with failing AdMob ids, no box or app-open ad. */
        val walkServer: AdServer by lazy { TestHost.serve(WALK_JSON) }
    }
}
