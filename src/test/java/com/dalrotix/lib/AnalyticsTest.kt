/*
 * Checks the analytics trackers under Robolectric by reading back the lines they log under the
 * FirebaseAnalytics tag and matching them by prefix. Paid ad values enter through
 * AdRevenueTracker.onPaidEvent. Retention and session timing are steered by writing timestamps
 * into the trackers' shared preferences just before the tracker call, and process lifecycle events
 * are fired by hand. The log grows across a test, so most checks count only the lines after a mark
 * taken earlier.
 */
package com.dalrotix.lib

import android.content.Context
import com.dalrotix.lib.TestHost.waitUntil
import com.dalrotix.lib.analytics.AdRevenueTracker
import com.dalrotix.lib.analytics.RetentionTracker
import com.dalrotix.lib.analytics.SessionQualityTracker
import com.dalrotix.lib.analytics.UserPropertyTracker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/** Revenue, user property, session and retention analytics. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * Robolectric's application, used to reach the trackers' shared preferences and to initialize
     * the trackers.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Analytics lines logged since [mark] whose event or property name is [name]. */
    private fun logged(name: String, mark: Int = 0) =
        TestHost.analyticsEvents().drop(mark).filter { it.startsWith("event $name {") || it.startsWith("property $name=") }

    /**
     * Converts dollars to micros, so 0.12 becomes 120_000. toLong truncates toward zero.
     */
    private fun paid(usd: Double) = AdRevenueTracker.onPaidEvent(AdValue(3, "USD", (usd * 1_000_000).toLong()), "unit", "banner")

    @Test
    fun paidEventsOfShownAdReachAnalyticsAndTotals() {
        val activity = TestHost.launchInitialized().get()
        // Marks the log size so only events caused by this interstitial are counted.
        val mark = TestHost.analyticsEvents().size
        // The total may already hold revenue from earlier paid events, such as the banner, so the
        // test checks how much it grows.
        val before = AdRevenueTracker.getCumulativeUsd()

        activity.adManager.showInterstitialAds { activity.report("interstitial closed") }
        waitUntil("interstitial closed") { activity.output.text.contains("interstitial closed") }

        val events = logged("ad_paid_event", mark)
        assertTrue(events.toString(), events.any { "ad_format=interstitial_" in it })
        // Takes each event's value field up to the next comma or brace and sums them. The total
        // must grow by exactly this sum.
        val sum = events.sumOf { Regex(", value=([^,}]+)").find(it)!!.groupValues[1].toDouble() }
        assertEquals(before + sum, AdRevenueTracker.getCumulativeUsd(), 1e-6)

        // background ends the session, foreground counts the day of return
        app.getSharedPreferences("retention_tracker", Context.MODE_PRIVATE).edit()
            .putLong("install_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit()
        // The cast depends on the process lifecycle being a LifecycleRegistry, which lets the test
        // fire events directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Stop after start ends the session: exactly one session_end since the mark.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(1, logged("session_end", mark).size)
        // The next start is a foreground one day after the backdated install time, so it logs
        // d1_return once.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(1, logged("d1_return", mark).size)
    }

    @Test
    fun revenueMilestonesFireOnceEach() {
        AdRevenueTracker.init(app)
        // A single 0.12 event crosses 0.01, 0.05 and 0.1 at once. Each gets its own ltv_milestone
        // line, in ascending order, and 0.1 also gets its ltv_0_1 event.
        paid(0.12)
        assertEquals(listOf("0.01", "0.05", "0.1"), logged("ltv_milestone").map { Regex("milestone_usd=([^,]+)").find(it)!!.groupValues[1] })
        assertEquals(1, logged("ltv_0_1").size)
        // The total reaches 1.02, crossing 0.25, 0.5 and 1.0. That gives three more milestones,
        // six in all, each with its named event once.
        paid(0.9)
        assertEquals(6, logged("ltv_milestone").size)
        assertEquals(listOf(1, 1, 1), listOf("ltv_0_25", "ltv_0_5", "ltv_1_0").map { logged(it).size })
        // At 1.03 no new threshold is crossed, and milestones already passed are not logged again.
        paid(0.01)
        assertEquals(6, logged("ltv_milestone").size)

        // a zero-value impression counts, adds nothing and logs nothing
        val events = TestHost.analyticsEvents().size
        val impressions = AdRevenueTracker.getSessionImpressions()
        paid(0.0)
        assertEquals(impressions + 1, AdRevenueTracker.getSessionImpressions())
        // 0.12 + 0.9 + 0.01 = 1.03. The zero event leaves it unchanged.
        assertEquals(1.03, AdRevenueTracker.getCumulativeUsd(), 1e-6)
        assertEquals(events, TestHost.analyticsEvents().size)
    }

    @Test
    fun ltvBucketsAndCountryTiers() {
        // Each bucket's lower bound is inclusive: 0.05 is low and 0.25 is mid, while 0.049 and
        // 0.2499 stay in the bucket below.
        val ltv = listOf(0.049 to "new", 0.05 to "low", 0.2499 to "low", 0.25 to "mid", 0.999 to "mid",
            1.0 to "high", 4.99 to "high", 5.0 to "whale")
        ltv.forEach { UserPropertyTracker.onLtvChanged(app, it.first) }
        // "low" appears twice in a row, so the property is logged on every call, not only when the
        // bucket changes.
        assertEquals(ltv.map { "property ltv_bucket=${it.second}" }, logged("ltv_bucket"))

        // Codes in either case map to the same tier, and the empty code falls to tier4.
        val tiers = listOf("us" to "tier1", "JP" to "tier1", "nz" to "tier2", "Om" to "tier2", "br" to "tier3",
            "MY" to "tier3", "IN" to "tier4", "" to "tier4")
        tiers.forEach { UserPropertyTracker.setCountryTier(app, it.first) }
        assertEquals(tiers.map { "property country_tier=${it.second}" }, logged("country_tier"))
    }

    @Test
    fun dayNRetentionFiresEachDayOnce() {
        RetentionTracker.init(app)
        val prefs = app.getSharedPreferences("retention_tracker", Context.MODE_PRIVATE)
        fun returnAfter(days: Long) {
            // Backdates install by whole days plus one minute, so the elapsed time is clearly past
            // the day boundary, then reports a foreground.
            prefs.edit().putLong("install_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - 60_000).commit()
            RetentionTracker.onAppForeground()
        }
        val returns = { TestHost.analyticsEvents().filter { Regex("event d\\d+_return ").containsMatchIn(it) } }

        // The first foreground with no stored install time logs first_open_tracked and stores the
        // time, but logs no return.
        RetentionTracker.onAppForeground()
        assertEquals(1, logged("first_open_tracked").size)
        assertTrue(prefs.getLong("install_ms", 0) > 0)
        assertEquals(0, returns().size)

        // Eight days after install, the days not yet fired (1, 2, 3, 7) all fire on this one
        // return, in order. Day 14 is not reached yet.
        returnAfter(8)
        assertEquals(listOf("d1", "d2", "d3", "d7"), returns().map { it.substringAfter("event ").substringBefore("_") })
        returnAfter(8)
        // Returning again at day 8 or at day 13 fires nothing new, because each day fires only
        // once.
        returnAfter(13)
        assertEquals(4, returns().size)
        // Day 14 adds exactly one event. first_open_tracked stays at one.
        returnAfter(14)
        assertEquals(5, returns().size)
        assertEquals(1, logged("d14_return").size)
        assertEquals(1, logged("first_open_tracked").size)
    }

    @Test
    fun sessionQualityThresholds() {
        AdRevenueTracker.init(app)
        SessionQualityTracker.init(app)
        val prefs = app.getSharedPreferences("session_quality_tracker", Context.MODE_PRIVATE)
        /** A session of [durationMs] with [impressions] paid impressions, then its end: whether it was high quality. */
        fun session(durationMs: Long, impressions: Int, rewarded: Int = 0): Boolean {
            SessionQualityTracker.onSessionStart()
            // Impressions reach the session tracker through AdRevenueTracker's paid events, which
            // is why both are initialized.
            repeat(impressions) { paid(0.001) }
            repeat(rewarded) { SessionQualityTracker.onRewardedCompleted() }
            prefs.edit().putLong("session_start_ms", System.currentTimeMillis() - durationMs).commit()
            val high = logged("high_quality_session").size
            SessionQualityTracker.onSessionEnd()
            return logged("high_quality_session").size > high
        }

        // These three cases show a high quality session needs at least 180 s and at least two
        // impressions.
        assertTrue(session(180_000, 2))
        assertEquals(false, session(179_000, 2))
        assertEquals(false, session(600_000, 1))
        // Every end logs session_end, whatever its quality.
        assertEquals(3, logged("session_end").size)
        assertTrue(logged("session_end").last().contains("ad_impressions=1, duration_sec=600,"))

        // the second end of one session is skipped
        SessionQualityTracker.onSessionEnd()
        assertEquals(3, logged("session_end").size)

        // rewarded completions, when a minimum is set
        try {
            // With the nulls, 200 s and two impressions still pass the other limits, so only the
            // rewarded minimum of 1 decides the outcome.
            SessionQualityTracker.configure(null, null, 1)
            assertEquals(false, session(200_000, 2))
            assertTrue(session(200_000, 2, rewarded = 1))
        } finally {
            // Resets the minimum to zero even if an assertion failed.
            SessionQualityTracker.configure(null, null, 0)
        }
    }
}
