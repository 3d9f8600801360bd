package com.dalrotix.lib.extensions

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.dalrotix.lib.data.model.AdModel
import com.google.gson.FormattingStyle
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * Re-indents a JSON string by [indentSpaces] spaces. A string that is not JSON is returned as is.
 */
fun String.formatJson(indentSpaces: Int): String {
    return try {
        GsonBuilder()
            .setFormattingStyle(FormattingStyle.PRETTY.withIndent(" ".repeat(indentSpaces)))
            .disableHtmlEscaping()
            .create()
            .toJson(JsonParser.parseString(this))
    } catch (e: Exception) {
        this
    }
}

/**
 * The activity, or null once it is finishing or destroyed.
 */
fun <T : Activity> T.getSafe(): T? = if (isFinishing || isDestroyed) null else this

/**
 * Property form of [getSafe]; its getter gets another JVM name, as getSafe is taken.
 */
val <T : Activity> T.safe: T?
    @JvmName("safeActivity") get() = getSafe()

/**
 * Null for a null, empty or blank string.
 */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/**
 * The apps as one JSON array, as the in-house screens read KEY_GAMES_TO_SHOW.
 */
fun List<AdModel.AppDetail>.toJsonList(): String = Gson().toJson(this)

/**
 * Tints the view's background with [color]; a null color leaves the view as it is.
 */
fun View.applyTint(color: Int?) {
    color?.let { ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(it)) }
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Loads the image at [url] into this view with Glide.
 */
fun ImageView.load(url: String) {
    Glide.with(this).load(url).into(this)
}

/**
 * Detaches the view from its parent on the UI thread (at once when called on it), so it can be
 * added elsewhere. Nothing happens once the activity is finishing or destroyed.
 */
fun View.safeRemoveFromParent(activity: Activity) {
    if (activity.isFinishing || activity.isDestroyed) return
    activity.runOnUiThread {
        (parent as? ViewGroup)?.removeView(this)
    }
}
