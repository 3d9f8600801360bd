/*
 * Retrofit calls that fetch ad placements and post referrer data, each returning a Call that does
 * nothing until executed or enqueued.
 */
package com.dalrotix.lib.data.network

import com.dalrotix.lib.data.model.AdModel
import com.dalrotix.lib.data.model.InstallReferrerData
import com.dalrotix.lib.data.model.InstallReferrerResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @GET
    fun getAdPlacements(@Url apiUrl: String): Call<AdModel>

    /**
     * Headers are passed per call as a map, so each request can carry different ones.
     */
    @POST
    fun sendReferrerData(
        @Url apiUrl: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: InstallReferrerData
    ): Call<InstallReferrerResponse>


}
