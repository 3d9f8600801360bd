/*
 * Logs day-N return events to Firebase Analytics, counting days from the first foreground it
 * records. The first call finds no stored time, saves the current time, logs first_open_tracked
 * and returns without checking any day. Later calls work out the whole days elapsed and fire every
 * listed day reached that is not in a stored string set, so each day event fires at most once per
 * install.
 */
package com.dalrotix.lib.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.content.edit
import com.dalrotix.lib.utils.Log
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

object RetentionTracker {

    private const val TAG = "RetentionTracker"
    private const val PREFS_NAME = "retention_tracker"

    private const val KEY_INSTALL_MS = "install_ms"
    private const val KEY_FIRED_DAYS = "fired_days"

    private val RETENTION_DAYS = listOf(1, 2, 3, 7, 14, 30)

    private var appContext: Context? = null

    private val prefs: SharedPreferences?
        get() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun onAppForeground() {
        val ctx = appContext ?: return
        val p = prefs ?: return
        val now = System.currentTimeMillis()

        var installMs = p.getLong(KEY_INSTALL_MS, 0L)
        if (installMs == 0L) {
            installMs = now
            p.edit { putLong(KEY_INSTALL_MS, installMs) }
            FirebaseAnalytics.getInstance(ctx).logEvent("first_open_tracked", Bundle())
            Log.d(TAG, "First launch — install_ms=$installMs")
            return
        }

        // toDays truncates, so 47 hours gives 1 day: d1 fires but d2 does not. A clock set back
        // before the stored time gives a negative count, and nothing fires.
        val daysSinceInstall = TimeUnit.MILLISECONDS
            .toDays(now - installMs)
            .toInt()

        // A copy, since the stored set must not be changed in place.
        val firedSet = p.getStringSet(KEY_FIRED_DAYS, emptySet())?.toMutableSet() ?: mutableSetOf()
        for (d in RETENTION_DAYS) {
            val eventKey = "d${d}_return"
            // A late first return fires all the days it has passed at once. On day 8, d1, d2, d3
            // and d7 fire, each with days_since_install=8.
            if (daysSinceInstall >= d && eventKey !in firedSet) {
                firedSet.add(eventKey)
                val params = Bundle().apply {
                    putInt("days_since_install", daysSinceInstall)
                    putInt("milestone_day", d)
                }
                FirebaseAnalytics.getInstance(ctx).logEvent(eventKey, params)
                Log.d(TAG, "FIRED $eventKey (daysSinceInstall=$daysSinceInstall)")
            }
        }

        p.edit { putStringSet(KEY_FIRED_DAYS, firedSet) }
    }
}
