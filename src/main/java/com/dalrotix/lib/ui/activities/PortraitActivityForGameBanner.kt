/*
 * Shows a full-screen promotion for one app, read from a JSON AppDetail in the launching intent,
 * with its icon, title, description, one randomly picked banner image and a countdown close
 * button. If the JSON extra is missing, the activity finishes at once. A tap anywhere on the root
 * logs an "adClk" event and opens the store page. The impression event and the click event share
 * one map. Back presses are swallowed.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.databinding.ActivityPortraitForGameBannerBinding
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class PortraitActivityForGameBanner : MyAdActivity() {
    val binding by lazy { ActivityPortraitForGameBannerBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Empty on purpose, so back does nothing and only the timer button closes the
                // screen.
                override fun handleOnBackPressed() {
                    //no back button
                }
            })


        val jsonAppDetails = intent.getStringExtra(Constant.Keys.KEY_GAME_TO_SHOW)
        val inHouseAd = if (jsonAppDetails != null) {
            Gson().fromJson<AppDetail>(
                jsonAppDetails,
                object : TypeToken<AppDetail>() {}.type
            )
        } else null

        val timer = intent.getIntExtra(Constant.Keys.KEY_CLOSE_BUTTON_TIMER, Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER)

        // Kept local here; the click lambda below captures it.
        val adType = intent.getStringExtra(Constant.Keys.KEY_AD_TYPE) ?: Constant.NO_AD_TYPE


        if (inHouseAd != null) {

            val mapData = mapOf(
                "adType" to adType,
                "adLayout" to "PABanner"
            )

            // Ad color first, then the application's color if it is a BaseApplication, else null,
            // in which case the circle color is left as is.
            val primaryColor = inHouseAd.primaryColor
                ?: (applicationContext as? BaseApplication)?.primaryColor
            setStatusBarColor(inHouseAd.secondaryColor)

            binding.btnInstall.applyTint(primaryColor)
            binding.ivAppIcon.load(inHouseAd.appIconUrl.orEmpty())
            binding.tvAppTitle.text = inHouseAd.name
            binding.tvAppDescription.text = inHouseAd.shortDescription

            // Nulls are dropped and one URL is picked at random; a missing or empty list gives
            // null, so ivBanner is never loaded.
            val bannerUrl = inHouseAd.appBannerUrls?.filterNotNull()?.randomOrNull()

            bannerUrl?.let {
                binding.ivBanner.load(it)
            }

            // The whole layout acts as the click target, and each tap logs a click before opening
            // the store.
            binding.root.setOnClickListener {
                AnalyticsManager.logEvent(this, "adClk", mapData)

                Utils.openAppInPlayStore(
                    this,
                    inHouseAd.packageName.orEmpty(),
                    adType,
                    "PABanner"
                )

            }

            binding.timerButton.setDuration(timer)
            primaryColor?.let {
                binding.timerButton.setCircleColor(it)
            }

            binding.timerButton.setOnCloseClickListener {
                finish()
            }

            // The impression is logged only when the ad was parsed and shown.
            AnalyticsManager.logEvent(this, "adImp", mapData)

        } else {
            finish()
        }

    }
}
