/*
 * Holds one preference key string as a compile-time constant.
 */
package com.dalrotix.lib.utils

object PrefConstants {
    const val IS_AD_PURCHASED = "isAdPurchased"
}
