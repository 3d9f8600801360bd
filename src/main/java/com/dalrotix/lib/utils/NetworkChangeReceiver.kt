package com.dalrotix.lib.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the connectivity broadcasts that [NetworkManager] registers for and tells its listener.
 */
class NetworkChangeReceiver(private val listener: OnConnectivityChangeListener) : BroadcastReceiver() {

    interface OnConnectivityChangeListener {
        fun onConnectivityChanged()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        listener.onConnectivityChanged()
    }
}
