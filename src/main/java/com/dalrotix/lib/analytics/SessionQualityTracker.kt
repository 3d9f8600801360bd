/*
 * Decides when a session ends whether it was high quality, judged by its duration, its ad
 * impressions and its rewarded completions. onSessionStart stores the start time, zeroes the
 * rewarded count and clears AdRevenueTracker's session figures. onSessionEnd then reads those
 * figures and always logs session_end, adding high_quality_session when every threshold is met.
 * After that it removes the start time, so a second end with no new start is skipped. init must
 * run first, and enabled gates only onSessionEnd.
 */
package com.dalrotix.lib.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import com.dalrotix.lib.utils.Log
import com.google.firebase.analytics.FirebaseAnalytics

object SessionQualityTracker {

    private const val TAG = "SessionQualityTracker"
    private const val PREFS_NAME = "session_quality_tracker"

    private const val KEY_SESSION_START_MS = "session_start_ms"
    private const val KEY_REWARDED_COMPLETIONS = "rewarded_completions"

    /**
     * Default thresholds are 180 seconds and 2 impressions. A rewarded minimum of 0 is always met.
     */
    @Volatile private var minDurationSec: Long = 180L
    @Volatile private var minAdImpressions: Int = 2
    @Volatile private var minRewardedCompletions: Int = 0
    @Volatile private var enabled: Boolean = true
    private var appContext: Context? = null

    private val prefs: SharedPreferences?
        get() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * A null or out-of-range argument leaves that threshold unchanged. Duration must be above
     * zero, and the two counts may be zero.
     */
    fun configure(minDurationSec: Long?, minAdImpressions: Int?, minRewardedCompletions: Int?) {
        if (minDurationSec != null && minDurationSec > 0) this.minDurationSec = minDurationSec
        if (minAdImpressions != null && minAdImpressions >= 0) this.minAdImpressions = minAdImpressions
        if (minRewardedCompletions != null && minRewardedCompletions >= 0)
            this.minRewardedCompletions = minRewardedCompletions
    }

    fun onSessionStart() {
        val p = prefs ?: return
        p.edit {
            putLong(KEY_SESSION_START_MS, System.currentTimeMillis())
            putInt(KEY_REWARDED_COMPLETIONS, 0)
        }
        AdRevenueTracker.resetSession()
        Log.d(TAG, "onSessionStart")
    }

    /**
     * Counts even while disabled, because enabled is checked only in onSessionEnd.
     */
    fun onRewardedCompleted() {
        val p = prefs ?: return
        val count = p.getInt(KEY_REWARDED_COMPLETIONS, 0) + 1
        p.edit { putInt(KEY_REWARDED_COMPLETIONS, count) }
        Log.d(TAG, "onRewardedCompleted count=$count")
    }

    fun onSessionEnd() {
        if (!enabled) return
        val ctx = appContext ?: return
        val p = prefs ?: return
        val startMs = p.getLong(KEY_SESSION_START_MS, 0L)
        // No stored start means onSessionStart never ran, or this session has already been ended.
        if (startMs <= 0L) {
            Log.d(TAG, "onSessionEnd: no session_start_ms, skipping")
            return
        }

        // Integer division truncates, so 179,900 ms gives 179 seconds and misses the default 180.
        val durationSec = (System.currentTimeMillis() - startMs) / 1000
        val adImpressions = AdRevenueTracker.getSessionImpressions()
        val rewardedCompletions = p.getInt(KEY_REWARDED_COMPLETIONS, 0)
        val sessionRevenueUsd = AdRevenueTracker.getSessionRevenueUsd()

        val baseParams = Bundle().apply {
            putLong("duration_sec", durationSec)
            putInt("ad_impressions", adImpressions)
            putInt("rewarded_completions", rewardedCompletions)
            putDouble("session_revenue_usd", sessionRevenueUsd)
        }
        FirebaseAnalytics.getInstance(ctx).logEvent("session_end", baseParams)

        // All three must hold. For example, 200 seconds with 1 impression fails under the
        // defaults.
        val qualifies = durationSec >= minDurationSec &&
                adImpressions >= minAdImpressions &&
                rewardedCompletions >= minRewardedCompletions

        if (qualifies) {
            // The Bundle copy keeps the params already logged with session_end unchanged. The
            // value is the session revenue in USD.
            val highQualityParams = Bundle(baseParams).apply {
                putDouble(FirebaseAnalytics.Param.VALUE, sessionRevenueUsd)
                putString(FirebaseAnalytics.Param.CURRENCY, "USD")
            }
            FirebaseAnalytics.getInstance(ctx).logEvent("high_quality_session", highQualityParams)
            Log.d(TAG, "FIRED high_quality_session duration=$durationSec impressions=$adImpressions rewarded=$rewardedCompletions")
        } else {
            Log.d(TAG, "session did NOT qualify: duration=$durationSec impressions=$adImpressions rewarded=$rewardedCompletions")
        }

        // Clearing the start time makes repeated onSessionEnd calls no-ops until the next
        // onSessionStart.
        p.edit {
            remove(KEY_SESSION_START_MS)
            putInt(KEY_REWARDED_COMPLETIONS, 0)
        }
    }
}
