/*
 * Tests the Utils helpers on a bare FragmentActivity built per case: the test device id from
 * ANDROID_ID, the country lookup order, the installed app version, and store links, which need an
 * installed store app.
 */
package com.dalrotix.lib

import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.AppVersion
import com.dalrotix.lib.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The utilities a game calls. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private fun activity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun testDeviceIdIsUppercaseMd5OfAndroidIdAndEmptyWithout() {
        val activity = activity()
        // With ANDROID_ID unset, the id is the empty string.
        assertEquals("", Utils.getTestDeviceId(activity))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // The expected value is the well-known MD5 of "abc", in upper case.
        assertEquals("90DAD17FCFF9DC007EECF3757E79146E", Utils.getTestDeviceId(activity))
    }

    @Test
    fun countryComesFromSimThenNetworkThenLocale() {
        fun country(qualifiers: String, sim: String, network: String): String {
            // The qualifiers are set before the activity is built, so its locale uses them.
            RuntimeEnvironment.setQualifiers(qualifiers)
            val activity = activity()
            shadowOf(activity.getSystemService(TelephonyManager::class.java)).apply {
                setSimCountryIso(sim)
                setNetworkCountryIso(network)
            }
            return Utils.getCountry(activity)
        }
        // The SIM wins over the network, and the network wins over the locale region; "fr" has no
        // region, so it gives Unknown.
        assertEquals("United States", country("fr-rFR", "us", "de"))
        assertEquals("Germany", country("fr-rFR", "", "de"))
        assertEquals("France", country("fr-rFR", "", ""))
        assertEquals("Unknown", country("fr", "", ""))
        // An unknown network code gives Unknown and does not fall back to the locale's France.
        assertEquals("Unknown", country("fr-rFR", "", "zz"))
    }

    @Test
    fun appVersionIsTheInstalledOneAndNullOnceFinishing() {
        val activity = activity()
        assertEquals(AppVersion(35, "1.2.10"), Utils.getAppVersion(activity))
        activity.finish()
        // Once finish() is called, getAppVersion returns null.
        assertNull(Utils.getAppVersion(activity))
    }

    @Test
    fun storePageOpensWithReferrerOnlyWhenAnAppHandlesIt() {
        val activity = activity()
        Utils.openAppInPlayStore(activity, "com.example.puzzle", "inHouseBanner", "Banner")
        // With no app able to handle the link, nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        installStoreApp()
        Utils.openAppInPlayStore(activity, "com.example.puzzle", "inHouseBanner", "Banner")
        // The referrer's utm values are URL-encoded inside the referrer parameter.
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.example.puzzle&referrer=utm_source%3D" +
                "com.meldelix.babysitterdaycare%26utm_medium%3DinHouseBanner%26utm_content%3DBanner",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }
}
