package com.dalrotix.lib.ui.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.dalrotix.lib.BaseApplication

/**
 * Base activity that paints the surroundings (status bar / navigation bar
 * areas outside the system insets) with the host app's [BaseApplication.secondaryColor].
 *
 *  - Edge-to-edge via [WindowCompat.setDecorFitsSystemWindows] (false) and
 *    `FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS`.
 *  - A pair of full-bleed scrim views (top and bottom) sized to the system-bar
 *    insets so the area behind the status bar / navigation bar is painted.
 *  - Inset padding applied directly to the existing content view on all four sides.
 *  - Status-bar / navigation-bar appearance follows the bar color's luminance.
 *
 * Subclasses may call [setStatusBarColor] to override the automatic
 * secondary-color choice.
 */
open class MyAdActivity : AppCompatActivity() {

    /**
     * Null means no override, so desiredStatusBarColor falls back to the application color and
     * then the theme color.
     */
    private var statusBarColor: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This lets content draw behind the status and navigation bars. The insets listener then
        // pads the pane back out of those areas and fills them with scrim views.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    /**
     * Each setContentView overload re-runs the inset setup. The pane it works on is the first
     * child of android.R.id.content, which exists only after a layout is set.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        applySafeAreasAndBarColors()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        applySafeAreasAndBarColors()
    }

    override fun setContentView(view: View?, params: android.view.ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        applySafeAreasAndBarColors()
    }

    /**
     * Relative luminance uses the raw sRGB channels without linearization, with a threshold of
     * 0.5. Example: white gives 1.0 (light) and pure red gives 0.2126 (dark), so dark bar icons
     * are chosen only for light bars.
     */
    private fun isLight(color: Int): Boolean {
        val r = Color.red(color) / 255.0
        val g = Color.green(color) / 255.0
        val b = Color.blue(color) / 255.0
        val luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b
        return luminance >= 0.5
    }

    /**
     * Returns the desired system-bar color for the activity. Priority:
     * 1. Explicit [setStatusBarColor] override
     * 2. Application's secondaryColor (if the host app provided one)
     * 3. Material theme `colorSurface` from the activity context
     */
    protected open fun desiredStatusBarColor(): Int {
        statusBarColor?.let { return it }
        (applicationContext as? BaseApplication)?.secondaryColor?.let { return it }
        return resolveAttrColor(com.google.android.material.R.attr.colorSurface)
    }

    private fun resolveAttrColor(attr: Int): Int {
        // Black is returned when the theme does not resolve colorSurface.
        return com.google.android.material.color.MaterialColors.getColor(this, attr, android.graphics.Color.BLACK)
    }

    /**
     * Passing null clears the override. Re-applying installs a new insets listener, so the color
     * takes effect on the next inset pass.
     */
    protected fun setStatusBarColor(color: Int?) {
        statusBarColor = color
        applySafeAreasAndBarColors()
    }

    private fun applySafeAreasAndBarColors() {
        // Returns without doing anything when no content has been set yet.
        val content = findViewById<FrameLayout>(android.R.id.content) ?: return
        // The pane is read before any scrim is added, and scrims are appended after it, so index 0
        // is the subclass layout.
        val pane = content.getChildAt(0) ?: return

        // Cache the original padding (includes any XML padding + android:padding).
        val initialPadding =
            intArrayOf(pane.paddingLeft, pane.paddingTop, pane.paddingRight, pane.paddingBottom)

        // The bars are made transparent so the scrim views behind them show the chosen color.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Full-bleed scrim views paint the area behind the system bars with the desired color.
        var topScrimView = content.findViewWithTag<View>("topScrim")
        // The tag lookup keeps repeated calls from adding duplicate scrims.
        if (topScrimView == null) {
            topScrimView = View(this).apply { tag = "topScrim" }
            content.addView(topScrimView)
        }
        var bottomScrimView = content.findViewWithTag<View>("bottomScrim")
        if (bottomScrimView == null) {
            bottomScrimView = View(this).apply { tag = "bottomScrim" }
            content.addView(bottomScrimView)
        }

        val topScrim = topScrimView!!
        val bottomScrim = bottomScrimView!!

        ViewCompat.setOnApplyWindowInsetsListener(pane) { v: View, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Pad the root content view so content never extends into the system areas.
            v.setPadding(
                initialPadding[0] + bars.left,
                initialPadding[1] + bars.top,
                initialPadding[2] + bars.right,
                initialPadding[3] + bars.bottom,
            )

            // Alpha is forced to opaque so the luminance check matches what is drawn, with no
            // blending with the content beneath.
            val desired = ensureOpaque(desiredStatusBarColor())
            val desiredNav = ensureOpaque(desired)

            // Paint the system-bar areas via scrim views anchored to the matching window edge.
            topScrim.setBackgroundColor(desired)
            // The scrim height follows the current inset. A newly added scrim stays at zero height
            // until the first inset pass.
            topScrim.frameLayoutParams().apply {
                width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                height = bars.top
                gravity = android.view.Gravity.TOP
            }
            bottomScrim.setBackgroundColor(desiredNav)
            bottomScrim.frameLayoutParams().apply {
                width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                height = bars.bottom
                gravity = android.view.Gravity.BOTTOM
            }

            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = isLight(desired)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                controller.isAppearanceLightNavigationBars = isLight(desiredNav)
            }

            // Insets are returned unconsumed so they keep dispatching to other views.
            insets
        }
        // requestApplyInsets needs an attached view, so when the pane is detached the request
        // waits for attachment.
        if (pane.isAttachedToWindow) {
            pane.requestApplyInsets()
        } else {
            pane.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself first, so it fires only once.
                    v.removeOnAttachStateChangeListener(this)
                    v.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // No-op
                }
            })
        }
    }

    /**
     * Existing FrameLayout params are reused and mutated in place. A view without them gets
     * MATCH_PARENT x 0 params, which are assigned back to it.
     */
    private fun android.view.View.frameLayoutParams(): android.widget.FrameLayout.LayoutParams {
        val lp = layoutParams
        return (lp as? android.widget.FrameLayout.LayoutParams)
            ?: android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                0,
            ).also { layoutParams = it }
    }

    /**
     * Example: 0x80FF0000 becomes 0xFFFF0000.
     */
    private fun ensureOpaque(color: Int): Int {
        // Force the alpha channel to 0xFF
        return (color and 0x00FFFFFF) or 0xFF000000.toInt()
    }
}
