package com.meldelix.babysitterdaycare

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dalrotix.lib.TestHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
            val seen = activity.output.text.length
            runCatching { TestHost.waitUntil(button.text.toString(), 3_000) { activity.output.text.length > seen } }
        }
        println("AdListener and callbacks:\n${activity.output.text}")
        println("Analytics:\n" + TestHost.analyticsEvents().joinToString("\n"))
        controller.pause().stop().destroy()
    }

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
