/*
 * Reads the install referrer once per install, pulls the UTM fields out of it, and either hands an
 * InstallReferrerData with device details to the caller or stores it as JSON in private
 * SharedPreferences. The constructor opens the prefs and builds the client only while the activity
 * is alive. fetchReferrerDataIfAvailable checks the stored key and connects; on an OK setup it
 * reads the referrer on IO under a 3 second limit, and handleReferrerResponse parses it on the
 * main thread. The stored JSON string is the shared state: once markReferrerSent writes it, later
 * fetches stop before connecting.
 */
package com.dalrotix.lib.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.DeadObjectException
import android.os.RemoteException
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.gson.Gson
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class InstallReferrerHelper(private val activity: FragmentActivity) {
    /**
     * Both this and prefs stay null if the activity was finishing or destroyed at construction;
     * every method then returns without doing anything.
     */
    private var referrerClient: InstallReferrerClient? = null
    private var prefs: SharedPreferences? = null

    companion object {
        /**
         * Holds pretty-printed JSON, and any non-empty value under this key counts as already
         * sent.
         */
        private const val KEY_REFERRER_DATA = "referrer_data"
    }

    init {
        if (!activity.isFinishing && !activity.isDestroyed) {
            prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
            referrerClient = InstallReferrerClient.newBuilder(activity).build()
        }
    }

    /** Fetches the referrer data only if it has not already been sent. */
    fun fetchReferrerDataIfAvailable(callback: (InstallReferrerData) -> Unit) {
        if (isReferrerAlreadySent()) {
            Log.d("Referrer data already sent, skipping")
            return
        }
        val client = referrerClient ?: return

        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // per-call coroutine on Main
                        CoroutineScope(Dispatchers.Main.immediate).launch {
                            // DeadObjectException extends RemoteException, so its catch must come
                            // before the RemoteException one to be reached.
                            try {
                                // withTimeout throws TimeoutCancellationException after 3000 ms,
                                // which is caught below, and the IO switch keeps the binder call
                                // off the main thread.
                                val details = withTimeout(3_000L) {
                                    withContext(Dispatchers.IO) {
                                        // this call can throw RemoteException; keep inside try
                                        client.installReferrer
                                    }
                                }
                                handleReferrerResponse(
                                    referrerUrl = details.installReferrer,
                                    installTimestamp = details.installBeginTimestampSeconds,
                                    callback = callback
                                )
                            } catch (e: DeadObjectException) {
                                e.printStackTrace()
                                Log.w("Dead binder; retrying once: ${e.message}")
                            } catch (e: TimeoutCancellationException) {
                                e.printStackTrace()
                                Log.w("timeout getting referrer: ${e.message}")
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                                e.printStackTrace()
                                Log.w("remote error getting referrer: ${e.message}")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.e("unexpected: ${e.message}")
                            } finally {
                                // Ends the connection on every outcome of the OK path; runCatching
                                // swallows any failure from ending it.
                                runCatching { client.endConnection() }
                            }
                        }
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.w("InstallReferrer", "service unavailable; try on a later launch")
                        // Nothing is written to prefs here, so a later call tries the connection
                        // again.
                        runCatching { client.endConnection() }
                    }

                    else -> {
                        Log.e("InstallReferrer", "setup failed: $responseCode")
                        runCatching { client.endConnection() }
                    }
                }
            }

            // There is no state to reset here, because the stored key is never removed.
            override fun onInstallReferrerServiceDisconnected() {
                // DO NOT clear your prefs here. Just end quietly.
            }
        })
    }

    /**
     * Handle the referrer URL string and install timestamp.
     * If [referrerUrl] is blank/null -> exit.
     * If all UTM fields are present and the medium is in-house, send to callback.
     */
    private fun handleReferrerResponse(
        referrerUrl: String?,
        installTimestamp: Long,
        callback: (InstallReferrerData) -> Unit,
    ) {
        // A null or whitespace-only referrer is treated as empty and produces no callback and no
        // write.
        val raw = (referrerUrl ?: "").trim()
        Log.e("InstallReferrerResponse: referrerUrl=$raw")
        if (raw.isEmpty()) return

        // decode safely, falling back to the raw value
        val referrer = runCatching {
            // A malformed percent escape makes decode throw IllegalArgumentException, and the
            // undecoded string is used instead.
            URLDecoder.decode(raw, StandardCharsets.UTF_8.name())
        }.getOrElse { raw }

        val utmParams = extractUtmParamsRobust(referrer)
        // Missing keys become "", which the three-field check below treats as absent.
        val utmSource = utmParams["utm_source"] ?: ""
        val utmMedium = utmParams["utm_medium"] ?: ""
        val utmContent = utmParams["utm_content"] ?: ""

        val packageInfo = Utils.getAppVersion(activity)
        val packageName = activity.packageName
        val country = Utils.getCountry(activity)
        val versionCode = packageInfo?.versionCode ?: 0L
        val manufacturer = Utils.getDeviceManufacturer()
        val model = Utils.getHardwareModel()
        val osVersion = "Android ${Utils.getAndroidVersion()}"

        val referrerData = InstallReferrerData(
            utmSource = utmSource,
            utmMedium = utmMedium,
            utmContent = utmContent,
            currentGamePackage = packageName,
            installDateTime = installTimestamp,
            country = country,
            appVersionCode = versionCode,
            deviceManufacturer = manufacturer,
            deviceModel = model,
            androidVersionApi = osVersion
        )

        // Only consider it valid when all three fields exist
        if (utmSource.isNotEmpty() && utmMedium.isNotEmpty() && utmContent.isNotEmpty()) {
            // The test is case-insensitive: medium "InHouse_ads" becomes "inhouse_ads" and reaches
            // the callback, while "cpc" is stored. The callback path writes nothing, so the next
            // fetch runs again unless markReferrerSent is called.
            val isOrganic = utmMedium.lowercase(Locale.ROOT).contains("inhouse")
            if (isOrganic) {
                callback(referrerData)
            } else {
                markReferrerSent(referrerData)
            }
        } else {
            // Referrers missing any UTM field are stored too, so they are never fetched again.
            markReferrerSent(referrerData)
        }
    }

    /**
     * Robust UTM extractor:
     * 1) Accepts values with spaces and symbols.
     * 2) Works for raw referrer strings, full URLs, or query-only strings.
     */
    private fun extractUtmParamsRobust(input: String): Map<String, String> {
        // A full URL gives its query part, or the whole input if it has none. A leading '?' is
        // dropped. Anything else is used as the query itself.
        val queryPart = when {
            "://" in input -> Uri.parse(input).query ?: input
            input.startsWith("?") -> input.drop(1)
            else -> input
        }
        val out = mutableMapOf<String, String>()
        queryPart.split("&").forEach { pair ->
            val eq = pair.indexOf('=')
            // Requires a non-empty key and value. For "utm_source=x", eq is 10 and lastIndex is
            // 11, so the pair is kept. "a=" and "=b" are skipped.
            if (eq in 1 until pair.lastIndex) {
                val k = pair.substring(0, eq)
                val v = pair.substring(eq + 1)
                // If a key repeats, the last value wins.
                out[k] = v
            }
        }
        return out
    }

    fun markReferrerSent(referrerData: InstallReferrerData) {
        Log.d("markReferrerSent() called with: referrerData = ${Gson().toJson(referrerData,InstallReferrerData::class.java).formatJson(indentSpaces = 4)}")
        // commit=false applies the change: memory is updated at once and the disk write happens in
        // the background.
        prefs?.edit(commit = false) {
            putString(KEY_REFERRER_DATA, Gson().toJson(referrerData,InstallReferrerData::class.java).formatJson(indentSpaces = 4))
        }
    }

    private fun isReferrerAlreadySent(): Boolean {
        // A missing key defaults to "", which reads as not sent.
        return (prefs?.getString(KEY_REFERRER_DATA, "")?.isNotEmpty() == true)
    }

    // --- Utilities ---
    private fun extractUtmParams(referrer: String): Map<String, String> {
        return referrer.split("&")
            .mapNotNull { pair ->
                val parts = pair.split("=")
                // The pair is split on every '=', so a value containing '=' gives more than two
                // parts and is dropped. "a=" gives ["a", ""] and is kept with an empty value.
                if (parts.size == 2) parts[0] to parts[1] else null
            }
            .toMap()
    }

    @SuppressLint("SimpleDateFormat")
    private fun formatTime(seconds: Long, isUTC: Boolean): String {
        // Date takes milliseconds, so 90 seconds becomes 90000.
        val date = Date(seconds * 1000)
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // UTC is used when isUTC is set; otherwise the device's default zone is used.
        formatter.timeZone = if (isUTC) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
        return formatter.format(date)
    }
}
