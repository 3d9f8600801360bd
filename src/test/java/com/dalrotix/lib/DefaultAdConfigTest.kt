package com.dalrotix.lib

import org.junit.Assert.assertEquals
import org.junit.Test

/** The builder's trimming, blank and duplicate dropping, per placement, in order. */
class DefaultAdConfigTest {

    @Test
    fun builderTrimsDropsBlanksAndDuplicatesPerPlacement() {
        val config = DefaultAdConfig.builder()
            .addBannerAd(" b1 ").addBannerAd("b1").addBannerAd("   ").addBannerAd("").addBannerAd("a2")
            .addInterstitialAd("b1").addInterstitialAd("\tb1\n")
            .addNativeLevelCompletedAd("n1")
            .build()

        assertEquals(listOf("b1", "a2"), config.bannerAd.ads!!.map { it!!.adUnitId })
        assertEquals(listOf("b1"), config.interstitialAd.ads!!.map { it!!.adUnitId })
        assertEquals(emptyList<Any>(), config.boxAd.ads)
        // Each placement keeps the adType string the helpers dispatch on.
        assertEquals(listOf("banner", "banner"), config.bannerAd.ads!!.map { it!!.adType })
        assertEquals("interstitial", config.interstitialAd.ads!![0]!!.adType)
        assertEquals("nativeLevelCompleted", config.levelCompletedAd.ads!![0]!!.adType)
    }
}
