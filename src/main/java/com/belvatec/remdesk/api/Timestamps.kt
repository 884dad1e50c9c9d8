/*
 * Converts timestamp strings to Instant by trying the strict UTC form first, then an
 * offset-bearing form.
 */
package com.belvatec.remdesk.api

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Parse an RFC3339 timestamp into a [Instant], tolerating missing or malformed
 * values. Returns null rather than throwing.
 */
fun parseInstant(value: String): Instant? {
    if (value.isBlank()) return null
    return try {
        Instant.parse(value)
    } catch (_: DateTimeParseException) {
        try {
            // The second attempt keeps the value's own offset and converts it to the same moment
            // in UTC.
            OffsetDateTime.parse(value).toInstant()
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
