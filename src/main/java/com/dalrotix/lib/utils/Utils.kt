package com.dalrotix.lib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.R
import com.dalrotix.lib.data.model.AppVersion
import com.google.android.gms.ads.AdSize
import java.security.MessageDigest
import java.util.Locale

object Utils {
    /**
     * Calculates and returns the current orientation-anchored adaptive banner ad size based on the
     * display metrics of the given activity's default display.
     *
     * The ad size is computed by determining the screen width in density-independent pixels (dp)
     * and requesting the corresponding adaptive size from AdSize.
     *
     * @param activity The activity from which to gather display metrics to determine the ad width.
     */
    fun getAdaptiveAdSize(activity: Activity): AdSize {
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels
        val density = outMetrics.density

        // Width in dp, truncated toward zero; for example, 1080 px at density 2.625 gives 411 dp.
        val adWidth = (widthPixels / density).toInt()

        // Return the adaptive banner size based on the current orientation and width
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }

    /**
     * Opens the app’s Play Store listing for a given package and tracks referral params.
     *
     * @param activity   FragmentActivity context required to launch the intent.
     * @param packageName The package name of the app to open in the Play Store.
     * @param utmMedium  Used as ‘utm_medium’ in the referrer string (for Play Store analytics).
     * @param layout    Used as ‘utm_content’ in the referrer string (for Play Store analytics).
     */
    fun openAppInPlayStore(
        activity: FragmentActivity,
        packageName: String,
        utmMedium: String,
        layout: String
    ) {
        if (activity.isFinishing || activity.isDestroyed) return

        // Construct referrer string for Play Store analytics/attribution
        val referrer = "&referrer=" +
                "utm_source%3D" + activity.packageName +
                "%26utm_medium%3D" + utmMedium +
                "%26utm_content%3D" + layout

        // Complete Play Store URL
        val playStoreUrl = activity.getString(R.string.rate_app_play) + packageName + referrer

        Log.e("openAppInPlayStore() called with: $playStoreUrl")

        // Open the URL in a browser or the Play Store app
        openUrl(activity, playStoreUrl)
    }

    /**
     * Opens the given URL in an external application (e.g., browser or app that handles URLs).
     *
     * @param activity FragmentActivity used to start the intent.
     * @param urlToOpen The complete URL string to be opened.
     */
    private fun openUrl(activity: FragmentActivity?, urlToOpen: String) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return

        val urlIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(urlToOpen)
        )

        // With no app that can handle the URL, the URL is only logged. A failing startActivity is
        // also logged, not thrown.
        if (urlIntent.resolveActivity(activity.packageManager) != null) {
            try {
                activity.startActivity(urlIntent)
            } catch (e: Exception) {
                Log.e("Exception calling openUrl(): $e")
            }
        } else {
            Log.d("openUrl: No activity found to handle the intent of URL: $urlToOpen")
        }
    }

    /**
     * Generates an MD5 hash of the device’s Android ID for uniquely identifying a test device.
     * This is used for AdMob test device configuration.
     *
     * @param context The context used to access device settings, specifically `ANDROID_ID`.
     * @return An uppercase MD5 hash string of the device’s Android ID, or an empty string on error.
     */
    fun getTestDeviceId(context: Context): String {
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        return try {
            // Generate MD5 hash of the Android ID
            val digest = MessageDigest.getInstance("MD5")

            // A null Android ID throws here and falls through to the empty result
            digest.update(deviceId.toByteArray())

            val messageDigest = digest.digest()
            val hexString = StringBuffer()

            // Each byte is masked to 0..255 and left-padded to two hex digits, so byte -1 becomes
            // "ff" and byte 10 becomes "0a". The 16 MD5 bytes give 32 characters.
            for (aMessageDigest in messageDigest) {
                var h =
                    Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) {
                    h = "0$h"
                }
                hexString.append(h)
            }

            // Convert the final hex string to uppercase
            hexString.toString().uppercase(Locale.getDefault())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Retrieves the country name based on the SIM card, network, or device locale information.
     *
     * This function attempts to determine the country by checking:
     * 1. SIM Card country ISO code
     * 2. Network country ISO code
     * 3. Device locale country
     *
     * @param activity The FragmentActivity context used to access system services and locale information.
     * @return The full country name in English, or "Unknown" if the country cannot be determined.
     */
    fun getCountry(activity: FragmentActivity): String {
        Log.d("getCountry() called")

        // Verify if the activity is still valid
        if (activity.isFinishing || activity.isDestroyed) return "Unknown"

        // Fetch the TelephonyManager to access network and SIM info
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // *Priority 1: SIM Card Country ISO Code*
        // This code retrieves the country ISO code from the SIM card.
        val simCountry = telephonyManager.simCountryIso?.takeIf { it.length == 2 }
        if (simCountry != null) {
            // Uppercased because getISOCountries lists codes in uppercase; "us" becomes "US" and
            // resolves to "United States".
            return getCountryFullNameFromCode(simCountry.uppercase())
        }

        // *Priority 2: Network Country ISO Code*
        // This code fetches the country ISO code from the current mobile network.
        val networkCountry = telephonyManager.networkCountryIso?.takeIf { it.length == 2 }
        if (networkCountry != null) {
            return getCountryFullNameFromCode(networkCountry.uppercase())
        }

        // *Priority 3: Device Locale Country Code*
        // This code gets the country code from the device's locale settings.
        val localeCountry: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the first locale of the configuration. An empty country fails the length check
            // and gives "Unknown".
            activity.resources.configuration.locales[0].country
        } else {
            // Fallback for legacy devices (pre-N), where locales aren't fully supported
            activity.resources.configuration.locale.country
        }?.takeIf { it.length == 2 }  // Ensures we only accept a 2-letter country code

        // If locale country is valid, return the full country name.
        if (localeCountry != null) {
            return getCountryFullNameFromCode(localeCountry.uppercase())
        }

        // *Fallback - Unknown*
        // If none of the above methods work, return "Unknown".
        return "Unknown"
    }

    // Converts a valid 2-letter country code to its full name using ISO country codes.
    // Returns "Unknown" if the code is invalid or cannot be resolved.
    private fun getCountryFullNameFromCode(code: String): String {
        // Ensure the code is a valid ISO 3166-1 alpha-2 code
        return if (Locale.getISOCountries().contains(code)) {
            // A locale with an empty language and only a region, so getDisplayCountry returns just
            // the country name.
            val locale = Locale("", code)
            return locale.getDisplayCountry(Locale.ENGLISH).takeIf { it.isNotBlank() } ?: "Unknown"
        } else {
            "Unknown"
        }
    }

    /**
     * Returns the app's version name and version code wrapped in an [AppVersion] data object.
     * Returns `null` if the package info could not be obtained.
     *
     * @param activity The current FragmentActivity
     * @return AppVersion object containing versionCode and versionName, or null if retrieval fails.
     */
    fun getAppVersion(activity: FragmentActivity): AppVersion? {
        Log.d("getAppVersion() called")

        // Bail out early if the activity is no longer valid
        if (activity.isFinishing || activity.isDestroyed) return null

        return try {
            val packageManager = activity.packageManager
            val packageName = activity.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, 0)

            // Works on every API level, and on newer ones it includes versionCodeMajor in the
            // upper bits.
            val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            // A null versionName becomes an empty string, not a failure.
            val versionName = packageInfo.versionName.orEmpty()

            AppVersion(
                versionCode,
                versionName
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // A lookup failure such as a missing package returns null instead of propagating.
            null
        }
    }

    /**
     * Returns the device manufacturer (e.g., Samsung, Google, Oppo).
     */
    fun getDeviceManufacturer(): String {
        // "Unknown" is returned only if the platform field is null.
        return Build.MANUFACTURER ?: "Unknown"
    }

    /**
     * Returns the device model (e.g., A32, Pixel 6).
     */
    fun getHardwareModel(): String {
        return Build.MODEL ?: "Unknown"
    }

    /**
     * Returns the Android OS release version (e.g., 11, 12, 13).
     */
    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE ?: "Unknown"
    }

    /**
     * Returns the Android API level (e.g., 30, 31, 32).
     */
    fun getApiVersion(): Int {
        return Build.VERSION.SDK_INT
    }
}
