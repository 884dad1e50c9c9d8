/*
 * Renders times, counts and byte sizes as strings for list rows and headers. The two formatters
 * hold only style, and the zone comes from the device at each call. Counts use NumberFormat
 * grouping. kilobytes rounds half up, so 1536 bytes gives (1536+512)/1024 = 2, while 100 bytes
 * gives 0 and is raised to 1.
 */
package com.belvatec.remdesk.ui.format

import android.content.Context
import android.text.format.DateUtils
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Shared formatting, so list rows and diff headers agree on how time and
 * numbers render. Like [RunFacts] this is a pure function of the value and
 * what the platform says about it.
 */
object Formatters {

    // The current default locale is captured per call: these are process-
    // lifetime objects, and caching the locale would mean a language switch
    // keeps formatting in the old language.
    private val clock = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    /**
     * Pairs a medium date part with a short time part; dateTime supplies the zone and locale on
     * each call.
     */
    private val dateTime = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM,
        FormatStyle.SHORT,
    )

    /** Short local time, e.g. `14:32`. */
    fun clock(millis: Long): String {
        // Uses the current system zone, so one stored instant shows different wall-clock times on
        // devices in different zones.
        val t = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        return clock.withLocale(Locale.getDefault()).format(t)
    }

    /** Device zone, locale format. */
    fun dateTime(instant: Instant): String =
        dateTime.withLocale(Locale.getDefault())
            .format(instant.atZone(ZoneId.systemDefault()))

    /** "2 hours ago" — the system's own wording, appropriate per locale. */
    fun relative(context: Context, instant: Instant, nowMillis: Long = System.currentTimeMillis()): String {
        val then = instant.toEpochMilli()
        // Minute resolution, so differences under a minute are not reported in seconds, and units
        // are abbreviated where the locale allows.
        return DateUtils.getRelativeTimeSpanString(
            then,
            nowMillis,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE,
        ).toString()
    }

    /** 12,450 — grouping separators are part of readability, not cosmetics. */
    fun integer(value: Long): String = NumberFormat.getIntegerInstance().format(value)

    /** Clamp a count into [Int] range before handing it to a quantity string. */
    fun quantity(value: Long): Int = value.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

    /**
     * Format a byte count as kB, rounded to the nearest kilobyte and never
     * below 1, so a small change shows its real order of magnitude instead
     * of "0".
     */
    fun kilobytes(bytes: Long): String = integer(maxOf(1, (bytes + 512) / 1024))
}
