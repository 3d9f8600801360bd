package com.dalrotix.lib.ui.activities

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.R
import com.dalrotix.lib.adapters.ViewPagerImageAdapter
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.databinding.ActivityLandscapeForLandscapeGameBinding
import com.dalrotix.lib.extensions.ViewPagerExtensions
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * In-house ad for a landscape game on a landscape screen: the app passed as JSON in
 * the intent, with its screenshots turning by themselves. Without that app the activity finishes
 * at once and logs nothing.
 */
internal open class LandscapeActivityForLandscapeGame : MyAdActivity() {
    /** The layout, its code in analytics and store links, and whether side pages peek in. */
    protected open val layoutRes = R.layout.activity_landscape_for_landscape_game
    protected open val adLayout = "LALGame"
    protected open val showSidePages = false

    /**
     * Held as a field so onDestroy can stop the auto-scroll. It stays null when onCreate finished
     * early.
     */
    private var adapter: ViewPagerImageAdapter? = null
    // Both layouts hold the same views, so one binding serves both screens.
    val binding by lazy { ActivityLandscapeForLandscapeGameBinding.bind(layoutInflater.inflate(layoutRes, null)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Back presses are ignored, leaving the timer button as the way out.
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

        val timer = intent.getIntExtra(
            Constant.Keys.KEY_CLOSE_BUTTON_TIMER,
            Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER
        )
        val adType = intent.getStringExtra(Constant.Keys.KEY_AD_TYPE) ?: Constant.NO_AD_TYPE

        if (inHouseAd != null) {
            val mapData = mapOf(
                "adType" to adType,
                "adLayout" to adLayout
            )

            // The ad's own colour wins, then the application's.
            val primaryColor = inHouseAd.primaryColor
                ?: (applicationContext as? BaseApplication)?.primaryColor
            setStatusBarColor(inHouseAd.secondaryColor)

            binding.btnInstall.applyTint(primaryColor)
            binding.ivAppIcon.load(inHouseAd.appIconUrl.orEmpty())
            binding.tvAppTitle.text = inHouseAd.name
            binding.tvAppDescription.text = inHouseAd.shortDescription

            // Null URLs are removed and the order is shuffled.
            val imageUrls = inHouseAd.promoImageUrls?.filterNotNull()?.shuffled() ?: emptyList()

            adapter = ViewPagerImageAdapter(imageUrls)
            with(ViewPagerExtensions) {
                binding.pagerScreenshot.addCarouselEffect(true, showSidePages)
            }
            binding.pagerScreenshot.adapter = adapter

            // Swiping is disabled, so pages change only through auto-scroll.
            binding.pagerScreenshot.setUserInputEnabled(false)
            adapter?.startAutoScroll(3)

            binding.root.setOnClickListener {
                AnalyticsManager.logEvent(this, "adClk", mapData)
                Utils.openAppInPlayStore(this, inHouseAd.packageName.orEmpty(), adType, adLayout)
            }

            binding.timerButton.setDuration(timer)
            primaryColor?.let {
                binding.timerButton.setCircleColor(it)
            }
            binding.timerButton.setOnCloseClickListener {
                finish()
            }

            AnalyticsManager.logEvent(this, "adImp", mapData)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        adapter?.stopAutoScroll()
        super.onDestroy()
    }
}
