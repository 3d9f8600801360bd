package com.dalrotix.lib.data.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.databinding.ItemBannerIconAdBinding
import com.dalrotix.lib.extensions.load

/**
 * Icons of the in-house apps for the marquee banner, repeated endlessly. A tap hands the app's
 * package name to [onClick].
 */
class BannerIconAdAdapter(
    private val apps: List<AdModel.AppDetail>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<BannerIconAdAdapter.IconViewHolder>() {

    class IconViewHolder(val binding: ItemBannerIconAdBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val binding = ItemBannerIconAdBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return IconViewHolder(binding)
    }

    // Virtually unlimited items for the endless marquee, none when there is no app.
    override fun getItemCount(): Int = if (apps.isEmpty()) 0 else Int.MAX_VALUE

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val app = apps[position % apps.size]
        holder.binding.ivAppIcon.load(app.appIconUrl ?: "")
        holder.binding.root.setOnClickListener {
            onClick(app.packageName ?: "")
        }
    }
}
