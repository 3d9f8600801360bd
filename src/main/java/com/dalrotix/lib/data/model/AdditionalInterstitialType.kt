/*
 * Names the three kinds of additional interstitial ad: plain, native and in-house.
 */
package com.dalrotix.lib.data.model

enum class AdditionalInterstitialType {
    additionalInterstitial,
    nativeAdditionalInterstitial,
    inHouseAdditionalInterstitial
}
