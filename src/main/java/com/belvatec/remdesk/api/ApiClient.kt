/*
 * Wraps OkHttp calls to the mobile API endpoints and decodes their JSON replies into response
 * types. Each public method gives send a lambda that builds the request from the stored server URL
 * and access token. send runs it on the IO dispatcher, retries once after a token refresh on 401,
 * and maps non-2xx statuses to errors. Transport failures become ApiError.Network and unparseable
 * bodies become ApiError.BadResponse.
 */
package com.belvatec.remdesk.api

import com.belvatec.remdesk.auth.AuthRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The mobile HTTP client. Every request is a bearer-token call built against the stored server.
 *
 * Failure model: any transport trouble becomes [ApiError.Network], and a 401 is retried once after
 * a refresh rotation before surfacing [ApiError.AuthExpired].
 */
class ApiClient(
    private val http: OkHttpClient,
    private val json: Json,
    private val auth: AuthRepository,
) {
    suspend fun session(): SessionResponse = get("api/mobile/session").decode(SessionResponse.serializer())

    /**
     * The limit is sent as a decimal query string, so 20 becomes limit=20, and no range is checked
     * here.
     */
    suspend fun inbox(limit: Int): InboxResponse =
        get("api/mobile/inbox", "limit" to limit.toString()).decode(InboxResponse.serializer())

    suspend fun result(id: String): ResultResponse =
        get("api/mobile/result", "id" to id).decode(ResultResponse.serializer())

    suspend fun task(root: String): TaskResponse =
        get("api/mobile/task", "root" to root).decode(TaskResponse.serializer())

    suspend fun reply(itemId: String, text: String, clientReplyId: String): ReplyResponse {
        // The body is encoded once, outside the lambda, so a retry after a 401 resends the same
        // bytes with the same clientReplyId.
        val body =
            json.encodeToString(ReplyRequest.serializer(), ReplyRequest(itemId, text, clientReplyId))
                .toRequestBody(JSON_MEDIA_TYPE)
        return send { url, token ->
            Request.Builder()
                .url("$url/api/mobile/reply".toHttpUrl())
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
        }.decode(ReplyResponse.serializer())
    }

    /** Register this device for pushes. Always sends `platform: "android"`. */
    suspend fun registerDevice(
        installationId: String,
        fcmToken: String,
        appVersion: String,
    ): DeviceResponse =
        device(
            DeviceRequest(
                action = "register",
                installationId = installationId,
                platform = "android",
                fcmToken = fcmToken,
                appVersion = appVersion,
            ),
        )

    /** Revoke this device's registration. */
    suspend fun revokeDevice(installationId: String): DeviceResponse =
        device(
            DeviceRequest(
                action = "revoke",
                installationId = installationId,
                platform = null,
                fcmToken = null,
                appVersion = null,
            ),
        )

    private suspend fun device(request: DeviceRequest): DeviceResponse {
        val body = json.encodeToString(DeviceRequest.serializer(), request).toRequestBody(JSON_MEDIA_TYPE)
        return send { url, token ->
            Request.Builder()
                .url("$url/api/mobile/devices".toHttpUrl())
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
        }.decode(DeviceResponse.serializer())
    }

    /**
     * Each query pair is added through addQueryParameter, which percent-encodes it, so an id
     * containing spaces or ampersands stays a single value.
     */
    private suspend fun get(path: String, vararg query: Pair<String, String>): String =
        send { url, token ->
            val target =
                "$url/$path".toHttpUrl().newBuilder()
                    .apply { query.forEach { addQueryParameter(it.first, it.second) } }
                    .build()
            Request.Builder()
                .url(target)
                .header("Authorization", "Bearer $token")
                .get()
                .build()
        }

    private suspend fun send(build: (url: String, accessToken: String) -> Request): String =
        withContext(Dispatchers.IO) {
            // Credentials are read on every call, so the server and token come from the repository
            // as it is at send time.
            var creds = auth.credentials()
            var response = execute(build(creds.server, creds.accessToken))
            if (response.status == 401) {
                // The token that drew the 401 is passed in, and a false result ends the call with
                // AuthExpired without a retry.
                if (!auth.refreshAfterUnauthorized(creds.accessToken)) {
                    throw ApiError.AuthExpired
                }
                // Credentials are read again so the retry is built with the rotated token rather
                // than the rejected one.
                creds = auth.credentials()
                response = execute(build(creds.server, creds.accessToken))
                if (response.status == 401) {
                    // A second 401 after a successful refresh marks the session expired before
                    // failing, which limits each call to one retry.
                    auth.markExpired()
                    throw ApiError.AuthExpired
                }
            }
            // Any other status outside 200 to 299, such as 404 or 500, is turned into an error by
            // ErrorBodies from the status and the raw body.
            if (response.status !in 200..299) {
                throw ErrorBodies.toApiError(response.status, response.body)
            }
            response.body
        }

    private suspend fun execute(request: Request): Raw =
        try {
            // The body is read into a string inside use, so the response is closed before it
            // returns, and a missing body becomes an empty string.
            http.newCall(request).await().use { r -> Raw(r.code, r.body?.string().orEmpty()) }
        } catch (e: IOException) {
            throw ApiError.Network(e)
        }

    private fun <T> String.decode(serializer: KSerializer<T>): T =
        try {
            // SerializationException extends IllegalArgumentException, so both malformed JSON and
            // missing fields surface as BadResponse.
            json.decodeFromString(serializer, this)
        } catch (e: IllegalArgumentException) {
            throw ApiError.BadResponse(e)
        }

    private class Raw(val status: Int, val body: String)

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
