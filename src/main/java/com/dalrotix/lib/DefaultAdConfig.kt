/*
 * Collects ad settings and ad unit ids through a chained builder, then turns them into a
 * configuration whose fields are all read-only properties. Each add method tags the id with its
 * slot's ad type string and sends it through one shared helper. That helper trims the id and drops
 * it if it is blank or already in that slot. Calls may come in any order, and build may be called
 * more than once. Each result copies the lists as they stand at that moment.
 */
package com.dalrotix.lib

import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.AdditionalInterstitialType
import com.dalrotix.lib.data.model.AppOpenAdType
import com.dalrotix.lib.data.model.BannerAdType
import com.dalrotix.lib.data.model.BoxAdType
import com.dalrotix.lib.data.model.InterstitialAdType
import com.dalrotix.lib.data.model.LevelCompleteAdType
import com.dalrotix.lib.data.model.RewardedAdType
import com.dalrotix.lib.data.model.RewardedInterstitialAdType

/**
 * The constructor is private, so instances come only from Builder.build. The level-completed and
 * additional-interstitial slots reuse the InterstitialAd container, and differ from the main
 * interstitial slot only by property and by each Ad's adType string.
 */
class DefaultAdConfig private constructor(
    val enablePushNotification: Boolean,
    val internetRequired: Boolean,
    val isCollapsible: Boolean,
    val bannerAd: AdModel.AllAds.BannerAd,
    val boxAd: AdModel.AllAds.BoxAd,
    val interstitialAd: AdModel.AllAds.InterstitialAd,
    val levelCompletedAd: AdModel.AllAds.InterstitialAd,
    val additionalInterstitialAd: AdModel.AllAds.InterstitialAd,
    val appOpenAd: AdModel.AllAds.AppOpenAd,
    val rewardedAd: AdModel.AllAds.RewardAd,
    val rewardedInterstitialAd: AdModel.AllAds.RewardInterstitial
) {

    companion object {
        fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * Every setter and add method returns this, so calls chain; nothing is checked until an id is
     * added.
     */
    class Builder() {

        /**
         * Defaults used when no setter is called: push notifications and collapsible off, internet
         * required on.
         */
        private var enablePushNotification: Boolean = false
        private var isCollapsible: Boolean = false
        private var internetRequired: Boolean = true
        /**
         * One list per slot, kept in insertion order, so the first id added stays first in the
         * built config.
         */
        private val bannerAds = mutableListOf<AdModel.AllAds.Ad>()
        private val boxAds = mutableListOf<AdModel.AllAds.Ad>()
        private val interstitialAds = mutableListOf<AdModel.AllAds.Ad>()
        private val levelCompletedAds = mutableListOf<AdModel.AllAds.Ad>()
        private val additionalInterstitialAds = mutableListOf<AdModel.AllAds.Ad>()
        private val appOpenAds = mutableListOf<AdModel.AllAds.Ad>()
        private val rewardedAds = mutableListOf<AdModel.AllAds.Ad>()
        private val rewardedInterstitialAds = mutableListOf<AdModel.AllAds.Ad>()

        fun enablePushNotification(enablePushNotification: Boolean): Builder {
            this.enablePushNotification = enablePushNotification
            return this
        }

        fun setInternetRequired(internetRequired: Boolean): Builder {
            this.internetRequired = internetRequired
            return this
        }

        /**
         * The add methods differ only in the ad type string and the target list. An empty, blank
         * or repeated id is ignored silently, and the builder is still returned.
         */
        fun addBannerAd(adUnitId: String): Builder {
            addUniqueTrimmed(BannerAdType.banner.toString(), adUnitId, bannerAds)
            return this
        }

        fun addBoxAd(adUnitId: String): Builder {
            addUniqueTrimmed(BoxAdType.box.toString(), adUnitId, boxAds)
            return this
        }

        fun addInterstitialAd(adUnitId: String): Builder {
            addUniqueTrimmed(InterstitialAdType.interstitial.toString(), adUnitId, interstitialAds)
            return this
        }

        /**
         * Ids added here are tagged nativeLevelCompleted, while build places them in an
         * InterstitialAd container.
         */
        fun addNativeLevelCompletedAd(adUnitId: String): Builder {
            addUniqueTrimmed(
                LevelCompleteAdType.nativeLevelCompleted.toString(),
                adUnitId,
                levelCompletedAds
            )
            return this
        }

        fun addAdditionalInterstitialAd(adUnitId: String): Builder {
            addUniqueTrimmed(
                AdditionalInterstitialType.additionalInterstitial.toString(),
                adUnitId,
                additionalInterstitialAds
            )
            return this
        }

        fun addAppOpenAd(adUnitId: String): Builder {
            addUniqueTrimmed(AppOpenAdType.appOpenAd.toString(), adUnitId, appOpenAds)
            return this
        }

        fun addRewardedAd(adUnitId: String): Builder {
            addUniqueTrimmed(RewardedAdType.reward.toString(), adUnitId, rewardedAds)
            return this
        }

        fun addRewardedInterstitialAd(adUnitId: String): Builder {
            addUniqueTrimmed(
                RewardedInterstitialAdType.rewardInterstitial.toString(),
                adUnitId,
                rewardedInterstitialAds
            )
            return this
        }

        /**
         * Only copied into the built config; no builder logic reads it.
         */
        fun isCollapsible(isCollapsible: Boolean): Builder {
            this.isCollapsible = isCollapsible
            return this
        }

        /**
         * The duplicate check compares trimmed ids within this one list, so the same id may still
         * sit in two different slots. Example: adding " abc " then "abc" leaves one entry with id
         * abc, and adding "   " adds nothing.
         */
        private fun addUniqueTrimmed(
            adType: String,
            adUnitId: String,
            list: MutableList<AdModel.AllAds.Ad>
        ) {
            val trimmedAdUnitId = adUnitId.trim()
            if (trimmedAdUnitId.isNotEmpty() &&
                list.none { it.adUnitId == trimmedAdUnitId }
            ) {
                list.add(
                    AdModel.AllAds.Ad(
                        adType = adType,
                        adUnitId = trimmedAdUnitId
                    )
                )
            }
        }

        /**
         * Each list is copied with toList, so ids added after build do not reach an already built
         * config. A slot with no ids gets a container with an empty list.
         */
        fun build(): DefaultAdConfig {
            return DefaultAdConfig(
                enablePushNotification = enablePushNotification,
                internetRequired = internetRequired,
                bannerAd = AdModel.AllAds.BannerAd(
                    ads = bannerAds.toList()
                ),
                boxAd = AdModel.AllAds.BoxAd(
                    ads = boxAds.toList()
                ),
                interstitialAd = AdModel.AllAds.InterstitialAd(
                    ads = interstitialAds.toList()
                ),
                levelCompletedAd = AdModel.AllAds.InterstitialAd(
                    ads = levelCompletedAds.toList()
                ),
                additionalInterstitialAd = AdModel.AllAds.InterstitialAd(
                    ads = additionalInterstitialAds.toList()
                ),
                appOpenAd = AdModel.AllAds.AppOpenAd(
                    ads = appOpenAds.toList()
                ),
                rewardedAd = AdModel.AllAds.RewardAd(
                    ads = rewardedAds.toList()
                ),
                rewardedInterstitialAd = AdModel.AllAds.RewardInterstitial(
                    ads = rewardedInterstitialAds.toList()
                ),
                isCollapsible = isCollapsible
            )
        }
    }
}
