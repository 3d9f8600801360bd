package com.meldelix.babysitterdaycare

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dalrotix.lib.TestHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.dalrotix.lib.R
import java.time.Duration

/** Runs the example: README's example command. Starts MainActivity, presses every button, prints what came back. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun runExample() {
        val controller = TestHost.launchInitialized()
        val activity = controller.get()
        println("ad server: ${TestHost.server.baseUrl()}")
        for (button in buttons(activity.window.decorView)) {
            println("-> ${button.text}")
            button.performClick()
            // The box dialog waits for the player: press its positive button
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnPositive)?.takeIf { it.isShown }?.performClick()
            val seen = activity.output.text.length
            runCatching { TestHost.waitUntil(button.text.toString(), 3_000) { activity.output.text.length > seen } }
            // A screen started for a result (the in-house screens, more apps) is shown, then closed
            shadowOf(activity).nextStartedActivityForResult?.let {
                println("   started ${it.intent.component?.shortClassName}")
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
        }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("AdListener and callbacks:\n${activity.output.text}")
        println("Analytics:\n" + TestHost.analyticsEvents().joinToString("\n"))
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
