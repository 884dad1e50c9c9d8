/*
 * Lists verification outcomes, each tied to its wire string. A custom serializer maps them to and
 * from plain JSON strings instead of using the enum constant names.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable(with = VerificationSerializer::class)
enum class Verification(val wire: String) {
    Pass("pass"),
    Fail("fail"),
    None("none"),
    Reported("reported");

    companion object {
        /** Tolerant: an unknown/absent string decodes to Reported (never crashes the client). */
        fun fromWire(value: String?): Verification =
            entries.firstOrNull { it.wire == value } ?: Reported
    }
}
