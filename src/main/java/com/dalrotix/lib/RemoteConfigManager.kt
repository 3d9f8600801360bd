package com.dalrotix.lib

import com.dalrotix.lib.utils.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Fetches and activates Firebase Remote Config on construction, then hands the ad server's base
 * URL to [callback]: "" when the key is unset or the fetch fails, so the caller keeps its default.
 */
class RemoteConfigManager(callback: (String) -> Unit) {

    companion object {
        private const val KEY_BASE_URL = "base_url"
    }

    init {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            val baseUrl = if (task.isSuccessful) remoteConfig.getString(KEY_BASE_URL) else ""
            Log.d("RemoteConfigManager fetched: successful = ${task.isSuccessful}, $KEY_BASE_URL = $baseUrl")
            callback(baseUrl)
        }
    }
}
