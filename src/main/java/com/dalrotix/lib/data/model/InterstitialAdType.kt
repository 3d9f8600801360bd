package com.dalrotix.lib.data.model

/**
 * Constant names are the JSON adType strings, matched case-sensitively.
 */
enum class InterstitialAdType {
    interstitial,
    nativeInterstitial,
    inHouseInterstitial
}
