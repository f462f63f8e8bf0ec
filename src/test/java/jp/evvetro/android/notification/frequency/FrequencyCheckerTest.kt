/*
 * Checks FrequencyChecker.canPush against one notice's push interval and push limit, using
 * last-push times written in the SDK's stored UTC form.
 */
package jp.evvetro.android.notification.frequency

import jp.evvetro.android.data.entity.NotificationDataEntity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FrequencyCheckerTest {

    // A notice's own limits (the per-notice check of a tag notification): pushed again only once
    // its push interval has passed since the last push, and no more than its push limit.
    @Test
    fun pushWaitsForItsIntervalAndStopsAtItsLimit() {
        val config = FrequencyConfig().apply { pushIntervalTime = 60; pushLimit = 3 }
        val notice = NotificationDataEntity().apply { notifiedCount = 1 }

        // 10 minutes since the last push is under the 60-minute interval, so false; 120 minutes
        // passes it with 1 of 3 pushes made.
        assertFalse(FrequencyChecker.canPush(config, notice, minutesAgo(10)))
        assertTrue(FrequencyChecker.canPush(config, notice, minutesAgo(120)))
        // At 3 of 3 the limit refuses, even after the interval.
        notice.notifiedCount = 3
        assertFalse(FrequencyChecker.canPush(config, notice, minutesAgo(120)))
    }

    /** A last-push time as the SDK stores it (UTC). */
    private fun minutesAgo(minutes: Long): String {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        // UTC and Locale.US, so the string matches the stored form whatever the machine's zone and
        // locale.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(System.currentTimeMillis() - minutes * 60000))
    }
}
