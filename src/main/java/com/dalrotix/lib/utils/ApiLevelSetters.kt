package com.dalrotix.lib.utils

import android.view.WindowManager
import com.dalrotix.lib.ui.views.NoScrollFocusRelativeLayout

// Helpers that set API-level-specific view and window properties

@Suppress("NOTHING_TO_INLINE")
object ApiLevelSetters {
    /**
     * Passes the autofill importance value straight to the layout.
     */
    @JvmStatic
    fun setImportantForAutofill(layout: NoScrollFocusRelativeLayout, importance: Int) {
        layout.setImportantForAutofill(importance)
    }

    /**
     * Inlined at call sites; assigns the cutout mode to the given params.
     */
    @JvmStatic
    inline fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutout: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutout
    }
}
