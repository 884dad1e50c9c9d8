/*
 * Turns an HTTP error status and its JSON body into an ApiError. code pulls the "error" entry out
 * of the body, and toApiError combines that code with the status to pick a variant. Malformed
 * bodies produce no code instead of an exception.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object ErrorBodies {
    fun code(body: String): String? {
        // The error entry may be an object carrying a "code" field or a bare string, and a blank
        // result counts as absent.
        val error = errorElement(body) ?: return null
        return when (error) {
            is JsonObject -> (error["code"] as? JsonPrimitive)?.contentOrNull
            is JsonPrimitive -> error.contentOrNull
            else -> null
        }?.ifBlank { null }
    }

    private fun errorElement(body: String): JsonElement? {
        return try {
            // Invalid JSON and a non-object root both raise IllegalArgumentException, since
            // SerializationException is a subclass, so either case returns null.
            remDeskJson.parseToJsonElement(body).jsonObject["error"]
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun toApiError(status: Int, body: String): ApiError {
        val code = code(body)
        // The checks run in order: 404 wins whatever the code is, and a 503 with an unlisted or
        // missing code falls through to Server. For example, 409 with no code gives
        // Client("http_409", 409).
        return when {
            status == 404 -> ApiError.NotFound
            status == 503 && code == "journal_unavailable" -> ApiError.Unavailable
            status == 503 && code == "push_disabled" -> ApiError.PushDisabled
            status == 503 && code == "kill_switch" -> ApiError.KillSwitch
            status == 503 && (code == "replies_not_configured" || code == "reply_store_unavailable") ->
                ApiError.Client(code, status)
            status in 400..499 -> ApiError.Client(code ?: "http_$status", status)
            else -> ApiError.Server(status)
        }
    }
}
