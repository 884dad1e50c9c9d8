/*
 * Talks to the remote service over OkHttp with kotlinx JSON. It fetches a public catalog using
 * conditional GETs, and it runs a device pairing flow in which beginPairing yields a device code
 * that pollPairing sends until a scoped bearer credential comes back. That token then authorizes
 * getSettings, putSettings and revoke. putSettings sends the ETag from the last settings read as
 * If-Match, so writes only apply to the revision the caller last saw. Every call passes through
 * the private request helper, and the only shared state is the catalog cache.
 */
package com.belvatec.remdesk.api

import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class CentavraApi(private val client: OkHttpClient, private val json: Json) {
    /**
     * Holds the last catalog that passed version and limit checks, along with its ETag. That ETag
     * drives If-None-Match, and the whole value is what a 304 returns.
     */
    private var catalogCache: VersionedCatalog? = null

    suspend fun getPublicCatalog(): VersionedCatalog? {
        val request = Request.Builder().url(PUBLIC_CATALOG_URL).apply {
            // The conditional header is sent only when a cached ETag exists. A first fetch is
            // therefore always unconditional.
            catalogCache?.etag?.let { header("If-None-Match", it) }
        }.get().build()
        return request(request) { response ->
            if (response.code == 304) {
                // Returns the cached catalog unchanged, which is null if nothing has been cached
                // yet.
                return@request catalogCache
            }
            if (!response.isSuccessful) {
                throw CatalogUnavailableException(response.code)
            }
            // The ETag is checked before the body is decoded. A malformed header throws
            // IllegalArgumentException and leaves the cache untouched.
            val etag = catalogEtag(response.header("ETag"))
            val catalog = decode<CentavraCatalog>(response.body?.string().orEmpty())
            require(catalog.schema_version == 1) { "Unsupported Centavra catalog version" }
            validateCatalog(catalog)
            val cached = VersionedCatalog(catalog, etag)
            // The cache is replaced only after parsing, version and limit checks all succeed, so a
            // rejected catalog is never served on a later 304.
            catalogCache = cached
            cached
        }
    }

    suspend fun beginPairing(): PairingStart = request(
        Request.Builder().url("$ORIGIN/api/dshrem/v1/auth/device")
            .post(body(json.encodeToString(DeviceGrantRequest())))
            .build()
    ) { response ->
        if (!response.isSuccessful) {
            throw CentavraHttpException(response.code)
        }
        val value = decode<DeviceGrantResponse>(response.body?.string().orEmpty())
        // Each require throws IllegalArgumentException, so a malformed grant never reaches the
        // caller as a PairingStart.
        require(value.device_code.isNotBlank() && value.user_code.isNotBlank())
        require(value.device_code.length <= 256 && value.user_code.length <= 64)
        require(value.scope == SCOPE)
        // Accepts a lifetime of 1 to 900 seconds and a poll interval of 1 to 30 seconds. For
        // example, expires_in 600 with interval 5 passes, and interval 0 fails.
        require(value.expires_in in 1..900 && value.interval in 1..30)
        require(isDshVerificationUrl(value.verification_uri))
        require(isDshVerificationUrl(value.verification_uri_complete))
        PairingStart(
            value.device_code,
            value.user_code,
            value.verification_uri,
            value.verification_uri_complete,
            value.expires_in,
            value.interval
        )
    }

    suspend fun pollPairing(deviceCode: String): ScopedCredential = request(
        Request.Builder().url("$ORIGIN/api/dshrem/v1/auth/token")
            .post(body(json.encodeToString(DevicePollRequest(deviceCode))))
            .build()
    ) { response ->
        if (response.code == 428) {
            // The error body is parsed leniently. An empty or undecodable body yields a null code
            // and falls through to the generic HTTP exception below.
            val code = response.body?.string()
                ?.let { runCatching { json.decodeFromString<DeviceErrorEnvelope>(it) }.getOrNull() }
                ?.error
                ?.code
            if (code == "authorization_pending") {
                // Signals that the user has not approved yet, so the caller should poll again
                // after the interval.
                throw PairingPendingException()
            }
            throw CentavraHttpException(response.code)
        }
        if (!response.isSuccessful) {
            throw CentavraHttpException(response.code)
        }
        val value = decode<DeviceTokenResponse>(response.body?.string().orEmpty())
        // The comparison ignores case, so both "bearer" and "Bearer" pass.
        require(value.token_type.equals("Bearer", ignoreCase = true))
        require(
            value.scope == SCOPE &&
                value.access_token.length in 16..8192 &&
                value.credential_id.length in 1..128
        )
        // Reject control characters in the credential values
        require(
            value.access_token.all { it.code >= 32 && it.code != 127 } &&
                value.credential_id.all { it.code >= 32 && it.code != 127 }
        )
        // Accepts credential lifetimes from 60 seconds to 48 hours (172800 seconds).
        require(value.expires_in in 60..172_800)
        ScopedCredential(value.access_token, value.credential_id, value.expires_in)
    }

    suspend fun getSettings(token: String): VersionedSettings =
        request(
            Request.Builder()
                .url("$ORIGIN/api/dshrem/v1/centavra/orchestration/settings")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
        ) { response ->
            if (!response.isSuccessful) {
                throw CentavraHttpException(response.code)
            }
            // The decode type is inferred from the VersionedSettings constructor. A 2xx response
            // without a valid ETag still throws through requireEtag.
            VersionedSettings(
                decode(response.body?.string().orEmpty()),
                requireEtag(response.header("ETag"))
            )
        }

    suspend fun putSettings(
        token: String,
        etag: String,
        update: SettingsUpdate
    ): VersionedSettings = request(
        Request.Builder()
            .url("$ORIGIN/api/dshrem/v1/centavra/orchestration/settings")
            .header("Authorization", "Bearer $token")
            .header("If-Match", requireEtag(etag))
            .put(body(json.encodeToString(update)))
            .build()
    ) { response ->
        if (!response.isSuccessful) {
            throw CentavraHttpException(response.code)
        }
        VersionedSettings(
            decode(response.body?.string().orEmpty()),
            requireEtag(response.header("ETag"))
        )
    }

    suspend fun revoke(token: String) = request(
        Request.Builder()
            .url("$ORIGIN/api/dshrem/v1/auth/logout")
            .header("Authorization", "Bearer $token")
            .post(body("{}"))
            .build()
    ) {
        if (!it.isSuccessful) {
            throw CentavraHttpException(it.code)
        }
    }

    private suspend fun <T> request(
        request: Request,
        block: (Response) -> T
    ): T = withContext(Dispatchers.IO) {
        // execute blocks, so it runs on the IO dispatcher. use closes the response even if block
        // throws, which means block must read the body before it returns.
        client.newCall(request).execute().use(block)
    }

    private inline fun <reified T> decode(source: String): T {
        // A blank body becomes an IOException rather than a serialization error.
        if (source.isBlank()) {
            throw IOException("Empty Centavra response")
        }
        return json.decodeFromString(source)
    }

    private fun body(value: String): RequestBody = value.toRequestBody(JSON)

    companion object {
        const val ORIGIN = "https://dsh.vendor.example"
        const val SCOPE = "centavra:settings"
        const val PUBLIC_CATALOG_URL =
            "https://vendor.example/start/centavra/orchestrator_config.json"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        // Matches only strong tags that start with centavra- inside quotes. For example,
        // "centavra-r12" in quotes passes, while the weak form W/"centavra-r12" fails.
        private val ETAG = Regex("\"centavra-[A-Za-z0-9._-]+\"")
        private val CATALOG_ID = Regex("[a-z0-9_-]{1,64}")

        fun isDshVerificationUrl(value: String): Boolean {
            val uri = runCatching { URI(value) }.getOrNull() ?: return false
            return uri.scheme == "https" &&
                uri.host == "dsh.vendor.example" &&
                uri.path == "/dshrem/device" &&
                uri.userInfo == null &&
                uri.port in listOf(-1, 443) &&
                uri.rawFragment == null &&
                (uri.rawQuery == null || uri.rawQuery.matches(Regex("code=[A-Fa-f0-9]{8}")))
        }

        fun requireEtag(value: String?): String {
            require(value != null && value.matches(ETAG)) { "Missing or invalid settings revision" }
            return value
        }

        internal fun catalogEtag(value: String?): String? {
            if (value == null) return null
            // The W/ prefix is stripped only for checking. The original value is returned, so a
            // weak tag is echoed back unchanged in If-None-Match.
            val opaqueTag = if (value.startsWith("W/")) value.drop(2) else value
            // The length includes both quotes. A two-character quoted empty tag is therefore
            // allowed, and a tag of 5 characters with the quotes leaves 3 characters between them.
            require(
                opaqueTag.length in 2..194 &&
                    opaqueTag.first() == '"' &&
                    opaqueTag.last() == '"'
            ) { "Invalid Centavra catalog ETag" }
            // Takes the characters strictly between the surrounding quotes.
            val body = opaqueTag.substring(1, opaqueTag.lastIndex)
            // Only ETag characters (RFC 7232 etagc) are allowed between the quotes
            require(body.all { it.code == 0x21 || it.code in 0x23..0x7E || it.code in 0x80..0xFF }) {
                "Invalid Centavra catalog ETag"
            }
            return value
        }

        // Bounds list sizes and string lengths in the catalog. Any violation throws
        // IllegalArgumentException, which stops getPublicCatalog before the cache is updated.
        private fun validateCatalog(catalog: CentavraCatalog) {
            val lists = listOf(
                catalog.primary_orchestrator.options,
                catalog.tiers.options,
                catalog.per_task_limit.options
            )
            // Each of the three option lists may hold at most 32 entries, checked separately.
            require(lists.all { it.size <= 32 })
            require(catalog.execution_modes.size <= 16 && catalog.workers.size <= 32)
            // Each default must have the form of an id, 1 to 64 characters from lowercase letters,
            // digits, underscore and hyphen. Nothing checks that it matches one of the listed
            // options.
            require(CATALOG_ID.matches(catalog.primary_orchestrator.default))
            require(CATALOG_ID.matches(catalog.tiers.default))
            require(CATALOG_ID.matches(catalog.per_task_limit.default))
            require(catalog.tiers.meaning.length <= 1_000)
            // Every option in all three lists must have a valid id, a known availability and
            // enforcement value, a reason of at most 500 characters, at most 16 execution modes,
            // and at most 16 dispatch entries with bounded keys and values.
            require(
                lists.flatten().all { option ->
                    option.id.matches(CATALOG_ID) &&
                        option.availability in setOf("available", "paused", "unavailable", "planned") &&
                        option.enforcement in setOf(
                            "enforced",
                            "advisory",
                            "not_applicable",
                            "not_enforced"
                        ) &&
                        (option.reason?.length ?: 0) <= 500 &&
                        option.execution_modes.size <= 16 &&
                        option.dispatch.size <= 16 &&
                        option.dispatch.all { it.key.length <= 64 && it.value.length <= 128 }
                }
            )
            require(
                catalog.execution_modes.all {
                    // Execution mode ids are limited by length only, not by the id pattern.
                    it.id.length <= 64 && it.description.length <= 1_000
                }
            )
            require(
                catalog.workers.all {
                    // Workers are limited only by the length of their id and execution mode.
                    // Nothing checks that a worker's mode appears in execution_modes.
                    it.id.length <= 64 && it.execution_mode.length <= 64
                }
            )
        }
    }
}
