/*
 * Checks two UI pieces against Robolectric's paused main looper, so every layout pass, focus
 * scroll and timed post happens only inside an idle or idleFor call. NoScrollFocusRelativeLayout
 * is measured by putting a field 5000px down inside it within a ScrollView and comparing the
 * scroll after focus with a plain RelativeLayout's. SplashDialog is measured by stepping the clock
 * and reading its message text at set times.
 */
package com.dalrotix.lib

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dalrotix.lib.ui.dialogs.SplashDialog
import com.dalrotix.lib.ui.views.NoScrollFocusRelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The splash dialog and the focus-safe layout. */
@RunWith(RobolectricTestRunner::class)
class LayoutTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Scroll of a ScrollView after a field far below its top, inside [holder], takes focus. */
    private fun scrollAfterFocus(holder: ViewGroup): Int {
        val field = EditText(activity)
        // Width -1 is MATCH_PARENT; the 5000 top margin puts the 100px-high field well below the
        // visible part.
        holder.addView(field, RelativeLayout.LayoutParams(-1, 100).apply { topMargin = 5000 })
        val scroll = ScrollView(activity).apply { addView(holder) }
        activity.setContentView(scroll)
        // Layout has to run before focus, or there is no position to scroll to.
        shadowOf(Looper.getMainLooper()).idle()
        field.requestFocus()
        // requestChildFocus is the call a parent gets when a child takes focus, and where
        // scrolling to that child starts.
        holder.requestChildFocus(field, field)
        shadowOf(Looper.getMainLooper()).idle()
        return scroll.scrollY
    }

    @Test
    fun childFocusNeverScrollsParents() {
        // The plain layout scrolls, which shows the setup can scroll at all; only then does the 0
        // below mean anything.
        assertTrue(scrollAfterFocus(RelativeLayout(activity)) > 0)
        assertEquals(0, scrollAfterFocus(NoScrollFocusRelativeLayout(activity)))
    }

    @Test
    fun splashDialogAnimatesAndCyclesMessagesEvery2s() {
        SplashDialog(activity).show()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.height)
        val loading = dialog.findViewById<ImageView>(R.id.ivLoading).drawable as AnimationDrawable
        assertTrue(loading.isRunning)
        val message = dialog.findViewById<TextView>(R.id.tvMessage)
        // Reads at 0.7, 2.7, 4.7, 6.7, 8.7 and 10.7 s, each between two 2 s changes, so a read
        // never falls on a change.
        val seen = (0 until 6).map {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (it == 0) 700 else 2000))
            message.text.toString()
        }
        // Five messages, then the sixth read at 10.7 s wraps round to "LOADING".
        assertEquals(listOf("LOADING", "PLEASE WAIT", "JUST A MOMENT", "GETTING READY", "ALMOST DONE", "LOADING"), seen)
        dialog.dismiss()
        // Dismissing must stop the loading animation as well as hide the dialog.
        assertFalse(loading.isRunning)
    }
}
