/*
 * The failures of the mobile API as one sealed family, each with the server's error code, so
 * callers can catch one variant or all of them and decide whether a retry may help.
 */
package com.belvatec.remdesk.api

import java.io.IOException

/**
 * A failed API call. [code] follows the server's error codes; [isRetryable] is true only for the
 * transient failures: [Network], [Server] and [Unavailable].
 */
sealed class ApiError(val code: String, cause: Throwable? = null) : Exception(code, cause) {
    /** Whether trying the same call again later may succeed. */
    val isRetryable: Boolean get() = this is Network || this is Server || this is Unavailable

    /** The session is gone: the token was rejected and could not be refreshed. */
    object AuthExpired : ApiError("auth_expired")

    /** The requested item or task does not exist (404). */
    object NotFound : ApiError("not_found")

    /** The server's journal is unavailable (503 journal_unavailable). */
    object Unavailable : ApiError("journal_unavailable")

    /** The server has push turned off (503 push_disabled). */
    object PushDisabled : ApiError("push_disabled")

    /** The server's kill switch is on (503 kill_switch). */
    object KillSwitch : ApiError("kill_switch")

    /** The server could not be reached. */
    class Network(cause: IOException) : ApiError("network", cause)

    /** The reply could not be decoded. */
    class BadResponse(cause: Throwable? = null) : ApiError("bad_response", cause)

    /** A 4xx answer (or a 503 the server names), with the server's code and the HTTP status. */
    class Client(code: String, val status: Int) : ApiError(code)

    /** A 5xx answer without a known code. */
    class Server(status: Int) : ApiError("http_$status")
}
