/*
 * Adds up the paid ad revenue reported by the ads SDK, keeping a lifetime total, a per-session
 * total and a per-session impression count in SharedPreferences, and reports each paid event to
 * Firebase Analytics. init must run first, because prefs stays null until then: onPaidEvent logs
 * an error and drops the event, and the getters return zero. A positive event is logged as
 * ad_paid_event and added to both totals. The new lifetime total is then checked against the
 * milestone thresholds, each of which fires once per install. The LTV bucket user property is
 * refreshed through UserPropertyTracker. SessionQualityTracker reads the session figures and
 * clears them through resetSession.
 */
package com.dalrotix.lib.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import com.dalrotix.lib.utils.Log
import com.google.android.gms.ads.AdValue
import com.google.firebase.analytics.FirebaseAnalytics

object AdRevenueTracker {

    private const val TAG = "AdRevenueTracker"
    private const val PREFS_NAME = "ad_revenue_tracker"

    private const val KEY_CUMULATIVE_USD = "cumulative_usd"
    private const val KEY_SESSION_REVENUE_USD = "session_revenue_usd"
    private const val KEY_SESSION_IMPRESSIONS = "session_impressions"
    private const val KEY_MILESTONES_HIT = "milestones_hit"

    /**
     * Thresholds in USD, in ascending order; setMilestones can replace them.
     */
    private val DEFAULT_MILESTONES = listOf(0.01, 0.05, 0.10, 0.25, 0.50, 1.0, 2.5, 5.0, 10.0)

    private var appContext: Context? = null
    /**
     * Replaced as a whole by setMilestones and read by the loop in checkAndFireMilestones.
     */
    @Volatile private var milestones: List<Double> = DEFAULT_MILESTONES
    @Volatile private var enabled: Boolean = true

    /**
     * Looked up again on each access, so it is null until init has stored a context.
     */
    private val prefs: SharedPreferences?
        get() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun init(context: Context) {
        appContext = context.applicationContext
        Log.d(TAG, "init() called")
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setMilestones(values: List<Double>) {
        // An empty list is ignored and the current thresholds stay. Sorting means milestones fire
        // from the lowest threshold up.
        if (values.isNotEmpty()) milestones = values.sorted()
    }

    fun onPaidEvent(adValue: AdValue, adUnitId: String, adFormat: String) {
        if (!enabled) return
        val p = prefs
        if (p == null) {
            Log.e(TAG, "onPaidEvent called before init()")
            return
        }

        // Micros become dollars, so 2,500 micros give 0.0025.
        val valueUSD = adValue.valueMicros / 1_000_000.0
        val currency = adValue.currencyCode ?: "USD"

        // A zero-value impression still counts toward the session impressions, but it leaves both
        // revenue totals and the milestones untouched.
        if (valueUSD <= 0.0) {
            p.edit { putInt(KEY_SESSION_IMPRESSIONS, p.getInt(KEY_SESSION_IMPRESSIONS, 0) + 1) }
            return
        }

        logAdPaidEvent(valueUSD, currency, adUnitId, adFormat)

        // Totals are stored as Float and widened to Double before the new value is added.
        val oldCumulative = p.getFloat(KEY_CUMULATIVE_USD, 0f).toDouble()
        val newCumulative = oldCumulative + valueUSD
        val newSession = p.getFloat(KEY_SESSION_REVENUE_USD, 0f).toDouble() + valueUSD

        p.edit {
            putFloat(KEY_CUMULATIVE_USD, newCumulative.toFloat())
            putFloat(KEY_SESSION_REVENUE_USD, newSession.toFloat())
            // The impression count goes up in the same edit as the revenue totals.
            putInt(KEY_SESSION_IMPRESSIONS, p.getInt(KEY_SESSION_IMPRESSIONS, 0) + 1)
        }

        // Runs after the new totals are written, using the updated lifetime total.
        checkAndFireMilestones(p, oldCumulative, newCumulative)

        Log.d(TAG, "onPaidEvent: format=$adFormat valueUSD=%.6f cumulative=%.4f".format(valueUSD, newCumulative))
    }

    private fun logAdPaidEvent(valueUSD: Double, currency: String, adUnitId: String, adFormat: String) {
        val ctx = appContext ?: return
        val params = Bundle().apply {
            putDouble(FirebaseAnalytics.Param.VALUE, valueUSD)
            // The value is logged under the currency USD, and the code the SDK reported is kept
            // separately as ad_currency_reported.
            putString(FirebaseAnalytics.Param.CURRENCY, "USD")
            putString("ad_format", adFormat)
            putString("ad_unit_id", adUnitId)
            putString("ad_currency_reported", currency)
        }
        FirebaseAnalytics.getInstance(ctx).logEvent("ad_paid_event", params)
    }

    /**
     * Fires every threshold at or below the new total that is not yet recorded. For example, with
     * {m_0.01} stored and a total of 0.07, only 0.05 fires, recorded as m_0.05. A single large
     * payment can cross several thresholds and fire them all in one call.
     */
    private fun checkAndFireMilestones(p: SharedPreferences, oldCumulative: Double, newCumulative: Double) {
        val ctx = appContext ?: return
        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place.
        val firedSet = p.getStringSet(KEY_MILESTONES_HIT, emptySet())?.toMutableSet() ?: mutableSetOf()

        for (threshold in milestones) {
            val key = "m_$threshold"
            if (newCumulative >= threshold && key !in firedSet) {
                firedSet.add(key)
                val params = Bundle().apply {
                    putDouble(FirebaseAnalytics.Param.VALUE, threshold)
                    putString(FirebaseAnalytics.Param.CURRENCY, "USD")
                    putDouble("milestone_usd", threshold)
                    putDouble("cumulative_revenue_usd", newCumulative)
                }
                FirebaseAnalytics.getInstance(ctx).logEvent("ltv_milestone", params)
                // Also fire a per-threshold event whose name is derived from the threshold,
                // e.g. 0.1 -> "ltv_0_1".
                val perMilestoneName = "ltv_" + threshold.toString().replace(".", "_")
                FirebaseAnalytics.getInstance(ctx).logEvent(perMilestoneName, params)
                Log.d(TAG, "FIRED milestone $threshold (cumulative=%.4f)".format(newCumulative))
            }
        }

        // The set is written back and the LTV bucket updated on every call, even when no threshold
        // fired.
        p.edit { putStringSet(KEY_MILESTONES_HIT, firedSet) }
        UserPropertyTracker.onLtvChanged(ctx, newCumulative)
    }

    /**
     * Returns 0.0 before init or when no revenue has been stored.
     */
    fun getSessionRevenueUsd(): Double = prefs?.getFloat(KEY_SESSION_REVENUE_USD, 0f)?.toDouble() ?: 0.0

    fun getSessionImpressions(): Int = prefs?.getInt(KEY_SESSION_IMPRESSIONS, 0) ?: 0

    fun getCumulativeUsd(): Double = prefs?.getFloat(KEY_CUMULATIVE_USD, 0f)?.toDouble() ?: 0.0

    /**
     * Clears only the session figures. The lifetime total and the fired milestones stay.
     * SessionQualityTracker.onSessionStart calls this.
     */
    fun resetSession() {
        prefs?.edit {
            putFloat(KEY_SESSION_REVENUE_USD, 0f)
            putInt(KEY_SESSION_IMPRESSIONS, 0)
        }
    }
}
