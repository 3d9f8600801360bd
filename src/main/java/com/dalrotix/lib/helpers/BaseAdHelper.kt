package com.dalrotix.lib.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity

abstract class BaseAdHelper(private val activity: FragmentActivity) {

    /**
     * Stays null if the activity was finishing or destroyed at construction; isAdPurchased then
     * reads false.
     */
    protected var pref: SharedPreferences? = null

    // Check if ad has been purchased
    protected val isAdPurchased
        get() = pref?.getBoolean("isAdPurchased", false) ?: false

    /**
     * Runs before subclass init, so pref is already set when subclasses read it.
     */
    init {
        // Check that the activity is in a valid state
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Get shared preferences for storing ad purchase info
            pref = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        }
    }

    // Abstract method to handle ads purchase
    abstract fun handleAdPurchasedCallback(isPurchased: Boolean)
}
