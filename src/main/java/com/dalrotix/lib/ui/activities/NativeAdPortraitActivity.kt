/*
 * Displays the application's stored native ad in the same ActivityNativeAdBinding layout that
 * NativeAdLandscapeActivity uses, with identical logic. The ad comes from BaseApplication.nativeAd
 * on each creation. After MyAdActivity has applied inset handling through setContentView, the
 * asset views are bound to the NativeAdView. The timer button's close listener is the only path
 * that calls finish() once an ad is shown.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.R
import com.dalrotix.lib.databinding.ActivityNativeAdBinding
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd

class NativeAdPortraitActivity : MyAdActivity() {

    private lateinit var binding: ActivityNativeAdBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNativeAdBinding.inflate(layoutInflater)
        // Passing binding.root here routes through MyAdActivity's overridden setContentView, so
        // the root receives system-bar padding and the top and bottom scrims are added.
        setContentView(binding.root)

        // Back press is ignored; the ad is closed through the timer button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })

        // Either a non-BaseApplication application or a null nativeAd ends the activity
        // immediately, before any view is populated.
        val app = application as? BaseApplication
        val nativeAd = app?.nativeAd
        if (nativeAd != null) {
            binding.timerButton.setOnCloseClickListener {
                finish()
            }
            populateNativeAdView(nativeAd)
        } else {
            finish()
        }
    }

    /**
     * The order matters: the views are assigned their asset roles and given text, media and an
     * icon, and only then does setNativeAd attach the ad.
     */
    private fun populateNativeAdView(nativeAd: NativeAd) {
        val mediaView = binding.nativeAdView.findViewById<MediaView>(R.id.ad_media)
        binding.nativeAdView.mediaView = mediaView
        binding.nativeAdView.headlineView = binding.nativeAdView.findViewById(R.id.ad_headline)
        binding.nativeAdView.bodyView = binding.nativeAdView.findViewById(R.id.ad_body)
        binding.nativeAdView.callToActionView =
            binding.nativeAdView.findViewById(R.id.ad_call_to_action)

        val icon = binding.nativeAdView.findViewById<ImageView>(R.id.ad_app_icon)
        icon.clipToOutline = true
        binding.nativeAdView.iconView = icon

        (binding.nativeAdView.headlineView as TextView).text = nativeAd.headline
        mediaView.setMediaContent(nativeAd.mediaContent)

        // INVISIBLE keeps the space of an absent body or call-to-action button, whereas an absent
        // icon is set to GONE and takes no space.
        if (nativeAd.body == null) {
            binding.nativeAdView.bodyView?.visibility = View.INVISIBLE
        } else {
            binding.nativeAdView.bodyView?.visibility = View.VISIBLE
            (binding.nativeAdView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            binding.nativeAdView.callToActionView?.visibility = View.INVISIBLE
        } else {
            binding.nativeAdView.callToActionView?.visibility = View.VISIBLE
            (binding.nativeAdView.callToActionView as Button).text = nativeAd.callToAction
        }
        if (nativeAd.icon == null) {
            binding.nativeAdView.iconView?.visibility = View.GONE
        } else {
            (binding.nativeAdView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            binding.nativeAdView.iconView?.visibility = View.VISIBLE
        }

        binding.nativeAdView.setNativeAd(nativeAd)

        // A null mediaContent or a controller without video skips this block, so callbacks are
        // only registered for video ads.
        val mediaContent = nativeAd.mediaContent
        val vc = mediaContent?.videoController
        if (vc != null && vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
            }
        }
    }
}
