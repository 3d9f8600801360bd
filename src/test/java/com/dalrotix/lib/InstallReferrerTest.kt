/*
 * Checks how the library gets install attribution from the Play Store's install-referrer service,
 * parses it, sends in-house referrals to the ad server and records them under "referrer_data" so
 * they go out once. installStore registers a Play Store package whose referrer service hands back
 * a Store stub, and each test sets that stub's referrer string. binds() counts service
 * connections, so a test can tell when the client has bound, read and unbound. The first and last
 * tests go through the full start-up via TestHost, while referrerParsingRules calls
 * InstallReferrerHelper directly and looks at what it hands on and what it stores.
 */
package com.dalrotix.lib

import adserver.AdServer
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.TestHost.waitUntil
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.helpers.InstallReferrerHelper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.nio.file.Paths
import java.util.Locale

/** Install attribution, with the Play Store's install-referrer service standing in here. */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {

    /**
     * Preferences are read from the file named after the package, where the client keeps
     * "referrer_data"; stored yields "" when no record has been written.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val stored get() = prefs.getString("referrer_data", "")!!

    /** The store's referrer service: answers each call with [referrer]. */
    private class Store(@Volatile var referrer: String) : IGetInstallReferrerService.Stub() {
        /**
         * Counts calls to c, so a test can prove that a later start-up did not ask the store
         * again.
         */
        @Volatile var calls = 0
        /**
         * Each call returns the current referrer plus fixed click and install-begin timestamps,
         * whichever request bundle arrives.
         */
        override fun c(request: Bundle): Bundle = Bundle().apply {
            calls++
            putString("install_referrer", referrer)
            putLong("referrer_click_timestamp_seconds", 1_699_999_000L)
            // The first test expects this install-begin value, not the click time, as
            // installDateTime.
            putLong("install_begin_timestamp_seconds", 1_700_000_000L)
        }
    }

    /** Installs the Play Store (a version the client accepts) with its referrer service bound to [store]. */
    private fun installStore(referrer: String) = Store(referrer).also { store ->
        val vending = "com.android.vending"
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = vending
            // The client reads this version code; the value has to pass its check or no referrer
            // is fetched.
            longVersionCode = 80_837_300L
            applicationInfo = ApplicationInfo().apply { packageName = vending }
        })
        val service = ComponentName(vending, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The service needs both the component and an intent filter for the bind action, so that
        // the client's bind resolves to it; the last line makes that bind return store's binder.
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, store)
    }

    /** Binds made so far (the client unbinds when it is done). */
    private fun binds() = shadowOf(app).let { it.boundServiceConnections.size + it.unboundServiceConnections.size }

    /**
     * Full start-up: an inHouse referral is sent once and stored, and a second launch finds the
     * stored record, so it neither binds nor sends again.
     */
    @Test
    fun inHouseReferrerIsSentSignedAtStartUpOnce() {
        val store = installStore("utm_source=com.example.puzzle&utm_medium=inHouse_interstitial&utm_content=PPGame")
        // The server is shared across tests, so only downloads after this count are looked at.
        val before = TestHost.server.downloads().size

        TestHost.launchInitialized().also { c ->
            waitUntil("referrer stored as sent") { stored.isNotEmpty() }
            c.pause().stop().destroy()
        }
        // single() fails if the start-up sent no record or more than one.
        val record = Gson().fromJson(TestHost.server.downloads().drop(before).single(), InstallReferrerData::class.java)
        // currentGamePackage is the host app's own package, not the referred one.
        assertEquals(listOf("com.example.puzzle", "inHouse_interstitial", "PPGame", app.packageName),
            listOf(record.utmSource, record.utmMedium, record.utmContent, record.currentGamePackage))
        assertEquals(1_700_000_000L, record.installDateTime)
        // The stored record must equal the one sent, field by field.
        assertEquals(record, Gson().fromJson(stored, InstallReferrerData::class.java))

        TestHost.launchInitialized()
        // Still one bind and one service call after the second launch: the stored record stops a
        // second fetch.
        assertEquals(1, binds())
        assertEquals(1, store.calls)
        assertEquals(before + 1, TestHost.server.downloads().size)
    }

    @Test
    fun referrerParsingRules() {
        // The referrer starts empty; each fetch below sets its own before the helper runs.
        val store = installStore("")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        /** One fetch: what the helper hands on for sending, and what it stored as sent. */
        fun fetch(referrer: String): Pair<InstallReferrerData?, InstallReferrerData?> {
            // Clearing preferences first means stored reflects only this fetch.
            prefs.edit().clear().commit()
            store.referrer = referrer
            val binds = binds()
            var sent: InstallReferrerData? = null
            InstallReferrerHelper(activity).fetchReferrerDataIfAvailable { sent = it }
            // The helper unbinds once it has read the referrer, so one more unbound connection
            // than before means the fetch is finished.
            waitUntil("referrer read") { shadowOf(app).unboundServiceConnections.size == binds + 1 }
            // Gson gives null for an empty string, so an unwritten record reads as null.
            return sent to Gson().fromJson(stored, InstallReferrerData::class.java)
        }
        // A referral handed on for sending must not be stored by the helper itself, so the second
        // value has to be null.
        fun sent(referrer: String) = fetch(referrer).also { assertNull(referrer, it.second) }.first!!
        fun storedOnly(referrer: String) = fetch(referrer).also { assertNull(referrer, it.first) }.second!!

        // URL-encoded, values decoded; medium matched case-insensitively as a substring
        sent("utm_source%3Dcom.example.puzzle%26utm_medium%3DInHouse_banner%26utm_content%3DPP%20Game").let {
            // "%20" decodes to a space, so "PP%20Game" becomes "PP Game"; "InHouse_banner"
            // qualifies as in-house.
            assertEquals(listOf("com.example.puzzle", "InHouse_banner", "PP Game"), listOf(it.utmSource, it.utmMedium, it.utmContent))
        }
        // full URL: its query; query-only with a leading '?', where an empty value does not replace the earlier one
        assertEquals("a", sent("https://play.google.com/store/apps/details?utm_source=a&utm_medium=xINHOUSEx&utm_content=c").utmSource)
        // The trailing empty utm_source leaves the earlier "b" in place.
        assertEquals("b", sent("?utm_source=b&utm_medium=inhouse&utm_content=c&utm_source=").utmSource)
        // whatever the device's language: Turkish lower-cases "I" to a dotless i
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            // Under tr-TR, "InHouse" lower-cased by the default locale would not equal "inhouse",
            // so this passes only if the match ignores the device locale.
            assertEquals("InHouse", sent("utm_source=a&utm_medium=InHouse&utm_content=c").utmMedium)
        } finally {
            // Restored in finally so later tests keep the original locale.
            Locale.setDefault(locale)
        }
        // other medium; an incomplete set
        assertEquals("cpc", storedOnly("utm_source=a&utm_medium=cpc&utm_content=c").utmMedium)
        // An empty utm_source makes the set incomplete: it is stored, with "", but not sent, even
        // with an in-house medium.
        assertEquals("", storedOnly("utm_source=&utm_medium=inhouse&utm_content=c").utmSource)
        // empty referrer: neither sent nor stored
        assertEquals(null to null, fetch(""))
    }

    /**
     * Against a server the client refuses as wrongly signed, nothing is sent and nothing is stored
     * as sent.
     */
    @Test
    fun wrongSecretIsRefusedAndNotStoredAsSent() {
        installStore("utm_source=com.example.puzzle&utm_medium=inhouse&utm_content=PPGame")
        // A second ad server with "other" as its last argument; the client logs "Invalid
        // signature" for its answers.
        val other = AdServer.start(Paths.get(System.getProperty("adserver.data", "stubs/adserver/data")), 0, "other")
        try {
            TestHost.launch(other.baseUrl())
            // Waiting on the log line is the only sign that the refusal happened.
            waitUntil("refusal") { ShadowLog.getLogsForTag("DalrotixLib").any { "Invalid signature" in it.msg } }
            assertTrue(other.downloads().isEmpty())
            assertEquals("", stored)
        } finally {
            // Stopped in finally so the second server does not outlive a failing assertion.
            other.stop()
        }
    }
}
