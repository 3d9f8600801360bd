/*
 * Shows a full-screen portrait ad for another app, built from an AdModel.AppDetail that arrives as
 * JSON in the launching intent. onCreate decodes the intent extras and finishes at once if the
 * detail is missing. Otherwise it fills the icon, title, description, tinted install button and an
 * auto-scrolling screenshot pager, then logs an impression. Tapping the root view logs a click and
 * opens the store page. onDestroy stops the auto-scroll that onCreate started.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.adapters.ViewPagerImageAdapter
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.databinding.ActivityPortraitForPortraitGameBinding
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.extensions.ViewPagerExtensions
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PortraitActivityForPortraitGame : MyAdActivity() {

    val binding by lazy { ActivityPortraitForPortraitGameBinding.inflate(layoutInflater) }
    private var adapter: ViewPagerImageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Consumes back presses while the ad is shown
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The empty body with the callback enabled means system back does nothing, so the
            // close click on timerButton is the exit this screen offers.
            override fun handleOnBackPressed() {
            }
        })

        val gameToShowJson = intent.getStringExtra(Constant.Keys.KEY_GAME_TO_SHOW)
        val appDetail = gameToShowJson?.let {
            // Malformed JSON makes Gson throw rather than return null; only an absent extra
            // reaches the finish branch below.
            Gson().fromJson<AdModel.AppDetail>(it, object : TypeToken<AdModel.AppDetail>() {}.type)
        }
        val closeButtonTimer = intent.getIntExtra(Constant.Keys.KEY_CLOSE_BUTTON_TIMER, Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER)
        val adType = intent.getStringExtra(Constant.Keys.KEY_AD_TYPE) ?: Constant.NO_AD_TYPE
        if (appDetail == null) {
            finish()
        } else {
            val analyticLogData = mapOf("adType" to adType, "adLayout" to "PAPGame")
            // The application-wide color is used only when the ad gives none; if it is also null,
            // timerButton keeps its own circle color.
            val primaryColor = appDetail.primaryColor ?: (applicationContext as? BaseApplication)?.primaryColor

            setStatusBarColor(appDetail.secondaryColor)
            binding.btnInstall.applyTint(primaryColor)
            binding.ivAppIcon.load(appDetail.appIconUrl ?: "")
            binding.tvAppTitle.text = appDetail.name
            binding.tvAppDescription.text = appDetail.shortDescription
            
            // Shuffle and handle null URLs at setup
            val imageUrls = appDetail.promoImageUrls?.filterNotNull()?.shuffled() ?: emptyList()

            adapter = ViewPagerImageAdapter(imageUrls)
            with(ViewPagerExtensions) {
                binding.pagerScreenshot.addCarouselEffect(true, true)
            }

            binding.pagerScreenshot.adapter = adapter
            // With swiping off, pages change only through the adapter's auto-scroll.
            binding.pagerScreenshot.setUserInputEnabled(false)

            adapter?.startAutoScroll(3)

            binding.root.setOnClickListener {
                AnalyticsManager.logEvent(this, "adClk", analyticLogData)
                Utils.openAppInPlayStore(this, appDetail.packageName ?: "", adType, "PAPGame")
            }

            binding.timerButton.setDuration(closeButtonTimer)
            primaryColor?.let { binding.timerButton.setCircleColor(it) }
            binding.timerButton.setOnCloseClickListener {
                finish()
            }
            AnalyticsManager.logEvent(this, "adImp", analyticLogData)
        }
    }

    override fun onDestroy() {
        // adapter stays null when onCreate finished early, so the ?. call skips stopping the
        // scroll.
        adapter?.stopAutoScroll()
        super.onDestroy()
    }
}
