/*
 * Shows a full-screen promotion for one app, read from a JSON AppDetail in the launching intent,
 * with its icon, title, description, a carousel of shuffled promo images and a countdown close
 * button. onCreate builds a ViewPagerImageAdapter, stores it in a field and starts its
 * auto-scroll; onDestroy stops it through the same field. If the JSON extra is missing, the
 * activity finishes and the adapter stays null. A tap on the root logs "adClk" and opens the store
 * page. Back presses are ignored.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.adapters.ViewPagerImageAdapter
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.databinding.ActivityPortraitForLandscapeGameBinding
import com.dalrotix.lib.extensions.ViewPagerExtensions
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class PortraitActivityForLandscapeGame : MyAdActivity() {
    /**
     * Held as a field only so onDestroy can stop the auto-scroll. It stays null when no ad was
     * parsed, which makes the safe calls on it do nothing.
     */
    private var adapter: ViewPagerImageAdapter? = null
    val binding by lazy { ActivityPortraitForLandscapeGameBinding.inflate(layoutInflater) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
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
        // Captured by the click lambda and sent with both analytics events.
        val adType = intent.getStringExtra(Constant.Keys.KEY_AD_TYPE) ?: Constant.NO_AD_TYPE

        if (inHouseAd != null) {
            val mapData = mapOf(
                "adType" to adType,
                "adLayout" to "PALGame"
            )

            // Ad color first, then the application's color if it is a BaseApplication, else null,
            // which skips the circle tint.
            val primaryColor = inHouseAd.primaryColor
                ?: (applicationContext as? BaseApplication)?.primaryColor
            setStatusBarColor(inHouseAd.secondaryColor)

            binding.btnInstall.applyTint(primaryColor)
            binding.ivAppIcon.load(inHouseAd.appIconUrl.orEmpty())
            binding.tvAppTitle.text = inHouseAd.name
            binding.tvAppDescription.text = inHouseAd.shortDescription

            // Null URLs are removed and the order changes on each launch; a missing list gives an
            // empty adapter.
            val imageUrls =
                (inHouseAd.promoImageUrls?.filterNotNull()?.shuffled() ?: emptyList())

            adapter = ViewPagerImageAdapter(imageUrls)

            // Setup ViewPager2 with carousel effect
            with(ViewPagerExtensions) {
                binding.pagerScreenshot.addCarouselEffect(true, false)
            }
            // The carousel effect is added to the pager before the adapter is attached.
            binding.pagerScreenshot.adapter = adapter

            // Swiping is turned off, so pages move only through the adapter's auto-scroll.
            binding.pagerScreenshot.setUserInputEnabled(false)
            adapter?.startAutoScroll(3)

            // The root view is the click target, and each tap logs a click before opening the
            // store.
            binding.root.setOnClickListener {
                AnalyticsManager.logEvent(this, "adClk", mapData)

                Utils.openAppInPlayStore(
                    this,
                    inHouseAd.packageName.orEmpty(),
                    adType,
                    "PALGame"
                )
            }

            binding.timerButton.setDuration(timer)
            primaryColor?.let {
                binding.timerButton.setCircleColor(it)
            }

            // Closing is left to the timer button, since back presses are consumed above.
            binding.timerButton.setOnCloseClickListener {
                finish()
            }

            // Logged once, only on the path where the ad was shown.
            AnalyticsManager.logEvent(this, "adImp", mapData)

        } else {
            finish()
        }


    }


    /**
     * Stops the auto-scroll started in onCreate before the activity is torn down; if no ad was
     * shown, the adapter is null and nothing happens.
     */
    override fun onDestroy() {
        adapter?.stopAutoScroll()
        super.onDestroy()
    }


}
