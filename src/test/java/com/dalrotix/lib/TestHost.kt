package com.dalrotix.lib

import adserver.AdServer
import android.os.Looper
import androidx.startup.InitializationProvider
import com.meldelix.babysitterdaycare.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.nio.file.Files
import java.nio.file.Paths

/** The example host as the tests run it: the ad server replacement, Remote Config pointing at it. */
object TestHost {

    val server: AdServer by lazy {
        AdServer.start(Paths.get(System.getProperty("adserver.data", "stubs/adserver/data")), 0, "file")
    }

    /** Points Remote Config's base URL at the server (or at [baseUrl]) and starts MainActivity. */
    fun launch(baseUrl: String = server.baseUrl()): ActivityController<MainActivity> {
        System.setProperty("base_url", baseUrl)
        // A device creates the manifest's startup provider with the process; Robolectric only on demand
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.meldelix.babysitterdaycare.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper until [condition] holds, letting background threads answer. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    fun launchInitialized(): ActivityController<MainActivity> = launch().also { c ->
        waitUntil("initialization") { c.get().output.text.contains("initialization complete") }
    }

    /** Another ad server, answering [json] for the app's package. */
    fun serve(json: String): AdServer {
        val dir = Files.createTempDirectory("adserver")
        Files.writeString(dir.resolve("com.meldelix.babysitterdaycare.json"), json)
        return AdServer.start(dir, 0, "file")
    }

    fun analyticsEvents(): List<String> =
        ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
}

/** Installs an app that handles the store's https ACTION_VIEW URLs, so store links resolve. */
fun installStoreApp() {
    val pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
    val store = android.content.ComponentName("com.android.vending", "com.android.vending.Store")
    pm.addActivityIfNotPresent(store)
    pm.addIntentFilterForActivity(store, android.content.IntentFilter(android.content.Intent.ACTION_VIEW).apply {
        addCategory(android.content.Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
    })
}
