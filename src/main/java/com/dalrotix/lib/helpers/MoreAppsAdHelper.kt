package com.dalrotix.lib.helpers

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.extensions.safe
import com.dalrotix.lib.extensions.toJsonList
import com.dalrotix.lib.ui.activities.GridActivityForAllGameList
import com.dalrotix.lib.utils.Constant
import com.dalrotix.lib.utils.Log

/**
 * Opens the grid of all in-house apps. Construct this before the activity reaches STARTED, since
 * an activity-result launcher is registered during construction.
 */
class MoreAppsAdHelper(private val activity: FragmentActivity) {

    private var allInHouseApps: List<AdModel.AppDetail> = emptyList()
    private var onClose: (() -> Unit)? = null

    // Hands control back to the caller when the grid screen returns.
    private val resultLauncher: ActivityResultLauncher<Intent>? =
        activity.safe?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            Log.d("MoreAppsAdHelper: grid screen closed")
            onClose?.invoke()
            onClose = null
        }

    fun setAdData(adModel: AdModel) {
        Log.d("MoreAppsAdHelper setAdData() called")
        allInHouseApps = adModel.appDetails?.filterNotNull() ?: emptyList()
    }

    /**
     * With no apps to show, or no usable activity, [onClose] runs at once.
     */
    fun showMoreApps(onClose: () -> Unit) {
        Log.d("showMoreApps() called with ${allInHouseApps.size} apps")
        val launcher = resultLauncher
        if (allInHouseApps.isEmpty() || launcher == null || activity.safe == null) {
            onClose()
            return
        }
        this.onClose = onClose
        val intent = Intent(activity, GridActivityForAllGameList::class.java)
        intent.putExtra(Constant.Keys.KEY_GAMES_TO_SHOW, allInHouseApps.toJsonList())
        intent.putExtra(Constant.Keys.KEY_CLOSE_BUTTON_TIMER, Constant.MORE_APPS_CLOSE_BUTTON_TIMER)
        launcher.launch(intent)
    }
}
