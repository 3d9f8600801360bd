/*
 * Starts Firebase and turns on crash reporting when the process starts, and holds app-wide ad
 * state: a cached native ad, two optional colors and an app-open flag.
 */
package com.dalrotix.lib

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

open class BaseApplication : Application() {

    public var nativeAd: NativeAd? = null
    var primaryColor: Int? = null
    var secondaryColor: Int? = null
    var canShowAppOpen = true
    override fun onCreate() {
        super.onCreate()
        // Initializes only when no Firebase app exists yet, so a second initializeApp for the
        // default app is never attempted.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
    }
}
