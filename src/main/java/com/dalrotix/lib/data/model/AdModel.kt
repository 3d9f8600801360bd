package com.dalrotix.lib.data.model

import android.view.Gravity
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * Gson model of the ad server's answer. Every constructor parameter has a default, so Kotlin
 * generates a no-arg constructor and Gson keeps these defaults for keys the JSON leaves out.
 */
data class AdModel(
    val packageName: String? = null,
    val primaryColor: Int? = null,
    val secondaryColor: Int? = null,
    val appVersion: Int? = null,
    val internetRequired: Boolean? = null,
    val appDetails: List<AppDetail?>? = null,
    val allAds: AllAds? = null,
    val moreApps: MoreApps? = null
) {

    /**
     * Placements by name. requestThresholdRange is the range of seconds a helper waits after a
     * failed load before it requests the next ad; in JSON it reads {"first": 5, "last": 10}.
     */
    data class AllAds(
        val bannerAd: BannerAd? = null,
        val interstitialAd: InterstitialAd? = null,
        val levelCompleteAd: InterstitialAd? = null,
        val additionalInterstitialAd: InterstitialAd? = null,
        val boxAd: BoxAd? = null,
        val rewardAd: RewardAd? = null,
        val rewardInterstitial: RewardInterstitial? = null,
        val appOpenAd: AppOpenAd? = null,
        val splashBannerAd: SplashBannerAd? = null,
        val inHouseIconAd: InHouseIconAd? = null,
        val requestThresholdRange: IntRange = 5..10
    ) {

        /**
         * One entry of a placement list. adType is the name of a constant of the placement's type
         * enum; apps holds the AppDetail ids an in-house entry may show.
         */
        data class Ad(
            val adType: String? = null,
            val adUnitId: String? = null,
            val apps: List<Int?>? = null
        )

        /**
         * bannerAdPosition is a Gravity, bottom unless the JSON says otherwise.
         */
        data class BannerAd(
            val ads: List<Ad?>? = null,
            val bannerAdPosition: Int = Gravity.BOTTOM,
            val inHouseBannerAdRefresh: Int? = null
        )

        data class BoxAd(val ads: List<Ad?>? = null)

        data class InterstitialAd(
            val ads: List<Ad?>? = null,
            val interstitialThreshold: Int? = null,
            val interstitialCloseTimer: Int? = null
        )

        data class AppOpenAd(val ads: List<Ad?>? = null)

        data class RewardAd(val ads: List<Ad?>? = null)

        data class RewardInterstitial(val ads: List<Ad?>? = null)

        data class SplashBannerAd(val ads: List<Ad?>? = null)

        data class InHouseIconAd(val inHouseIconAdRefresh: Int? = null)
    }

    /**
     * One in-house app. gameOrientation is Constant.portrait or Constant.landscape.
     */
    data class AppDetail(
        val id: Int? = null,
        val name: String? = null,
        val shortDescription: String? = null,
        val packageName: String? = null,
        val appIconUrl: String? = null,
        val primaryColor: Int? = null,
        val secondaryColor: Int? = null,
        val promoImageUrls: List<String?>? = null,
        val appBannerUrls: List<String?>? = null,
        val gameOrientation: String? = null
    ) {

        /**
         * Loads the icon, promo images and banners into Glide's cache, so an in-house screen
         * shows them without waiting.
         */
        fun preloadImagesInCache(activity: FragmentActivity) {
            val urls = listOfNotNull(appIconUrl) +
                    (promoImageUrls?.filterNotNull() ?: emptyList()) +
                    (appBannerUrls?.filterNotNull() ?: emptyList())
            urls.filter { it.isNotBlank() }.forEach { url ->
                Glide.with(activity).load(url).preload()
            }
        }
    }

    data class MoreApps(val enabled: Boolean? = null)
}
