/*
 * Sorts a user's lifetime ad revenue and their country into coarse buckets and sets each as a
 * Firebase Analytics user property. AdRevenueTracker sets the revenue bucket after each paid
 * event.
 */
package com.dalrotix.lib.analytics

import android.content.Context
import com.dalrotix.lib.utils.Log
import com.google.firebase.analytics.FirebaseAnalytics

object UserPropertyTracker {

    private const val TAG = "UserPropertyTracker"

    /**
     * Thresholds are checked from the highest down, so 0.30 gives mid and 0.049 gives new.
     */
    fun onLtvChanged(context: Context, cumulativeUsd: Double) {
        val bucket = when {
            cumulativeUsd >= 5.0 -> "whale"
            cumulativeUsd >= 1.0 -> "high"
            cumulativeUsd >= 0.25 -> "mid"
            cumulativeUsd >= 0.05 -> "low"
            else -> "new"
        }
        FirebaseAnalytics.getInstance(context).setUserProperty("ltv_bucket", bucket)
        Log.d(TAG, "ltv_bucket=$bucket cumulative=%.4f".format(cumulativeUsd))
    }

    /**
     * Matching ignores case because of uppercase(). Any code not listed, such as "in", gives
     * tier4.
     */
    fun setCountryTier(context: Context, country: String) {
        val tier = when (country.uppercase()) {
            "US", "CA", "GB", "AU", "DE", "CH", "SE", "NO", "DK", "NL", "FR", "JP" -> "tier1"
            "NZ", "ES", "IT", "KR", "QA", "KW", "AE", "SA", "SG", "BH", "OM" -> "tier2"
            "BR", "MX", "AR", "CO", "CL", "TR", "PL", "ZA", "MY" -> "tier3"
            else -> "tier4"
        }
        FirebaseAnalytics.getInstance(context).setUserProperty("country_tier", tier)
        Log.d(TAG, "country_tier=$tier country=$country")
    }
}
