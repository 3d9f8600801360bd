/*
 * Fetches ad placements and posts signed install-referrer data through asynchronous Retrofit calls
 * on ApiClient.apiService, reporting each outcome to a caller-supplied callback rather than
 * returning a value. The ad-placement request reads a per-package JSON file from a storage path
 * derived from the API URL. The referrer request adds key, timestamp and HMAC headers before
 * posting. Neither method throws to the caller: failures become null or false.
 */
package com.dalrotix.lib.helpers

import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.data.model.InstallReferrerResponse
import com.dalrotix.lib.data.network.ApiClient
import com.dalrotix.lib.extensions.formatJson
import com.dalrotix.lib.utils.ApiSecurity
import com.dalrotix.lib.utils.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApiHelper {

    /**
     * Every "/api/" in apiUrl becomes "/storage/" and trailing slashes are dropped, so
     * "host/api/v1/" with package "com.app" yields "host/storage/v1/com.app.json".
     */
    fun getAdPlacements(
        apiUrl: String,
        packageName: String,
        callback: (Any?) -> Unit
    ) {

        // Construct the full URL for the ad placements
        val url = apiUrl.replace("/api/", "/storage/")
            .trimEnd('/') + "/" + packageName + ".json"

        // Make the API call to get ad placements
        ApiClient.apiService.getAdPlacements(url).enqueue(object : Callback<AdModel> {
            override fun onResponse(call: Call<AdModel>, response: Response<AdModel>) {
                // Retrofit returns a null body for non-2xx responses, so the caller gets null for
                // HTTP errors as well as network failures.
                callback(response.body())
            }

            override fun onFailure(call: Call<AdModel>, t: Throwable) {
                callback(null)
            }
        })
    }

    fun sendReferrerData(
        referrerData: InstallReferrerData,
        apiUrl: String,
        callback: (Boolean) -> Unit
    ) {

        Log.d("sendReferrerData() called")

        // Seconds since the epoch, not milliseconds, sent as a decimal string.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val appKey = ApiSecurity.PUBLIC_KEY
        val requestBody = GsonBuilder().create().toJson(referrerData)

        Log.d("Actual body = $requestBody")

        Log.d("RequestBody = $requestBody")

        // Generate the HMAC signature
        val dataToSign = "$appKey$timestamp$requestBody"

        Log.d("dataToSign = $dataToSign")

        // The HMAC covers key, timestamp and JSON joined with no separators, so changing their
        // order or the serialization changes the signature.
        val signature = ApiSecurity.generateHmacSHA256(dataToSign)

        // Set headers
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "X-App-Key" to appKey,
            "X-App-Timestamp" to timestamp,
            "X-App-Signature" to signature
        )

        ApiClient.apiService.sendReferrerData(
            apiUrl = apiUrl + "/downloads",
            headers = headers,
            body = referrerData
        ).enqueue(object : Callback<InstallReferrerResponse> {
            override fun onResponse(
                call: Call<InstallReferrerResponse>,
                response: Response<InstallReferrerResponse>
            ) {
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    Log.d(
                        "onResponse() called with: response = ${
                            responseBody?.let {
                                Gson().toJson(
                                    responseBody,
                                    InstallReferrerResponse::class.java
                                )
                            }?.formatJson(4)
                        }"
                    )
                    // A successful HTTP status with a missing body or missing flag still reports
                    // false.
                    callback(
                        responseBody?.success ?: false
                    )

                } else {
                    val error = response.errorBody()
                    // errorBody().string() reads the stream once, so the error text cannot be read
                    // again after logging.
                    Log.e("onResponse() called with: error = ${error?.string()}")
                    callback(false)

                }
            }

            override fun onFailure(call: Call<InstallReferrerResponse>, t: Throwable) {
                Log.e("onFailure() called with: t = ${t.message}")
                callback(false)
            }
        })
    }
}
