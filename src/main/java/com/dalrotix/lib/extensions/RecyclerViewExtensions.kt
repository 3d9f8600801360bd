package com.dalrotix.lib.extensions

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyclerViewExtensions {

    private const val MARQUEE_STEP_PX = 1
    private const val MARQUEE_FRAME_MS = 16L

    /**
     * Scrolls the list slowly and endlessly to the left while it is attached to a window. The
     * adapter gives the endless part (a very large item count); a list without a layout manager
     * gets a horizontal one.
     */
    fun RecyclerView.addMarqueeEffect(enable: Boolean) {
        if (!enable) return
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        val scroller = object : Runnable {
            override fun run() {
                if (!isAttachedToWindow) return
                scrollBy(MARQUEE_STEP_PX, 0)
                postDelayed(this, MARQUEE_FRAME_MS)
            }
        }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                removeCallbacks(scroller)
                postDelayed(scroller, MARQUEE_FRAME_MS)
            }

            override fun onViewDetachedFromWindow(v: View) {
                removeCallbacks(scroller)
            }
        })
        if (isAttachedToWindow) postDelayed(scroller, MARQUEE_FRAME_MS)
    }
}
