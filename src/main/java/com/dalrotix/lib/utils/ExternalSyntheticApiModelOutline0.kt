package com.dalrotix.lib.utils

import android.view.WindowManager
import com.dalrotix.lib.ui.views.NoScrollFocusRelativeLayout

// Helpers that set API-level-specific view and window properties

@Suppress("NOTHING_TO_INLINE")
object ExternalSyntheticApiModelOutline0 {
    /**
     * Passes the autofill importance value i straight to the layout.
     */
    @JvmStatic
    fun m(layout: NoScrollFocusRelativeLayout, i: Int) {
        layout.setImportantForAutofill(i)
    }

    /**
     * Inlined at call sites; assigns the cutout mode to the given params.
     */
    @JvmStatic
    inline fun m(params: WindowManager.LayoutParams, layoutInDisplayCutout: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutout
    }
}
