package com.dalrotix.lib.utils

import android.app.AlertDialog
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import com.dalrotix.lib.R
import com.dalrotix.lib.databinding.DialogNoInternetBinding
import com.dalrotix.lib.extensions.getSafe

/**
 * Owns at most one no-internet dialog and one connectivity receiver for this activity;
 * disconnect() releases both.
 */
class NetworkManager(
    private val activity: FragmentActivity,
    private val isInternetRequired: Boolean
) {
    private var dialog: AlertDialog? = null
    private var networkChangeReceiver: NetworkChangeReceiver? = null

    interface NetworkChangeListener {
        fun onNetworkChanged(isConnected: Boolean)
    }

    /**
     * Runs the check at construction, so a required but missing connection shows the dialog before
     * any listener is registered.
     */
    init {
        checkInternetConnection()
    }

    /**
     * Listens for network state changes and triggers the provided listener.
     * Registers the internal NetworkChangeReceiver.
     *
     * @param listener The listener to be notified when network connectivity changes.
     */
    fun listenNetworkChange(listener: NetworkChangeListener?) {
        // Prevent registering multiple times if already listening
        if (networkChangeReceiver != null) return


        // Each broadcast first updates the dialog, then reports a fresh availability reading to
        // the listener; a null listener still gets the dialog handling.
        networkChangeReceiver = NetworkChangeReceiver(object : NetworkChangeReceiver.OnConnectivityChangeListener {
            override fun onConnectivityChanged() {
                Log.d("onConnectivityChanged() called")
                this@NetworkManager.checkInternetConnection() // Re-check state internally
                // Notify the external listener safely
                listener?.onNetworkChanged(this@NetworkManager.isInternetAvailable())
            }
        })

        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        // Register receiver only if activity context is still valid
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.registerReceiver(networkChangeReceiver, intentFilter)
        }
    }

    /**
     * Checks the current internet connection status and shows/hides the dialog
     * based on whether internet is required and available.
     */
    private fun checkInternetConnection() {
        Log.d("checkInternetConnection() called with isConnected: ${isInternetAvailable()}")
        // Available hides the dialog; unavailable shows it only when isInternetRequired is true;
        // otherwise nothing changes.
        if (isInternetAvailable()) {
            // Internet is available, hide dialog
            hideDialog()
        } else if (isInternetRequired) {
            // Internet is required but unavailable, show dialog
            showNoInternetDialog()
        }
        // If internet is not required and unavailable, do nothing
    }

    /**
     * Shows a non-cancelable dialog indicating that an internet connection is required.
     * Prevents showing multiple dialogs.
     */
    private fun showNoInternetDialog() {
        // Do not show if dialog is already displayed
        if (dialog != null) return

        if (activity.isFinishing || activity.isDestroyed) return // Don't show if activity is closing

        // Use activity context for LayoutInflater and AlertDialog
        val displayView = DialogNoInternetBinding.inflate(LayoutInflater.from(activity)).root
        // The dialog field is set only once the dialog is shown, and it is what blocks a second
        // dialog.
        dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
            .setView(displayView)
            .setCancelable(false) // Make dialog non-cancelable
            .show()

        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Hides the no-internet dialog if it is currently showing.
     */
    private fun hideDialog() {
        // Dismiss only if activity is active
        // On a finishing or destroyed activity the dialog field stays set, so showNoInternetDialog
        // keeps returning early.
        if (!activity.isFinishing && !activity.isDestroyed) {
            dialog?.dismiss() // Use safe call
            dialog = null
        }
    }

    /**
     * Checks if there is an active internet connection.
     *
     * @return True if internet is connected or connecting, false otherwise.
     */
    fun isInternetAvailable(): Boolean {
        // Query the connectivity service only while the activity is still usable
        val connectivityManager = activity.getSafe()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null connectivity manager and a null active network both count as offline.
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Cleans up resources: unregisters the receiver and dismisses any shown dialog.
     */
    fun disconnect() {
        // Exceptions from hiding or unregistering are printed, not rethrown.
        try {
            // Dismissed here even on a finishing or destroyed activity, whose window it would leak
            dialog?.dismiss()
            dialog = null
            if (networkChangeReceiver != null) {
                // Unregistered even from the activity's onDestroy, where it is already marked destroyed
                activity.unregisterReceiver(networkChangeReceiver)
                // Cleared so a later listenNetworkChange can register again.
                networkChangeReceiver = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
