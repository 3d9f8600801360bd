package com.meldelix.babysitterdaycare

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalrotix.lib.AdManager
import com.dalrotix.lib.DefaultAdConfig
import com.dalrotix.lib.ui.dialogs.SplashDialog
import com.dalrotix.lib.utils.Utils

/**
 * Example host: does the game's part. Creates [AdManager] in onCreate, places the views that its
 * listener hands over and has one button per public call, writing each result on screen.
 */
class MainActivity : AppCompatActivity() {

    lateinit var adManager: AdManager
    lateinit var output: TextView
    private lateinit var bannerContainer: FrameLayout
    private lateinit var iconContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        output = TextView(this)
        bannerContainer = FrameLayout(this)
        iconContainer = FrameLayout(this)
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = FrameLayout(this).apply {
            addView(ScrollView(this@MainActivity).apply { addView(buttons) })
            addView(bannerContainer, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            addView(iconContainer, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.CENTER_VERTICAL))
        }
        setContentView(root)

        val config = DefaultAdConfig.builder()
            .addBannerAd("ca-app-pub-3940256099942544/6300978111")
            .addBoxAd("ca-app-pub-3940256099942544/6300978111")
            .addInterstitialAd("ca-app-pub-3940256099942544/1033173712")
            .addNativeLevelCompletedAd("ca-app-pub-3940256099942544/2247696110")
            .addAdditionalInterstitialAd("ca-app-pub-3940256099942544/1033173712")
            .addAppOpenAd("ca-app-pub-3940256099942544/9257395921")
            .addRewardedAd("ca-app-pub-3940256099942544/5224354917")
            .addRewardedInterstitialAd("ca-app-pub-3940256099942544/5354046379")
            .build()

        adManager = AdManager(this, mutableListOf(Utils.getTestDeviceId(this)), config,
            object : AdManager.AdListener {
                override fun onBannerAdLoaded(view: View?, bannerAdPosition: Int) {
                    place(bannerContainer, view, bannerAdPosition)
                    report("banner loaded: ${view?.javaClass?.simpleName}")
                }

                override fun onIconAdLoaded(view: View?) {
                    place(iconContainer, view, Gravity.CENTER)
                    report("icon ad loaded: ${view?.javaClass?.simpleName}")
                }

                override fun onInitializationComplete() = report("initialization complete")
            })
        adManager.init()

        fun button(label: String, action: () -> Unit) =
            buttons.addView(Button(this).apply { text = label; setOnClickListener { action() } })
        button("Box dialog") { adManager.showBoxDialog { report("box dialog: $it") } }
        button("Interstitial") { adManager.showInterstitialAds { report("interstitial closed") } }
        button("Level complete") { adManager.showLevelCompleteAds { report("level complete closed") } }
        button("Additional interstitial") { adManager.showAdditionalInterstitialAd { report("additional interstitial closed") } }
        button("Rewarded") { adManager.showRewardedAds("coins") { id, ok -> report("rewarded $id: $ok") } }
        button("Rewarded interstitial") {
            adManager.showRewardedInterstitialAds("hint") { id, ok -> report("rewarded interstitial $id: $ok") }
        }
        button("More apps") { adManager.showMoreApps() }
        button("Review") { adManager.launchInAppReview() }
        button("Show banner") { adManager.showBanner() }
        button("Hide banner") { adManager.hideBanner() }
        button("Show icon") { adManager.showIconAd() }
        button("Hide icon") { adManager.hideIconAd() }
        button("Splash") { SplashDialog(this).show() }
        buttons.addView(output)
    }

    private fun place(container: FrameLayout, view: View?, gravity: Int) {
        container.removeAllViews()
        (view?.parent as? ViewGroup)?.removeView(view)
        view?.let { container.addView(it, FrameLayout.LayoutParams(-2, -2, gravity)) }
    }

    fun report(line: String) {
        output.append(line + "\n")
    }

    override fun onDestroy() {
        adManager.destroy()
        super.onDestroy()
    }
}
