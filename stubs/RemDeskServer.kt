/*
 * A stand-in for the RemDesk server (OAuth + mobile API) for local runs and tests. It serves the
 * sign-in service's /oauth/register, /authorize, /token and /revoke and the app's /api/mobile
 * endpoints on 127.0.0.1, from the items and session of stubs/server-data.json. Clients, codes,
 * tokens, replies and devices live in memory; tokens are random and checked on every call, PKCE
 * S256 is verified, refresh tokens rotate, and task facts are computed from the task's runs. It is
 * written from the app's callers and uses no class of the app, so it also runs on its own (main).
 */
package com.belvatec.remdesk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.US_ASCII
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A small working RemDesk server. [start] binds it to 127.0.0.1:[port] (0 = any free port) and
 * returns its base URL; all state is kept in memory and guarded by one lock.
 */
class RemDeskServer(
    dataFile: File = File("stubs/server-data.json"),
    private val port: Int = System.getProperty("remdesk.stub.port")?.toIntOrNull() ?: 0,
) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val session = data.getValue("session").jsonObject
    private val lock = Any()
    private val random = SecureRandom()
    private val log = ArrayList<String>()

    /** Inbox items by id, as the app receives them. */
    private val items = LinkedHashMap<String, JsonObject>()
    /** Report markdown and URL by item id, expanded from each item's "result". */
    private val reports = HashMap<String, Report>()
    /** Registered clients: client_id to its redirect URIs. */
    private val clients = HashMap<String, List<String>>()
    private val codes = HashMap<String, Code>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, Grant>()
    /** Stored replies by (item id, client_reply_id), so a repeated send is recognised. */
    private val replies = HashMap<Pair<String, String>, JsonObject>()
    /** Registered devices by installation_id. */
    private val devices = HashMap<String, Device>()

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        data.getValue("items").jsonArray.forEach { add(it.jsonObject, it.jsonObject.long("seq")) }
    }

    /** "METHOD /path" of every request received, in order. */
    val requests: List<String>
        get() = synchronized(lock) { log.toList() }

    /** The FCM token of each registered device, by installation_id. */
    val registeredTokens: Map<String, String>
        get() = synchronized(lock) { devices.mapValues { it.value.fcmToken } }

    /** While true, authorize answers error=access_denied. */
    @Volatile
    var denyAuthorization: Boolean = false

    /** Binds 127.0.0.1:port and returns the base URL, "http://127.0.0.1:PORT". */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
        val pool = Executors.newCachedThreadPool()
        server.executor = pool
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        http = server
        executor = pool
        return "http://$HOST:${server.address.port}"
    }

    /** Stops listening and ends the request threads. */
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
    }

    /** Rejects (401) every access token issued so far; refresh tokens still work. */
    fun expireAccessTokens() = synchronized(lock) { accessTokens.clear() }

    /** Every refresh token issued so far is refused (invalid_grant). */
    fun revokeRefreshTokens() = synchronized(lock) { refreshTokens.clear() }

    /** Adds one inbox item (a JSON object as in the data file) as the newest. */
    fun publish(item: String) = synchronized(lock) {
        val seq = (items.values.maxOfOrNull { it.long("seq") } ?: 0L) + 1
        add(Json.parseToJsonElement(item).jsonObject, seq)
    }

    /**
     * Keeps the item without its "result" and with the report state the app reads: available and
     * bytes come from the expanded markdown, kind, complete and reason from the data.
     */
    private fun add(raw: JsonObject, seq: Long) {
        val id = raw.str("id")
        val result = raw["result"] as? JsonObject
        if (result != null) {
            reports[id] = Report(expand(result), result.str("url"))
        } else {
            reports.remove(id)
        }
        val markdown = reports[id]?.markdown
        val report = buildJsonObject {
            (raw["report"] as? JsonObject)?.forEach { (key, value) -> put(key, value) }
            put("available", markdown != null)
            put("bytes", markdown?.toByteArray()?.size ?: 0)
        }
        items[id] =
            JsonObject(raw - "result" + ("seq" to JsonPrimitive(seq)) + ("report" to report))
    }

    /** The result's lines, then its repeated block "times" times with {n} counting from 1. */
    private fun expand(result: JsonObject): String = buildString {
        result.strings("lines").forEach { append(it).append('\n') }
        val repeat = result["repeat"] as? JsonObject ?: return@buildString
        for (n in 1..repeat.long("times")) {
            repeat.strings("lines").forEach { append(it.replace("{n}", n.toString())).append('\n') }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        val query = form(exchange.requestURI.rawQuery)
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val answer = synchronized(lock) {
            log += "$method $path"
            // Malformed JSON and non-object bodies raise IllegalArgumentException.
            try {
                route("$method $path", query, body, authorization)
            } catch (_: IllegalArgumentException) {
                failure(400, "invalid_request")
            }
        }
        answer.location?.let { exchange.responseHeaders.add("Location", it) }
        val bytes = answer.body?.toString()?.toByteArray()
        if (bytes == null) {
            exchange.sendResponseHeaders(answer.status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun route(
        call: String,
        query: Map<String, String>,
        body: String,
        authorization: String?,
    ): Answer {
        when (call) {
            "POST /oauth/register" -> return register(body)
            "GET /oauth/authorize" -> return authorize(query)
            "POST /oauth/token" -> return token(form(body))
            "POST /oauth/revoke" -> return revoke(form(body))
        }
        if (!call.substringAfter(' ').startsWith("/api/mobile/")) return failure(404, "not_found")
        val grant = bearer(authorization) ?: return failure(401, "invalid_token")
        if (SCOPE_READ !in grant.scopes) return failure(403, "insufficient_scope")
        return when (call) {
            "GET /api/mobile/session" -> ok(buildJsonObject {
                session.forEach { (key, value) -> put(key, value) }
                put("server_time", now())
            })
            "GET /api/mobile/inbox" -> inbox(query["limit"])
            "GET /api/mobile/result" -> result(query["id"])
            "GET /api/mobile/task" -> task(query["root"])
            "POST /api/mobile/reply" -> reply(grant, body)
            "POST /api/mobile/devices" -> devices(body)
            else -> failure(404, "not_found")
        }
    }

    // ── OAuth ────────────────────────────────────────────────────────────────────

    /** Dynamic client registration; every redirect URI must use the app's scheme. */
    private fun register(body: String): Answer {
        val request = Json.parseToJsonElement(body).jsonObject
        val redirects = request.strings("redirect_uris")
        if (redirects.isEmpty() || redirects.any { it.substringBefore(':', "") !in APP_SCHEMES }) {
            return failure(400, "invalid_redirect_uri")
        }
        val clientId = newToken()
        clients[clientId] = redirects
        return Answer(201, buildJsonObject {
            put("client_id", clientId)
            put("client_name", request.str("client_name"))
            put("redirect_uris", JsonArray(redirects.map(::JsonPrimitive)))
        })
    }

    /**
     * No page: answers 302 to the redirect URI with a code bound to the client, redirect URI, S256
     * challenge and scope, or with an error. An unknown client or redirect URI gets no redirect.
     */
    private fun authorize(query: Map<String, String>): Answer {
        val clientId = query["client_id"].orEmpty()
        val redirectUri = query["redirect_uri"].orEmpty()
        if (clients[clientId]?.contains(redirectUri) != true) return failure(400, "invalid_request")
        val scopes = query["scope"].orEmpty().split(' ').filter { it.isNotEmpty() }
            .ifEmpty { listOf(SCOPE_READ) }
        val challenge = query["code_challenge"].orEmpty()
        val outcome = when {
            query["response_type"] != "code" -> "error" to "unsupported_response_type"
            query["code_challenge_method"] != "S256" || challenge.isEmpty() ->
                "error" to "invalid_request"
            !SCOPES.containsAll(scopes) -> "error" to "invalid_scope"
            denyAuthorization -> "error" to "access_denied"
            else ->
                "code" to newToken().also {
                    codes[it] = Code(clientId, redirectUri, challenge, scopes.toSet())
                }
        }
        val location = redirectUri + "?" + listOf(outcome, "state" to query["state"].orEmpty())
            .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, UTF_8) }
        return Answer(302, null, location)
    }

    /** Exchanges a code (with its PKCE verifier) or rotates a refresh token into a new pair. */
    private fun token(form: Map<String, String>): Answer {
        val clientId = form["client_id"].orEmpty()
        if (clientId !in clients) return failure(401, "invalid_client")
        val grant = when (form["grant_type"]) {
            "authorization_code" ->
                // A code is spent by its first exchange, whether that succeeds or not.
                form["code"]?.let { codes.remove(it) }
                    ?.takeIf {
                        it.clientId == clientId && it.redirectUri == form["redirect_uri"] &&
                            it.challenge == s256(form["code_verifier"].orEmpty())
                    }
                    ?.let { Grant(clientId, it.scopes) }
            "refresh_token" -> {
                val refresh = form["refresh_token"].orEmpty()
                refreshTokens[refresh]?.takeIf { it.clientId == clientId }
                    ?.also { refreshTokens.remove(refresh) }
            }
            else -> return failure(400, "unsupported_grant_type")
        } ?: return failure(400, "invalid_grant")
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] =
            Access(grant, System.currentTimeMillis() + ACCESS_LIFETIME_SECONDS * 1000)
        refreshTokens[refresh] = grant
        return ok(buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", ACCESS_LIFETIME_SECONDS)
            put("refresh_token", refresh)
            put("scope", grant.scopes.joinToString(" "))
        })
    }

    /** Revokes a token of the client and every token of the same grant; always 200. */
    private fun revoke(form: Map<String, String>): Answer {
        val token = form["token"].orEmpty()
        val grant = refreshTokens[token] ?: accessTokens[token]?.grant
        if (grant != null && grant.clientId == form["client_id"]) {
            refreshTokens.values.removeAll { it === grant }
            accessTokens.values.removeAll { it.grant === grant }
        }
        return Answer(200, null)
    }

    /** The grant of a known, unexpired bearer token, or null. */
    private fun bearer(authorization: String?): Grant? {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        val access = token?.let { accessTokens[it] } ?: return null
        return access.grant.takeIf { System.currentTimeMillis() < access.expiresAt }
    }

    // ── Mobile API ───────────────────────────────────────────────────────────────

    private fun inbox(limitParam: String?): Answer {
        val limit = limitParam?.toIntOrNull()?.coerceIn(1, MAX_LIMIT) ?: DEFAULT_LIMIT
        val newest = items.values.sortedByDescending { it.long("seq") }
        return ok(buildJsonObject {
            put("items", JsonArray(newest.take(limit)))
            put("server_time", now())
            put(
                "needs_action",
                newest.count { it.str("execution") == NEEDS_INPUT && it["reply"] !is JsonObject },
            )
            put("has_more", newest.size > limit)
            put("sources_unavailable", data["sources_unavailable"] ?: JsonArray(emptyList()))
        })
    }

    private fun result(id: String?): Answer {
        val item = id?.let { items[it] } ?: return failure(404, "not_found")
        val report = reports[id]
        return ok(buildJsonObject {
            put("item", item)
            put("report", report?.markdown.orEmpty())
            put("report_url", report?.url.orEmpty())
        })
    }

    /** The runs of one root task, oldest first, with facts computed from them. */
    private fun task(root: String?): Answer {
        val runs = items.values.filter { !root.isNullOrBlank() && it.str("root_task_id") == root }
            .sortedBy { it.long("seq") }
        if (runs.isEmpty()) return failure(404, "not_found")
        val latestFirst = runs.asReversed()
        val costs = runs.mapNotNull { run ->
            (run["cost"] as? JsonObject)?.takeIf { it.str("usd").isNotBlank() }
        }
        val facts = buildJsonObject {
            put("executions", buildJsonObject {
                runs.groupingBy { it.str("execution") }.eachCount()
                    .forEach { (execution, count) -> put(execution, count) }
            })
            put("last_execution", runs.last().str("execution"))
            // A run states a verification when it carries one other than "none".
            latestFirst.firstOrNull { it.str("verification") !in setOf("", "none") }?.let {
                val state = it.str("verification")
                val evidence = it["verification_evidence"]
                put("verification", fact(it, it.str("verification_claim"), state, evidence))
            }
            latestFirst.firstOrNull { it.str("task_outcome").isNotBlank() }?.let {
                put("task_outcome", fact(it, it.str("task_outcome")))
            }
            latestFirst.firstOrNull { it.str("operator_decision").isNotBlank() }?.let {
                put("operator_decision", fact(it, it.str("operator_decision")))
            }
            // The upper bound is the sum of the runs' own upper bounds.
            if (costs.isNotEmpty()) {
                put("cost", buildJsonObject {
                    val total = costs.map { BigDecimal(it.str("usd")) }.reduce(BigDecimal::add)
                    put("usd_upper_bound", total.toPlainString())
                    put("runs_with_cost", costs.size)
                    put("runs_without_cost", runs.size - costs.size)
                    val sources = costs.map { it.str("source") }.filter(String::isNotBlank)
                    put("sources", JsonArray(sources.distinct().map(::JsonPrimitive)))
                })
            }
        }
        return ok(buildJsonObject {
            put("root_task_id", root)
            put("runs", JsonArray(runs))
            put("facts", facts)
        })
    }

    /** One task fact taken from [run]: its text, state and evidence, and which run it came from. */
    private fun fact(
        run: JsonObject,
        text: String,
        state: String = "",
        evidence: JsonElement? = null,
    ) = buildJsonObject {
        put("state", state)
        put("text", text)
        put("run_id", run.str("run_id"))
        put("item_id", run.str("id"))
        evidence?.let { put("evidence", it) }
    }

    /**
     * Stores the answer on an unanswered needs_input item; a repeated client_reply_id gets the
     * stored answer back with created=false.
     */
    private fun reply(grant: Grant, body: String): Answer {
        if (SCOPE_REPLY !in grant.scopes) return failure(403, "insufficient_scope")
        val request = Json.parseToJsonElement(body).jsonObject
        val id = request.str("item_id")
        val text = request.str("text")
        val item = items[id] ?: return failure(404, "not_found")
        val key = id to request.str("client_reply_id")
        replies[key]?.let { earlier -> return ok(replyBody(earlier, created = false)) }
        if (item.str("execution") != NEEDS_INPUT) return failure(409, "not_a_question")
        if (item["reply"] is JsonObject) return failure(409, "already_answered")
        if (text.isBlank() || text.toByteArray().size > REPLY_MAX_BYTES) {
            return failure(400, "bad_text")
        }
        val stored = buildJsonObject {
            put("at", now())
            put("text", text)
        }
        items[id] = JsonObject(item + ("reply" to stored))
        replies[key] = stored
        return ok(replyBody(stored, created = true))
    }

    private fun replyBody(reply: JsonObject, created: Boolean) = buildJsonObject {
        put("reply", reply)
        put("created", created)
    }

    /** Registers or revokes an installation; registering needs push enabled in the session. */
    private fun devices(body: String): Answer {
        val request = Json.parseToJsonElement(body).jsonObject
        val installation = request.str("installation_id")
        return when (request.str("action")) {
            "register" -> {
                val fcm = session["push"]?.jsonObject?.get("fcm")?.jsonObject
                if ((fcm?.get("enabled") as? JsonPrimitive)?.booleanOrNull != true) {
                    return failure(503, "push_disabled")
                }
                // A repeated registration keeps the device id and takes the new token.
                val id = devices[installation]?.id ?: newToken()
                devices[installation] = Device(id, request.str("fcm_token"))
                ok(device(true, id))
            }
            "revoke" -> ok(device(false, devices.remove(installation)?.id.orEmpty()))
            else -> failure(400, "invalid_request")
        }
    }

    private fun device(registered: Boolean, deviceId: String) = buildJsonObject {
        put("registered", registered)
        put("device_id", deviceId)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun newToken(): String = base64Url(ByteArray(32).also(random::nextBytes))

    private class Report(val markdown: String, val url: String)

    /** A registered device: its id and the FCM token its pushes go to. */
    private class Device(val id: String, val fcmToken: String)

    private class Code(
        val clientId: String,
        val redirectUri: String,
        val challenge: String,
        val scopes: Set<String>,
    )

    /** One sign-in's grant, shared by every token pair rotated from it. */
    private class Grant(val clientId: String, val scopes: Set<String>)

    private class Access(val grant: Grant, val expiresAt: Long)

    private class Answer(val status: Int, val body: JsonElement?, val location: String? = null)

    private companion object {
        const val HOST = "127.0.0.1"
        const val SCOPE_READ = "mcp:read"
        const val SCOPE_REPLY = "mcp:reply"
        val SCOPES = setOf(SCOPE_READ, SCOPE_REPLY)
        /** The app's redirect URI schemes (debug and release builds). */
        val APP_SCHEMES = setOf("com.belvatec.remdesk.debug", "com.belvatec.remdesk")
        const val ACCESS_LIFETIME_SECONDS = 3600L
        const val NEEDS_INPUT = "needs_input"
        const val REPLY_MAX_BYTES = 4000
        const val DEFAULT_LIMIT = 50
        const val MAX_LIMIT = 200

        fun ok(body: JsonElement) = Answer(200, body)

        fun failure(status: Int, code: String) =
            Answer(status, buildJsonObject { put("error", code) })

        fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        /** base64url-no-pad(sha256(verifier)), the S256 code challenge. */
        fun s256(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(US_ASCII))
            return base64Url(digest)
        }

        fun base64Url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** A query string or form body as decoded names and values; the last of a name wins. */
        fun form(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), UTF_8) to
                    URLDecoder.decode(it.substringAfter('=', ""), UTF_8)
            }
    }
}

private fun JsonObject.str(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

private fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/**
 * Starts the server with the data file and the port setting, prints its base URL and runs until
 * killed.
 */
fun main() {
    println(RemDeskServer().start())
    Thread.currentThread().join()
}
