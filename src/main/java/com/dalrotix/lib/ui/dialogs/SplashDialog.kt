/*
 * Shows a full-screen, non-cancelable loading dialog with a frame animation and a caption that
 * cycles through fixed messages. onCreate inflates the layout, sets up the window for immersive
 * edge-to-edge display and picks up the image's AnimationDrawable. onStart starts that animation
 * and posts the caption runnable, and onStop stops both; the runnable reads the binding, so it
 * relies on onCreate having run first.
 */
package com.dalrotix.lib.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.dalrotix.lib.databinding.ActivitySplashBinding
import com.dalrotix.lib.extensions.visible

class SplashDialog(context: Context) :
    Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    private lateinit var binding: ActivitySplashBinding
    /**
     * Stays null when the image's drawable is not an AnimationDrawable, which turns the start and
     * stop calls into no-ops.
     */
    private var animationDrawable: AnimationDrawable? = null

    private val loadingMessages = listOf(
        "LOADING",
        "PLEASE WAIT",
        "JUST A MOMENT",
        "GETTING READY",
        "ALMOST DONE"
    )

    var currentIndex = 0
    val handler = Handler(Looper.getMainLooper())
    val delayMillis = 2000L // 2 seconds

    private val updateTextRunnable = object : Runnable {
        override fun run() {
            // The modulo wraps the ever-growing index over the five messages, e.g. currentIndex 7
            // gives 7 % 5 = 2, "JUST A MOMENT".
            val newText = loadingMessages[currentIndex % loadingMessages.size]

            // Fade out, swap the text, fade back in
            binding.tvMessage.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    binding.tvMessage.text = newText
                    binding.tvMessage.animate().alpha(1f).setDuration(300)
                }

            // Each run reschedules itself every 2000 ms, so the loop ends only when onStop removes
            // the callback; the index is not reset there, so a restart continues with the next
            // message.
            currentIndex++
            handler.postDelayed(this, delayMillis)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setCancelable(false)

        // Content is set only after requestWindowFeature, which must run before any content view
        // is added.
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Transparent background and fullscreen layout
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Lets the layout extend into display-cutout areas on API 28 and above.
                attributes?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }

        binding.ivLoading.visible()
        binding.tvMessage.visible()

        // Load the AnimationDrawable
        animationDrawable = binding.ivLoading.drawable as? AnimationDrawable
    }

    override fun onStart() {
        super.onStart()
        animationDrawable?.start()

        handler.post(updateTextRunnable)

    }

    override fun onStop() {
        animationDrawable?.stop()
        handler.removeCallbacks(updateTextRunnable)
        super.onStop()
    }
}
