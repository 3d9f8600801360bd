package com.dalrotix.lib.utils

import android.os.Handler
import android.os.Looper

/**
 * Countdown in whole seconds on the main looper. It can be paused, resumed and stopped, and tells
 * [listener] once when it reaches zero. [tag] names the timer in the log.
 */
class CountdownTimerHelper(
    private val tag: String,
    private val listener: TimerListener
) {

    interface TimerListener {
        fun onTimerFinished()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var remainingSeconds = 0
    private var running = false
    private var paused = false

    private val tick = object : Runnable {
        override fun run() {
            if (remainingSeconds > 0) remainingSeconds--
            if (remainingSeconds > 0) {
                handler.postDelayed(this, ONE_SECOND_MS)
            } else {
                running = false
                paused = false
                Log.d(tag, "onTimerFinished()")
                listener.onTimerFinished()
            }
        }
    }

    /**
     * Starts again from [seconds], dropping any countdown in progress. Zero or less finishes on
     * the next turn of the main looper.
     */
    fun startTimer(seconds: Int) {
        Log.d(tag, "startTimer() called with: seconds = $seconds")
        handler.removeCallbacks(tick)
        remainingSeconds = seconds.coerceAtLeast(0)
        running = true
        paused = false
        if (remainingSeconds == 0) handler.post(tick) else handler.postDelayed(tick, ONE_SECOND_MS)
    }

    /**
     * Holds the countdown; the second in progress starts over on resume.
     */
    fun pauseTimer() {
        if (!running || paused) return
        Log.d(tag, "pauseTimer() called with: remainingSeconds = $remainingSeconds")
        handler.removeCallbacks(tick)
        paused = true
    }

    fun resumeTimer() {
        if (!running || !paused) return
        Log.d(tag, "resumeTimer() called with: remainingSeconds = $remainingSeconds")
        paused = false
        handler.postDelayed(tick, ONE_SECOND_MS)
    }

    fun stopTimer() {
        Log.d(tag, "stopTimer() called")
        handler.removeCallbacks(tick)
        running = false
        paused = false
    }

    /**
     * True from start until the countdown ends or is stopped, paused or not.
     */
    fun isRunning(): Boolean = running

    companion object {
        private const val ONE_SECOND_MS = 1000L
    }
}
