/*
 * Date and time helpers built on Calendar, SimpleDateFormat with Locale.US and TimeUnit. They
 * format and parse strings, measure gaps between instants in milliseconds or seconds, test expiry,
 * and check whether the device clock falls inside a daily hour:minute window. Every formatter is
 * created inside the call that uses it, so no formatter is shared between calls. Parsing helpers
 * return null or 0 on empty input and let ParseException escape. The "since" and "until" helpers
 * parse a string with parseDate and then pass it to getAccurateDiffMillis,
 * getNonNegativeDiffMillis or getDiffSeconds.
 */
package jp.evvetro.android.util

import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DateUtil {

    /**
     * Returns epoch millis, so a negative count moves back in time; for example, 60 gives the
     * instant one minute from now.
     */
    fun nowPlusSeconds(seconds: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, seconds)
        return calendar.timeInMillis
    }


    fun toMillis(date: Date?): Long {
        // A null date maps to 0, which callers cannot tell apart from the epoch itself.
        return date?.time ?: 0L
    }

    fun getNonNegativeDiffMillis(dateTo: Date?, dateFrom: Date?): Long {
        if (dateTo == null || dateFrom == null) return 0L
        // The result is clamped at zero, so a dateTo of 1000 and a dateFrom of 1500 give 0 rather
        // than -500.
        return (dateTo.time - dateFrom.time).coerceAtLeast(0L)
    }

    fun getTimeZoneOffset(): String {
        return try {
            // The "Z" pattern yields an RFC 822 offset such as "+0900" for the device's default
            // zone; on failure the method returns an empty string.
            val sdf = SimpleDateFormat("Z", Locale.US)
            sdf.format(Date())
        } catch (e: Exception) {
            LogUtil.logException("[PPDateUtil][timezone] : ${e.message}", e)
            ""
        }
    }

    fun formatMillis(dateInMillis: Long, format: String): String {
        return try {
            // An invalid pattern makes the constructor throw, which is caught, logged and turned
            // into an empty string.
            val sdf = SimpleDateFormat(format, Locale.US)
            sdf.format(Date(dateInMillis))
        } catch (e: Exception) {
            LogUtil.logException("[PPDateUtil][getDateTime2Date] : ${e.message}", e)
            ""
        }
    }

    fun formatNow(formatTemplate: String): String? {
        // The parameter is non-null, so this only rejects an empty template.
        if (formatTemplate.isNullOrEmpty()) return null
        val sdf = SimpleDateFormat(formatTemplate, Locale.US)
        return sdf.format(Date())
    }

    fun formatDate(date: Date?, formatTemplate: String): String {
        // A null date formats the current time in the device's default zone.
        val now = date ?: Date()
        val sdf = SimpleDateFormat(formatTemplate, Locale.US)
        return sdf.format(now)
    }

    @Throws(ParseException::class)
    fun parseDate(stringDate: String?, formatTemplate: String): Date? {
        // The string is read in the device's default zone; DateFormat.parse(String) may stop
        // before the end of the text and throws ParseException only when the start cannot be
        // parsed.
        if (stringDate.isNullOrEmpty() || formatTemplate.isNullOrEmpty()) return null
        val sdf = SimpleDateFormat(formatTemplate, Locale.US)
        return sdf.parse(stringDate)
    }

    @Throws(ParseException::class)
    fun parseDateInTimeZone(stringDate: String, formatTemplate: String, timezone: String): Date? {
        if (stringDate.isNullOrEmpty() || formatTemplate.isNullOrEmpty()) return null
        val sdf = SimpleDateFormat(formatTemplate, Locale.US)
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        sdf.timeZone = TimeZone.getTimeZone(timezone)
        return sdf.parse(stringDate)
    }

    fun isExpired(dateInMillis: Long, expireInSeconds: Long): Boolean {
        val now = Date()
        // A non-positive timestamp or lifetime means the value never expires; for example, a stamp
        // 120000 ms old with a 60 s lifetime gives 120000 > 60000, which is true, while exactly
        // 60000 is not expired.
        return if (0L < dateInMillis && 0L < expireInSeconds) {
            now.time - dateInMillis > TimeUnit.SECONDS.toMillis(expireInSeconds)
        } else {
            false
        }
    }

    @Throws(ParseException::class)
    fun parseDateMillis(dateStr: String?, format: String): Long {
        if (dateStr.isNullOrEmpty()) return 0L
        if (format.isNullOrEmpty()) return 0L

        // An empty format was already rejected, so a null date here cannot come from this
        // function; any value is mapped to 0 below.
        val date = parseDate(dateStr, format)
        return date?.time ?: 0L
    }

    fun getAccurateDiffMillis(dateTo: Date?, dateFrom: Date?): Long {
        if (dateTo == null || dateFrom == null) return 0L
        LogUtil.logInfo("###### [getDiffAccurateTime] dateTo:$dateTo, dateFrom:$dateFrom")
        // Unlike getNonNegativeDiffMillis, this can be negative when dateTo is earlier, and it
        // logs both dates on every call.
        return dateTo.time - dateFrom.time
    }

    // ---------------------- UTC + timezone helpers ----------------------

    fun formatUtcNow(format: String): String? {
        if (format.isNullOrEmpty()) return null
        val sdf = SimpleDateFormat(format, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    fun getTimeZoneNowMillis(timezone: String): Long {
        // The zone changes only Calendar's fields, not the instant, so the result is the current
        // epoch millis.
        val tz = TimeZone.getTimeZone(timezone)
        val calendar = Calendar.getInstance(tz)
        val date = calendar.time
        return date.time
    }

    @Throws(ParseException::class)
    fun parseUtcMillis(dateStr: String?, format: String): Long {
        if (dateStr.isNullOrEmpty() || format.isNullOrEmpty()) return 0L
        // The string is read as UTC wall-clock time, not in the device's zone.
        val date = parseDateInTimeZone(dateStr, format, "UTC")
        return date?.time ?: 0L
    }

    fun getDiffSeconds(dateTo: Date?, dateFrom: Date?): Long {
        if (dateTo == null || dateFrom == null) return 0L
        val diffMs = dateTo.time - dateFrom.time
        // A negative gap gives 0, and the conversion truncates, so 1999 ms becomes 1 s.
        return if (diffMs >= 0L) {
            TimeUnit.MILLISECONDS.toSeconds(diffMs)
        } else {
            0L
        }
    }

    @Throws(ParseException::class)
    fun getMillisSince(dateStrFrom: String): Long {
        if (dateStrFrom.isNullOrEmpty()) return 0L

        // Fixed format, read in the device's default zone.
        val dateFrom = parseDate(
            dateStrFrom,
            "yyyy/MM/dd HH:mm:ss.SSS"
        )

        // This is negative when the parsed time lies in the future.
        return getAccurateDiffMillis(Date(), dateFrom)
    }

    @Throws(ParseException::class)
    fun getMillisSinceWithFormat(dateStrFrom: String, format: String): Long {
        if (dateStrFrom.isNullOrEmpty() || format.isNullOrEmpty()) return 0L

        val sdf = SimpleDateFormat(format, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        // This formats the current instant as UTC wall-clock time and then reparses it in the
        // device's default zone, so dateStrFrom is compared as if it were a UTC wall-clock string;
        // any field the format lacks, such as the date for "HH:mm", drops out of both values.
        val dateInUTC = sdf.format(Date())
        val dateTo = parseDate(dateInUTC, format)
        val dateFrom = parseDate(dateStrFrom, format)

        return getNonNegativeDiffMillis(dateTo, dateFrom)
    }

    @Throws(ParseException::class)
    fun getSecondsSince(dateStrFrom: String): Long {
        if (dateStrFrom.isNullOrEmpty()) return 0L

        val dateFrom = parseDate(
            dateStrFrom,
            "yyyy/MM/dd HH:mm:ss.SSS"
        )

        return getDiffSeconds(Date(), dateFrom)
    }

    /**
     * Get millis until the given time
     */
    @Throws(ParseException::class)
    fun getMillisUntil(dateStrTo: String, format: String): Long {
        // An empty format makes parseDate return null, which gives 0; a time already past also
        // gives 0 through the clamp.
        if (dateStrTo.isNullOrEmpty()) return 0L
        val dateTo = parseDate(dateStrTo, format)
        return getNonNegativeDiffMillis(dateTo, Date())
    }

    /**
     * Get millis since specific time with the format "yyyy/MM/dd HH:mm:ss.SSS"
     */
    @Throws(ParseException::class)
    fun getMillisSinceDefault(dateStrFrom: String): Long {
        // Because this delegates to getMillisSinceWithFormat, the string is taken as UTC
        // wall-clock time.
        return getMillisSinceWithFormat(
            dateStrFrom,
            "yyyy/MM/dd HH:mm:ss.SSS"
        )
    }

    /**
     * Check if current phone time is between fromTime and toTime
     *
     * @param fromTime from time for time range
     * @param toTime   to time for time range
     * @return true if current time is after fromTime and before the end of the toTime minute
     */
    fun isInTimeRange(fromTime: String?, toTime: String?): Boolean {
        // check value fromTime=00:00 & toTime=00:00
        if (TextUtils.isEmpty(fromTime) || TextUtils.isEmpty(toTime) ||
            "00:00" == fromTime && "00:00" == toTime
        ) {
            // A range of 00:00 to 00:00 counts as disabled, not as a whole day.
            return false
        }

        // Non-numeric hour or minute parts throw NumberFormatException, which is caught below and
        // yields false.
        try {
            // current time
            val curTime = Calendar.getInstance()
            // from time setting
            val startCal = Calendar.getInstance()
            // Both bounds start from the current moment, so they are set on today's date and keep
            // its milliseconds.
            startCal.timeInMillis = curTime.timeInMillis
            // set hour, minute from from time setting
            val startTime = fromTime!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            startCal.set(Calendar.HOUR_OF_DAY, startTime[0].toInt())
            startCal.set(Calendar.MINUTE, startTime[1].toInt())
            startCal.set(Calendar.SECOND, 0)
            // end time setting
            val endTime = toTime!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val endCal = Calendar.getInstance()
            endCal.timeInMillis = curTime.timeInMillis
            endCal.set(Calendar.HOUR_OF_DAY, endTime[0].toInt())
            // add 1 minute so that the whole toTime minute is included
            endCal.set(Calendar.MINUTE, endTime[1].toInt() + 1)
            endCal.set(Calendar.SECOND, 0)

            // check if current time is in the time range
            return if (startCal.after(endCal)) {
                // Range over midnight (e.g. from 20:00 to 07:00)
                !(curTime.after(endCal) && curTime.before(startCal))
            } else {
                // Normal range (e.g. from 09:00 to 18:00)
                (curTime.after(startCal)
                        && curTime.before(endCal))
            }
        } catch (nfe: NumberFormatException) {
            LogUtil.logException("[PPDateUtil][isTimeZoneWithCurrentTime] : ${nfe.message}", nfe)
        }

        return false
    }

    @Throws(ParseException::class)
    fun isToday(dateStr: String): Boolean {
        if (TextUtils.isEmpty(dateStr)) return false

        val dateTimeZone = SimpleDateFormat("Z", Locale.US).format(Date())

        val timeZone = TimeZone.getTimeZone(dateTimeZone)

        // Parse the date string
        val utcDateTimeFormat =
            SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply {
                this.timeZone = timeZone
            }

        // Throws ParseException unless the text begins with "yyyy/MM/dd HH:mm:ss".
        val date = utcDateTimeFormat.parse(dateStr)

        val c = Calendar.getInstance(timeZone)
        c.time = date

        val dateFormat =
            SimpleDateFormat("yyyy/MM/dd", Locale.US)

        // Formatting to "yyyy/MM/dd" and reparsing cuts each instant to midnight in the device's
        // default zone, so only calendar days are compared.
        val d1 = dateFormat.parse(dateFormat.format(c.time))
        val d2 = dateFormat.parse(dateFormat.format(Date()))

        // Equal midnights mean dateStr falls on today's date.
        return d2!!.time == d1!!.time
    }
}
