/*
 * Exercises MainActivity's start-up end to end under Robolectric, against the stub ad server: the
 * shared one, a per-test one whose JSON is the example data edited by served(), or a closed port.
 * Each test launches through TestHost and pumps the main looper until the activity's output text,
 * the cached answer in SharedPreferences, a dialog, or log lines under the FirebaseAnalytics,
 * DalrotixLib and AppOpenAdHelper tags show the result. The fields controller and servers carry
 * state from launch() and serve() to tearDown, which closes the activity and stops each extra
 * server after every test.
 */
package com.dalrotix.lib

import adserver.AdServer
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalrotix.lib.utils.NetworkChangeReceiver
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meldelix.babysitterdaycare.MainActivity
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Start-up of `AdManager.init()` as MainActivity runs it. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {

    /**
     * The cast throws unless the test application is BaseApplication, so every getter on app
     * depends on the manifest's application class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BaseApplication
    /**
     * This is the preferences file named after the package; its previousApiResponse key holds the
     * cached server answer that the tests read and seed.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Each server made by serve() is collected here so tearDown stops it.
     */
    private val servers = mutableListOf<AdServer>()
    /**
     * Set by launch(); tests that destroy the activity themselves reset it to null so tearDown
     * does not destroy it twice.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // The safe calls skip teardown when no MainActivity was launched.
        controller?.pause()?.stop()?.destroy()
        servers.forEach { it.stop() }
    }

    /**
     * The controller is stored before get(), so tearDown can close the activity even if the test
     * fails later.
     */
    private fun launch(baseUrl: String = TestHost.server.baseUrl()): MainActivity =
        TestHost.launch(baseUrl).also { controller = it }.get()

    private fun MainActivity.shows(line: String) = output.text.contains(line)

    /** The example's server JSON, changed by [edit]. */
    private fun served(edit: JsonObject.() -> Unit = {}): JsonObject =
        JsonParser.parseString(File(DATA).readText()).asJsonObject.apply(edit)

    /** Base URL of an own ad server answering [json] for the app's package. */
    private fun serve(json: Any): String = TestHost.serve(json.toString()).also { servers += it }.baseUrl()

    private fun closedPort(): String =
        ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/api/accounts/3/apps/" }

    /** Runs the main looper one due task at a time, so [condition] is seen the moment it holds. */
    private fun stepUntil(what: String, condition: () -> Boolean) {
        // A 15 second deadline; the assertion below fails the test once it passes.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // When nothing is due, the sleep lets background threads post their answers; otherwise
            // a single task runs, unlike TestHost.waitUntil, which drains the whole queue. Later
            // assertions therefore see the state before any further queued task ran.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    /**
     * Both the app_open format and the APP_OPEN unit id must appear in one event, so other formats
     * and other units are not counted.
     */
    private fun appOpenShows() = TestHost.analyticsEvents().count { "ad_format=app_open" in it && APP_OPEN in it }

    @Test
    fun startUpCachesServerAnswerAndHandsOverColours() {
        val activity = launch()
        TestHost.waitUntil("banner") { activity.shows("banner loaded") }
        assertTrue(activity.shows("initialization complete"))

        val server = served()
        // The cached answer must be valid JSON, because it is parsed straight from the preference.
        val cached = JsonParser.parseString(prefs.getString("previousApiResponse", null)).asJsonObject
        assertEquals(server["packageName"], cached["packageName"])
        assertEquals(server["primaryColor"].asInt, app.primaryColor)
        assertEquals(server["secondaryColor"].asInt, app.secondaryColor)
        // appVersion 35 equals the installed version code: no update prompt
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The ads SDK is initialized only after consent information has been gathered
        val logs = ShadowLog.getLogsForTag("DalrotixLib").map { it.msg }
        // indexOfFirst gives -1 when no ConsentStatus line exists, and indexOf gives -1 when
        // initializeAds() is missing, which empties the range. Both cases fail. For example,
        // consent at index 3 and the call at index 7 give 3 in 0..6, which passes.
        assertTrue(logs.indexOfFirst { it.startsWith("ConsentStatus:") } in 0 until logs.indexOf("initializeAds() called"))
    }

    @Test
    fun pushNotificationPermissionIsAskedThenStartUpGoesOn() {
        // MainActivity is not used here, so the base URL is set directly rather than through
        // TestHost.launch.
        System.setProperty("base_url", TestHost.server.baseUrl())
        // The host is only created, so the permission request can be checked and answered before
        // it starts and resumes.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).create()
        var initialized = false
        val config = DefaultAdConfig.builder().enablePushNotification(true).build()
        val manager = AdManager(host.get(), mutableListOf(), config, object : AdManager.AdListener {
            override fun onBannerAdLoaded(view: View?, bannerAdPosition: Int) {}
            override fun onIconAdLoaded(view: View?) {}
            override fun onInitializationComplete() { initialized = true }
        })
        manager.init()

        val request = shadowOf(host.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // The permission is granted on the application first, so later permission checks agree
        // with the result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        host.start().resume()
        TestHost.waitUntil("initialization") { initialized }
        // controller is never set in this test, so the manager and the host are torn down here and
        // not in tearDown.
        manager.destroy()
        host.pause().stop().destroy()
    }

    @Test
    fun blankAnswerFallsBackToCachedAnswer() {
        // commit() writes synchronously, so the cache exists before launch reads it; the server's
        // empty {} answer then leaves colours 123 and 456 to come from it.
        prefs.edit().putString("previousApiResponse",
            """{"packageName":"${app.packageName}","primaryColor":123,"secondaryColor":456,"allAds":{}}""").commit()
        val activity = launch(serve("{}"))
        TestHost.waitUntil("initialization") { activity.shows("initialization complete") }
        assertEquals(123, app.primaryColor)
        assertEquals(456, app.secondaryColor)
    }

    @Test
    fun unreachableServerWithoutCacheFallsBackToDefaultConfig() {
        val activity = launch(closedPort())
        TestHost.waitUntil("banner") { activity.shows("banner loaded") }
        assertTrue(activity.shows("initialization complete"))
        assertNull(app.primaryColor)
        // The trailing comma matches banner only as the whole format value, and the unit id is the
        // default config's banner unit.
        assertTrue(TestHost.analyticsEvents().any {
            "ad_format=banner," in it && "ad_unit_id=ca-app-pub-3940256099942544/6300978111" in it
        })
    }

    @Test
    fun newerServerVersionPromptsUpdateThatOpensStore() {
        // An appVersion of 36 against the installed version code of 35 makes the server newer,
        // which triggers the prompt.
        val activity = launch(serve(served { addProperty("appVersion", 36) }))
        TestHost.waitUntil("update prompt") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        // Without an app that handles the store's https view intent, no activity would be started
        // on the click.
        installStoreApp()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnUpdate).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(app.packageName, opened.data?.getQueryParameter("id"))
    }

    @Test
    fun offlineDialogHoldsStartUpUntilNetworkReturns() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null active network means the device reports no connection at launch.
        connectivity.setActiveNetworkInfo(null)
        // No server answer: the example's default config, which requires internet
        val activity = launch(closedPort())
        TestHost.waitUntil("no-internet dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        // Draining the queue shows that start-up is held, not merely still pending.
        looper.idle()
        assertFalse(activity.shows("initialization complete"))

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The broadcast is what tells registered receivers the network is back; changing the
        // network info alone is not announced.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestHost.waitUntil("initialization") { activity.shows("initialization complete") }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun appOpenAdSkipsFirstLaunchThenShowsBeforeInitAndOnReturn() {
        val url = serve(served {
            // Only the first app-open ad's unit is renamed, so appOpenShows() counts just this ad.
            getAsJsonObject("allAds").getAsJsonObject("appOpenAd").getAsJsonArray("ads")[0]
                .asJsonObject.addProperty("adUnitId", APP_OPEN)
        })
        val first = launch(url)
        TestHost.waitUntil("banner") { first.shows("banner loaded") }
        looper.idle()
        assertTrue(first.shows("initialization complete"))
        assertEquals(0, appOpenShows())
        // The preferences survive this destroy, so the next launch is not the first.
        controller?.pause()?.stop()?.destroy()

        val later = launch(url)
        stepUntil("initialization") { later.shows("initialization complete") }
        // Exactly one show is counted before the initialization line appears, which is why
        // stepUntil stops at that moment.
        assertEquals(1, appOpenShows())

        looper.idle()
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_STOP followed by ON_START on the process lifecycle acts as leaving the app and
        // returning to it; the second of 2 shows is counted after this move.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(2, appOpenShows())
    }

    /** Two quick returns to the foreground after a failed list: the second finds the first one's load running. */
    @Test
    fun appOpenResumeDuringALoadStartsNoSecondLoad() {
        launch(serve(served {
            getAsJsonObject("allAds").getAsJsonObject("appOpenAd").getAsJsonArray("ads")[0]
                .asJsonObject.addProperty("adUnitId", "bad-id")
        }))
        // Each failed load logs one onAdFailedToLoad line under AppOpenAdHelper.
        fun failures() = ShadowLog.getLogsForTag("AppOpenAdHelper").count { "onAdFailedToLoad" in it.msg }
        TestHost.waitUntil("first load failed") { failures() == 1 }
        // the threshold timer's retry finds the list used up
        looper.idleFor(Duration.ofSeconds(11))
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        repeat(2) {
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        looper.idleFor(Duration.ofSeconds(1))
        // The total is 1 + 1: the first failure plus one load from the two resumes. A second load
        // would make it 3.
        assertEquals(2, failures())
    }

    @Test
    fun destroyingMainActivityUnregistersNetworkReceiverAndDestroysHelpers() {
        val activity = launch()
        TestHost.waitUntil("banner") { activity.shows("banner loaded") }
        looper.idle()
        // While MainActivity lives, exactly one NetworkChangeReceiver is registered.
        fun receivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is NetworkChangeReceiver }
        assertEquals(1, receivers())

        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        fun toBackground() = listOf(Lifecycle.Event.ON_START, Lifecycle.Event.ON_STOP).forEach(process::handleLifecycleEvent)
        toBackground()
        // The count is taken after one full cycle, so the drop compared below comes only from
        // destroy.
        val observers = process.observerCount

        // MainActivity.onDestroy calls AdManager.destroy(), as a game does
        controller!!.pause().stop().destroy()
        // Clearing it keeps tearDown from destroying the activity again.
        controller = null
        assertEquals(0, receivers())
        // its process observer goes with the next move to the background
        toBackground()
        assertEquals(observers - 1, process.observerCount)
        assertTrue(ShadowLog.getLogsForTag("DalrotixLib").any { it.msg == "onDestroy() called for Interstitial" })
    }

    @Test
    fun baseApplicationSetsUpFirebaseAndCrashlytics() {
        assertTrue(RuntimeEnvironment.getApplication() is BaseApplication)
        assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isNotEmpty())
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg == "collection enabled=true" })
    }

    private companion object {
        /**
         * The path is relative to the test's working directory, and it is the same file the shared
         * server serves for this package.
         */
        const val DATA = "stubs/adserver/data/com.meldelix.babysitterdaycare.json"
        const val APP_OPEN = "ca-app-pub-15/15"
    }
}
