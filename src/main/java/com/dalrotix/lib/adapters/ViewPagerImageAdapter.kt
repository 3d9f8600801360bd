package com.dalrotix.lib.adapters

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dalrotix.lib.databinding.ItemViewpagerImageBinding
import com.dalrotix.lib.extensions.load

/**
 * Pages of a ViewPager2, one image URL each. The pager is the parent of the RecyclerView this
 * adapter is attached to, so [startAutoScroll] works once the adapter is set on a pager.
 */
class ViewPagerImageAdapter(private val urls: List<String>) :
    RecyclerView.Adapter<ViewPagerImageAdapter.ImageViewHolder>() {

    class ImageViewHolder(val binding: ItemViewpagerImageBinding) :
        RecyclerView.ViewHolder(binding.root)

    private var pager: ViewPager2? = null
    private val handler = Handler(Looper.getMainLooper())
    private var intervalMillis = 0L

    /**
     * Moves to the next page, back to the first after the last, and schedules itself again.
     */
    private val scrollRunnable = object : Runnable {
        override fun run() {
            val pager = pager ?: return
            if (itemCount > 1) pager.currentItem = (pager.currentItem + 1) % itemCount
            handler.postDelayed(this, intervalMillis)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding = ItemViewpagerImageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ImageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.binding.ivImage.load(urls[position])
    }

    override fun getItemCount(): Int = urls.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        pager = recyclerView.parent as? ViewPager2
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        stopAutoScroll()
        pager = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Turns the page every [seconds] seconds until [stopAutoScroll].
     */
    fun startAutoScroll(seconds: Int) {
        stopAutoScroll()
        intervalMillis = seconds * 1000L
        handler.postDelayed(scrollRunnable, intervalMillis)
    }

    fun stopAutoScroll() {
        handler.removeCallbacks(scrollRunnable)
    }
}
