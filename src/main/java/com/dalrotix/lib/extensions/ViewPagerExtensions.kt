package com.dalrotix.lib.extensions

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

object ViewPagerExtensions {

    /**
     * Carousel look for the screenshot pager: a margin between pages, side pages shrunk when
     * [scaleSidePages] is set, and the neighbours peeking in at both edges when [showSidePages]
     * is set.
     */
    fun ViewPager2.addCarouselEffect(scaleSidePages: Boolean, showSidePages: Boolean) {
        val density = resources.displayMetrics.density
        if (showSidePages) {
            val peek = (resources.displayMetrics.widthPixels * 0.12f).toInt()
            offscreenPageLimit = 1
            (getChildAt(0) as? RecyclerView)?.apply {
                setPadding(peek, 0, peek, 0)
                clipToPadding = false
            }
        }
        val transformer = CompositePageTransformer()
        transformer.addTransformer(MarginPageTransformer((8 * density).toInt()))
        if (scaleSidePages) {
            transformer.addTransformer { page, position ->
                page.scaleY = 1f - 0.15f * abs(position).coerceAtMost(1f)
            }
        }
        setPageTransformer(transformer)
    }
}
