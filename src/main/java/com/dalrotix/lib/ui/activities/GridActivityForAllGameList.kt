/*
 * Reads an app list from the intent's JSON extra and shows each app as an icon-and-name cell in a
 * grid. It sets RESULT_OK and finishes when the timer button's close listener fires. onCreate
 * parses the extras and builds one analytics map, which is used for the impression event and,
 * through the adapter callback and handleClick, for every click event. GameGridAdapter holds the
 * parsed list and reports each tapped app back to the activity. The ad type read in onCreate is
 * kept in a field for handleClick.
 */
package com.dalrotix.lib.ui.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalrotix.lib.AnalyticsManager
import com.dalrotix.lib.BaseApplication
import com.dalrotix.lib.data.model.AdModel.AppDetail
import com.dalrotix.lib.databinding.ActivityGridForAllGameListBinding
import com.dalrotix.lib.databinding.ItemGridGameBinding
import com.dalrotix.lib.extensions.load
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Log
import com.dalrotix.lib.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Grid of all in-house apps passed as a JSON list in the intent; a tap opens that app's store
 * page. Without apps the activity finishes at once and logs nothing.
 */
internal class GridActivityForAllGameList : MyAdActivity() {
    /**
     * Created on first access, which is the setContentView call in onCreate, so the screen and all
     * later lookups share one instance.
     */
    val binding by lazy { ActivityGridForAllGameListBinding.inflate(layoutInflater) }

    /**
     * lateinit: it is assigned in onCreate before the adapter exists, so no tap can reach
     * handleClick before it has a value.
     */
    private lateinit var adType: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Back presses are ignored, leaving the timer button as the way out.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    //no back button
                }
            })

        // A missing extra leaves apps null. The safe call covers fromJson returning null, and
        // filterNotNull drops null array entries, so the adapter only gets real AppDetail objects.
        val jsonApps = intent.getStringExtra(Constant.Keys.KEY_GAMES_TO_SHOW)
        val apps = if (jsonApps != null) {
            Gson().fromJson<List<AppDetail?>>(
                jsonApps,
                object : TypeToken<List<AppDetail?>>() {}.type
            )?.filterNotNull()
        } else null

        // When the caller sent no timer, the interstitial close-button timer constant is used.
        val timer = intent.getIntExtra(
            Constant.Keys.KEY_CLOSE_BUTTON_TIMER,
            Constant.INTERSTITIAL_CLOSE_BUTTON_TIMER
        )
        // Without an ad-type extra, NO_AD_TYPE is used in both the analytics map and the store
        // link.
        adType = intent.getStringExtra(Constant.Keys.KEY_AD_TYPE) ?: Constant.NO_AD_TYPE

        if (!apps.isNullOrEmpty()) {
            // Built once and shared by the impression event and every click event, so both report
            // the same adType and adLayout pair.
            val mapData = mapOf(
                "adType" to adType,
                "adLayout" to "GridAllGame"
            )

            // About one column per 120 dp of width, at least two.
            val spanCount = (resources.configuration.screenWidthDp / 120).coerceAtLeast(2)
            // Worked example for the span count: a 360 dp wide screen gives 360 / 120 = 3 columns,
            // while 200 dp gives 1, which is raised to 2.
            binding.rvGames.layoutManager = GridLayoutManager(this, spanCount)
            binding.rvGames.adapter = GameGridAdapter(apps) { app ->
                handleClick(mapData, app)
            }

            // The duration comes from the intent. The circle colour is set only when the
            // application is a BaseApplication with a non-null primaryColor.
            binding.timerButton.setDuration(timer)
            (applicationContext as? BaseApplication)?.primaryColor?.let {
                binding.timerButton.setCircleColor(it)
            }
            binding.timerButton.setOnCloseClickListener {
                // RESULT_OK is set before finish, so the caller's activity-result callback gets
                // it. Since back presses are swallowed, this listener is how the grid ends with a
                // result.
                setResult(RESULT_OK)
                finish()
            }

            // Logged on each onCreate that has apps, so a recreated activity logs a second
            // impression.
            AnalyticsManager.logEvent(this, "adImp", mapData)
        } else {
            // No setResult is called on this path, so the caller receives the default result,
            // RESULT_CANCELED.
            finish()
        }
    }

    private fun handleClick(mapData: Map<String, String>, app: AppDetail) {
        Log.d("handleClick() called with: packageName = ${app.packageName}")

        // Uses the same map as the impression, so clicks and impressions can be matched by adType
        // and adLayout.
        AnalyticsManager.logEvent(this, "adClk", mapData)

        // A null package name is passed as an empty string. "GridAllGame" matches the adLayout
        // value in mapData.
        Utils.openAppInPlayStore(this, app.packageName.orEmpty(), adType, "GridAllGame")
    }

    /**
     * One cell per app: its icon and name.
     */
    internal class GameGridAdapter(
        private val apps: List<AppDetail>,
        private val callback: (AppDetail) -> Unit
    ) : RecyclerView.Adapter<GameGridAdapter.GameViewHolder>() {

        inner class GameViewHolder(val binding: ItemGridGameBinding) :
            RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
            /**
             * attachToParent is false because RecyclerView adds the cell itself. Passing the
             * parent still gives the cell layout params from the grid.
             */
            val binding = ItemGridGameBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return GameViewHolder(binding)
        }

        /**
         * Each app gets exactly one cell, and the list is fixed for the adapter's lifetime.
         */
        override fun getItemCount(): Int = apps.size

        /**
         * Runs again whenever a holder is reused. It replaces the icon, title and click listener,
         * so a recycled cell never keeps an earlier app's listener.
         */
        override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
            val app = apps[position]
            // A missing icon URL is passed to Glide as an empty string.
            holder.binding.ivAppIcon.load(app.appIconUrl.orEmpty())
            holder.binding.tvAppTitle.text = app.name
            holder.binding.root.setOnClickListener {
                callback(app)
            }
        }
    }
}
