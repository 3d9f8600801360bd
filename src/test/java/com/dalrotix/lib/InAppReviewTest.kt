/*
 * Calls InAppReviewHelper directly and then through AdManager, both times with the real review
 * library. With no Play Store present, each must report false.
 */
package com.dalrotix.lib

import com.dalrotix.lib.TestHost.waitUntil
import com.dalrotix.lib.utils.InAppReviewHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The real review library, with no Play Store here, reports failure. */
@RunWith(RobolectricTestRunner::class)
class InAppReviewTest {

    @Test
    fun reviewWithoutPlayStoreReportsFalse() {
        val activity = TestHost.launch().get()
        var result: Boolean? = null
        // The callback arrives asynchronously, so the looper is run until it sets result.
        InAppReviewHelper(activity).launch(activity) { result = it }
        waitUntil("review result") { result != null }
        assertEquals(false, result)

        activity.adManager.launchInAppReview()
        // This path reports its result only as a DalrotixLib log line, so the test waits for that
        // exact message.
        waitUntil("review result from AdManager") {
            ShadowLog.getLogsForTag("DalrotixLib").any { it.msg == "launchInAppReview() called with: result: false" }
        }
    }
}
