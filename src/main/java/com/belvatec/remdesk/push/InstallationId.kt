/*
 * Reads the installation id file, or creates it with a new UUID, and caches the result in memory.
 * get uses double-checked locking on the volatile field, so only the first caller touches the
 * disk.
 */
package com.belvatec.remdesk.push

import com.belvatec.remdesk.data.AppPaths
import java.util.UUID

/**
 * Stable random per-installation id, persisted to a file and generated on first
 * use. The synchronized lazy load ensures concurrent callers cannot mint two ids.
 */
class InstallationId(private val paths: AppPaths) {
    @Volatile
    private var cached: String? = null

    /** The persisted installation id, generating and persisting it on first use. */
    fun get(): String = cached ?: synchronized(this) { cached ?: load().also { cached = it } }

    private fun load(): String {
        val file = paths.installationIdFile
        // Any read failure is treated as "no id", so a fresh id is minted.
        val existing = runCatching { if (file.isFile) file.readText().trim() else "" }.getOrDefault("")
        // Whitespace-only content is trimmed to empty and so counts as missing.
        if (existing.isNotEmpty()) return existing

        val generated = UUID.randomUUID().toString()
        file.parentFile?.mkdirs()
        file.writeText(generated)
        return generated
    }
}
