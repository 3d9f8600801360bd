/*
 * Builds the in-house ad screens, the more-apps grid and the native ad screens under Robolectric,
 * each from an intent carrying the extras the helpers set. It checks their text, button tint,
 * image loading from TestHost's server, store links and the timed close button. The last test
 * serves a trimmed copy of the stub JSON, with one ad per placement, and records which screen
 * classes AdManager starts for portrait and landscape hosts. Store links resolve only after
 * installStoreApp registers a handler for https views.
 */
package com.dalrotix.lib

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList
import com.dalrotix.lib.ui.activities.LandscapeActivityForLandscapeGame
import com.dalrotix.lib.ui.activities.LandscapeActivityForPortraitGame
import com.dalrotix.lib.ui.activities.LandscapeActivityForPortraitGame2
import com.dalrotix.lib.ui.activities.NativeAdLandscapeActivity
import com.dalrotix.lib.ui.activities.NativeAdPortraitActivity
import com.dalrotix.lib.ui.activities.PortraitActivityForGameBanner
import com.dalrotix.lib.ui.activities.PortraitActivityForLandscapeGame
import com.dalrotix.lib.ui.activities.PortraitActivityForPortraitGame
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.meldelix.babysitterdaycare.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The more-apps grid and the in-house ad screens, with the screen choice by orientation. */
@RunWith(RobolectricTestRunner::class)
class InHouseScreensTest {

    /**
     * The server maps "/images/x" to the images folder inside its data folder.
     */
    private val images = "http://127.0.0.1:${TestHost.server.port()}/images/"
    /**
     * Positional fields: id 1, title, description, package, icon, two colors, promo images,
     * banners, orientation. The first color is checked against the install button tint.
     */
    private val app = AdModel.AppDetail(
        1, "Puzzle Garden", "Grow a garden.", "com.example.puzzle", images + "icon1.png", -11751600, -5317,
        listOf(images + "promo1_1.png", images + "promo1_2.png"), listOf(images + "banner1.png"), "portrait"
    )

    /**
     * The referrer is URL-encoded, with %3D for "=" and %26 for "&". For example, medium
     * "inHouseInterstitial" and layout "PAPGame" end the URL with
     * "%26utm_medium%3DinHouseInterstitial%26utm_content%3DPAPGame".
     */
    private fun storeUrl(pkg: String, medium: String, layout: String) =
        "https://play.google.com/store/apps/details?id=$pkg&referrer=utm_source%3Dcom.meldelix.babysitterdaycare" +
            "%26utm_medium%3D$medium%26utm_content%3D$layout"

    /**
     * Counts ImageViews in the tree that already hold a drawable. Images load asynchronously, so
     * this number rises over time.
     */
    private fun imagesLoaded(view: View): Int = when (view) {
        is ImageView -> if (view.drawable != null) 1 else 0
        is ViewGroup -> (0 until view.childCount).sumOf { imagesLoaded(view.getChildAt(it)) }
        else -> 0
    }

    @Test
    fun moreAppsShowsAllInHouseAppsAndGivesTheBannerBack() {
        installStoreApp()
        val main = TestHost.launchInitialized().get()
        TestHost.waitUntil("banner") { main.output.text.contains("banner loaded") }
        val root = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Relies on MainActivity's layout: the banner is the first child of the root's second
        // child.
        val banner = (root.getChildAt(1) as ViewGroup).getChildAt(0)

        // Opening more apps hides the banner and starts the grid for a result, which Robolectric
        // records instead of launching.
        main.adManager.showMoreApps()
        assertEquals(View.GONE, banner.visibility)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(GridActivityForAllGameList::class.java.name, started.intent.component!!.className)

        // The grid is built from the recorded intent so it receives the same extras.
        val grid = Robolectric.buildActivity(GridActivityForAllGameList::class.java, started.intent).setup().get()
        val games = grid.findViewById<RecyclerView>(R.id.rvGames)
        // The stub data holds four in-house apps, and the grid shows all of them in the order
        // checked below.
        TestHost.waitUntil("grid") { games.childCount == 4 }
        assertEquals(
            listOf("Puzzle Garden", "Block Racer", "Star Painter", "Ocean Sort"),
            (0 until 4).map { games.getChildAt(it).findViewById<TextView>(R.id.tvAppTitle).text.toString() }
        )
        games.getChildAt(1).performClick()
        val store = shadowOf(grid).nextStartedActivity.dataString!!
        // The prefix runs up to "utm_medium%3D", so it checks the package and source but not the
        // medium. The content must be GridAllGame.
        assertTrue(store, store.startsWith(storeUrl("com.example.racer", "", "").substringBefore("%26utm_content")))
        assertTrue(store, store.endsWith("%26utm_content%3DGridAllGame"))

        grid.findViewById<View>(R.id.timerButton).performClick()
        assertTrue(grid.isFinishing)
        // The result is passed back by hand. Only then does the banner show again.
        shadowOf(main).receiveResult(started.intent, shadowOf(grid).resultCode, null)
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun inHouseScreensShowTheAppAndCloseAfterTheTimer() {
        installStoreApp()
        val screens = mapOf(
            PortraitActivityForPortraitGame::class.java to "PAPGame",
            PortraitActivityForLandscapeGame::class.java to "PALGame",
            PortraitActivityForGameBanner::class.java to "PABanner",
            LandscapeActivityForLandscapeGame::class.java to "LALGame",
            LandscapeActivityForPortraitGame::class.java to "LAPGame",
            LandscapeActivityForPortraitGame2::class.java to "LAPGame2"
        )
        // One pass per screen class. The layout name is also the utm_content expected in the store
        // link.
        for ((cls, layout) in screens) {
            // The extras as InterstitialAdHelper puts them.
            val intent = Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("KEY_GAME_TO_SHOW", Gson().toJson(app, AdModel.AppDetail::class.java).formatJson(4))
                .putExtra("KEY_CLOSE_BUTTON_TIMER", 5)
                .putExtra("orientation", Configuration.ORIENTATION_PORTRAIT)
                .putExtra("AD_TYPE", "inHouseInterstitial")
            val screen: AppCompatActivity = Robolectric.buildActivity(cls, intent).setup().get()
            val content = screen.findViewById<ViewGroup>(android.R.id.content)
            // The layout name is the assertion message, so a failure names the screen.
            assertEquals(layout, "Puzzle Garden", screen.findViewById<TextView>(R.id.tvAppTitle).text)
            assertEquals(layout, "Grow a garden.", screen.findViewById<TextView>(R.id.tvAppDescription).text)
            assertEquals(layout, app.primaryColor, screen.findViewById<View>(R.id.btnInstall).backgroundTintList!!.defaultColor)
            // Waits until the icon and at least two images have loaded from the test server.
            TestHost.waitUntil("$layout icon and images") {
                screen.findViewById<ImageView>(R.id.ivAppIcon).drawable != null && imagesLoaded(content) >= 2
            }

            // A click anywhere on the content opens the store, with the AD_TYPE extra as medium
            // and the layout as content.
            content.getChildAt(0).performClick()
            assertEquals(storeUrl("com.example.puzzle", "inHouseInterstitial", layout), shadowOf(screen).nextStartedActivity.dataString)

            val close = screen.findViewById<View>(R.id.timerButton)
            // With a 5 s timer, a click at 4 s is ignored and a click after one more second closes
            // the screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            close.performClick()
            assertFalse(layout, screen.isFinishing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            close.performClick()
            assertTrue(layout, screen.isFinishing)
        }
    }

    @Test
    fun nativeScreensShowTheHeldAd() {
        // The native screens read the ad held on BaseApplication.nativeAd, not an intent extra.
        val ad = NativeAd()
        (RuntimeEnvironment.getApplication() as BaseApplication).nativeAd = ad
        for (cls in listOf(NativeAdPortraitActivity::class.java, NativeAdLandscapeActivity::class.java)) {
            val screen = Robolectric.buildActivity(cls).setup().get()
            assertEquals(ad.headline, screen.findViewById<TextView>(R.id.ad_headline).text)
            assertEquals(ad.body, screen.findViewById<TextView>(R.id.ad_body).text)
            assertEquals(ad.callToAction, screen.findViewById<TextView>(R.id.ad_call_to_action).text)
            screen.findViewById<View>(R.id.timerButton).performClick()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun missingExtrasCloseEveryScreen() {
        listOf(
            PortraitActivityForPortraitGame::class.java, PortraitActivityForLandscapeGame::class.java,
            PortraitActivityForGameBanner::class.java, LandscapeActivityForLandscapeGame::class.java,
            LandscapeActivityForPortraitGame::class.java, LandscapeActivityForPortraitGame2::class.java,
            GridActivityForAllGameList::class.java, NativeAdPortraitActivity::class.java,
            NativeAdLandscapeActivity::class.java
        ).forEach { cls ->
            assertTrue(cls.simpleName, Robolectric.buildActivity(cls).create().get().isFinishing)
        }
    }

    @Test
    fun inHouseScreenFollowsHostAndGameOrientation() {
        // Interstitial: in-house portrait game 1; level complete: in-house landscape game 2; additional: native.
        val json = JsonParser.parseString(File("stubs/adserver/data/com.meldelix.babysitterdaycare.json").readText()).asJsonObject
        val ads = json.getAsJsonObject("allAds")
        // Replaces a placement's ads with the single given ad and removes its
        // interstitialThreshold field.
        fun only(placement: String, ad: String) = ads.getAsJsonObject(placement).apply {
            add("ads", JsonParser.parseString("[$ad]"))
            remove("interstitialThreshold")
        }
        only("interstitialAd", """{"adType":"inHouseInterstitial","apps":[1]}""")
        only("levelCompleteAd", """{"adType":"inHouseLevelCompleted","apps":[2]}""")
        only("additionalInterstitialAd", """{"adType":"nativeAdditionalInterstitial","adUnitId":"ca-app-pub-1/2"}""")
        // A second server in a temp folder serves the edited JSON for the app's package.
        val server = TestHost.serve(json.toString())

        // Each screen is picked at random from its set: 40 shows reach every member of a set of 3.
        fun screens(main: MainActivity, gameId: Int?, show: (() -> Unit) -> Unit) = (1..40).map {
            // Each show passes an empty callback. The started intent is then read back from the
            // recorded activities.
            show {}
            val intent = shadowOf(main).nextStartedActivityForResult.intent
            // Screens without a game extra, such as the native ones, skip the id check, so a null
            // gameId is never compared.
            intent.getStringExtra("KEY_GAME_TO_SHOW")?.let {
                assertEquals(gameId, Gson().fromJson(it, AdModel.AppDetail::class.java).id)
            }
            intent.component!!.className.substringAfterLast('.')
        }.toSet()

        for (host in listOf("port", "land")) {
            // Sets the host orientation before launch, so MainActivity starts in that orientation.
            RuntimeEnvironment.setQualifiers(host)
            val main = TestHost.launch(server.baseUrl()).get()
            TestHost.waitUntil("initialization") { main.output.text.contains("initialization complete") }
            val portrait = host == "port"
            // The grid belongs to every in-house set. For a portrait game, a portrait host picks
            // from portrait screens and a landscape host from the two landscape ones.
            assertEquals(
                if (portrait) setOf("PortraitActivityForPortraitGame", "PortraitActivityForGameBanner", "GridActivityForAllGameList")
                else setOf("LandscapeActivityForPortraitGame", "LandscapeActivityForPortraitGame2", "GridActivityForAllGameList"),
                screens(main, 1) { main.adManager.showInterstitialAds(it) }
            )
            // In a landscape host, a landscape game has only two possible screens.
            assertEquals(
                if (portrait) setOf("PortraitActivityForLandscapeGame", "PortraitActivityForGameBanner", "GridActivityForAllGameList")
                else setOf("LandscapeActivityForLandscapeGame", "GridActivityForAllGameList"),
                screens(main, 2) { main.adManager.showLevelCompleteAds(it) }
            )
            // The native placement always gives the one native screen that matches the host
            // orientation.
            assertEquals(
                setOf(if (portrait) "NativeAdPortraitActivity" else "NativeAdLandscapeActivity"),
                screens(main, null) { main.adManager.showAdditionalInterstitialAd(it) }
            )
        }
        // Stops the extra server. The shared TestHost server keeps running.
        server.stop()
    }
}
