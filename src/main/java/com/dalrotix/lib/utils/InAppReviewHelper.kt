/*
 * Wraps the Play in-app review flow. prewarm fetches a ReviewInfo ahead of time and caches it,
 * launch reuses that cache or requests a fresh one, and tryLaunchWith starts the flow on the most
 * recently passed activity. The cache is cleared after every launch attempt, so each ReviewInfo is
 * used once. Both public methods record their activity first, so whichever of them was called last
 * decides where the flow is shown.
 */
package com.dalrotix.lib.utils

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

class InAppReviewHelper(context: Context) {

    /**
     * The manager is built from the application context, so it holds no activity.
     */
    private val appContext = context.applicationContext
    private val manager: ReviewManager = ReviewManagerFactory.create(appContext)
    private val cachedInfo = AtomicReference<ReviewInfo?>()
    /**
     * Held weakly so that a pending request cannot keep a finished activity alive.
     */
    private var lastActivityRef: WeakReference<FragmentActivity>? = null

    fun prewarm(
        activity: FragmentActivity,
        onReady: ((Boolean) -> Unit)? = null
    ) {
        lastActivityRef = WeakReference(activity)

        // Already prewarmed
        if (cachedInfo.get() != null) {
            onReady?.invoke(true)
            return
        }

        manager.requestReviewFlow()
            .addOnCompleteListener { task ->
                val success = task.isSuccessful && task.result != null
                // On failure the cache stays empty and onReady gets false, so a later launch
                // requests again.
                if (success) cachedInfo.set(task.result)
                onReady?.invoke(success)
            }
    }

    fun launch(
        activity: FragmentActivity,
        forceFresh: Boolean = false,
        onComplete: (Boolean) -> Unit
    ) {
        Log.d("launch() called with: forceFresh = $forceFresh")
        lastActivityRef = WeakReference(activity)
        val info = cachedInfo.get()
        // forceFresh skips the cache and always issues a new request.
        if (!forceFresh && info != null) {
            tryLaunchWith(onComplete, info)
            return
        }
        manager.requestReviewFlow()
            .addOnSuccessListener { reviewInfo ->
                Log.d("reviewRequest successListener called")
                cachedInfo.set(reviewInfo)
                tryLaunchWith(onComplete, reviewInfo)
            }
            .addOnFailureListener {
                it.printStackTrace()
                Log.d("reviewRequest failureListener called")
                onComplete(false)
            }
    }

    private fun tryLaunchWith(
        onComplete: (Boolean) -> Unit,
        reviewInfo: ReviewInfo?
    ) {
        Log.d("tryLaunchWith() called")
        val act = lastActivityRef?.get()
        // When the activity is gone, the flow is not launched and onComplete is not called.
        if (act == null || act.isFinishing || act.isDestroyed) return

        if (reviewInfo == null) {
            onComplete(false)
            return
        }

        manager.launchReviewFlow(act, reviewInfo)
            .addOnCompleteListener {
                cachedInfo.set(null) // one-time use
                // A failed launch also completes; the failure listener reports it.
                if (it.isSuccessful) onComplete(true)
            }
            .addOnFailureListener {
                cachedInfo.set(null)
                onComplete(false)
            }
    }
}
