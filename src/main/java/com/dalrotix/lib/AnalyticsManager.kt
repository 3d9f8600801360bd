/*
 * Sends a named event with string parameters to Firebase Analytics and echoes both to the debug
 * log.
 */
package com.dalrotix.lib

import android.content.Context
import android.os.Bundle
import com.dalrotix.lib.utils.Log
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsManager {

    private const val TAG = "AnalyticsManager"

    /**
     * Logs one Firebase Analytics event; each map entry becomes a string parameter.
     */
    fun logEvent(context: Context, eventName: String, parameters: Map<String, String>) {
        val bundle = Bundle().apply {
            parameters.forEach { (key, value) -> putString(key, value) }
        }
        // Looks up the Firebase instance from the context on each call, so no state is kept
        // between events.
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
        Log.d(TAG, "logEvent() called with: eventName = $eventName, parameters = $parameters")
    }
}
