/*
 * Shows a full-screen promotion for one app, read from a JSON AppDetail in the launching intent,
 * with its icon, title, description, an endless auto-scrolling row of shuffled promo images and a
 * countdown close button. onCreate reads the intent extras and fills the views, or finishes at
 * once if the JSON extra is missing. A tap on the root view or on any screenshot goes through
 * handleClick. handleClick logs an "adClk" event with the same adType and layout map used for the
 * "adImp" event, then opens the store page for the package. The back button is swallowed, so the
 * timer button is the only way out.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.databinding.ActivityLandscapeForPortraitGame2Binding
import com.dalrotix.lib.databinding.ItemRecyclerviewImageBinding
import com.dalrotix.lib.extensions.RecyclerViewExtensions
import com.dalrotix.lib.extensions.applyTint
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class LandscapeActivityForPortraitGame2 : MyAdActivity() {
    /**
     * Inflated on first access, which is the setContentView call in onCreate, so every later use
     * works on the same view tree.
     */
    val binding by lazy { ActivityLandscapeForPortraitGame2Binding.inflate(layoutInflater) }

    /**
     * Set in onCreate from the intent, falling back to Constant.NO_AD_TYPE, and read later by
     * handleClick; being lateinit, any read before onCreate assigns it throws.
     */
    private lateinit var adType: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // An enabled callback with an empty body consumes every back press while this activity is
        // alive.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    //no back button
                }
            })


        // When this extra is absent inHouseAd stays null and the else branch finishes the activity
        // without showing anything.
        val jsonAppDetails = intent.getStringExtra(Constant.Keys.KEY_GAME_TO_SHOW)
        val inHouseAd = if (jsonAppDetails != null) {
            Gson().fromJson<AppDetail>(
                jsonAppDetails,
                object : TypeToken<AppDetail>() {}.type
            )
        } else null

        // Used only as the countdown length for timerButton; a missing extra gives the library
        // default.
        val timer = intent.getIntExtra(Constant.Keys.KEY_CLOSE_BUTTON_TIMER, Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER)

        adType = intent.getStringExtra(Constant.Keys.KEY_AD_TYPE) ?: Constant.NO_AD_TYPE

        if (inHouseAd != null) {

            // The same map goes to both the impression and the click events, so they can be paired
            // by adType and layout.
            val mapData = mapOf(
                "adType" to adType,
                "adLayout" to "LAPGame2"
            )

            // The ad's own color wins; otherwise the application's color is used if the app is a
            // BaseApplication, else null, in which case the circle color is not set.
            val primaryColor = inHouseAd.primaryColor
                ?: (applicationContext as? BaseApplication)?.primaryColor
            setStatusBarColor(inHouseAd.secondaryColor)

            binding.btnInstall.applyTint(primaryColor)

            binding.ivAppIcon.load(inHouseAd.appIconUrl.orEmpty())
            binding.tvAppTitle.text = inHouseAd.name
            binding.tvAppDescription.text = inHouseAd.shortDescription

            // Null URLs are dropped and the order is reshuffled on each launch; a missing list
            // gives an empty list, for which the adapter reports no items.
            val imageUrls =
                inHouseAd.promoImageUrls?.filterNotNull()?.shuffled() ?: emptyList()

            // Screenshot taps call handleClick too, so they count as ad clicks just like taps on
            // the root.
            binding.rvScreenshots.adapter = ImageAdAdapter(imageUrls) {
                handleClick(mapData, inHouseAd)
            }
            with(RecyclerViewExtensions) {
                binding.rvScreenshots.addMarqueeEffect(true)
            }

            binding.root.setOnClickListener {
                handleClick(mapData, inHouseAd)
            }

            binding.timerButton.setDuration(timer)
            primaryColor?.let {
                binding.timerButton.setCircleColor(it)
            }

            binding.timerButton.setOnCloseClickListener {
                finish()
            }

            // Logged once, after the views are filled, only on the path where the ad JSON was
            // present.
            AnalyticsManager.logEvent(this, "adImp", mapData)

        } else {
            finish()
        }

    }

    /**
     * Called from both the root and the screenshot listeners; it depends on adType having been set
     * in onCreate.
     */
    private fun handleClick(mapData: Map<String, String>, inHouseAd: AppDetail) {
        Log.d("handleClick() called")

        AnalyticsManager.logEvent(this, "adClk", mapData)

        // A missing package name is passed on as an empty string.
        Utils.openAppInPlayStore(
            this,
            inHouseAd.packageName.orEmpty(),
            adType,
            "LAPGame2"
        )
    }

    /**
     * Presents a short image list as an endless strip by reporting a huge item count and mapping
     * each position back into the list.
     */
    internal class ImageAdAdapter(
        private val images: List<String>,
        private val callback: () -> Unit
    ) : RecyclerView.Adapter<ImageAdAdapter.ItemImageViewHolder>() {

        inner class ItemImageViewHolder(val binding: ItemRecyclerviewImageBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemImageViewHolder {
            val binding = ItemRecyclerviewImageBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ItemImageViewHolder(binding)
        }

        override fun getItemCount(): Int {
            // Create virtually unlimited items for infinite scrolling
            // but return 0 if there's no actual data
            return if (images.isEmpty()) 0 else Int.MAX_VALUE
        }

        /**
         * Positions come from holder.adapterPosition and are wrapped by getActualPosition, so any
         * index up to Int.MAX_VALUE lands on a real image.
         */
        override fun onBindViewHolder(holder: ItemImageViewHolder, position: Int) {
            // Map the virtual position to the actual position in our data
            val actualPosition = getActualPosition(holder.adapterPosition)

            // Load the image with the load extension
            holder.binding.ivScreenshot.load(images[actualPosition])

            holder.binding.root.setOnClickListener {
                callback()
            }
        }

        // Convert virtual position to actual data position using modulo
        private fun getActualPosition(position: Int): Int {
            // With 3 images, position 7 gives 7 % 3 = 1, the second image; an empty list never
            // gets here because the item count is then 0.
            return position % images.size
        }

    }
}
