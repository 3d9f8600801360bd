package com.dalrotix.lib.data.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Every call passes its whole URL with @Url, so the base URL is only a placeholder that Retrofit
 * requires.
 */
object ApiClient {
    private const val BASE_URL = "https://adserver.example/"

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
