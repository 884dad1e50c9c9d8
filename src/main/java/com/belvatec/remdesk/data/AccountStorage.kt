/*
 * Hands out per-account files and caches one PersistedIdSet per key for read marks and for
 * push-notified ids, each capped at 500 entries. Every path goes through paths.accountDir, so an
 * invalid key throws before any file or set is built.
 */
package com.belvatec.remdesk.data

import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the per-account state: the inbox file, the read-marks set, and the
 * push-notified set.
 */
class AccountStorage(
    private val paths: AppPaths,
    private val json: Json,
) {
    /**
     * Each map holds one set per account key, so repeated calls for the same key return the same
     * instance.
     */
    private val readMarks = ConcurrentHashMap<String, PersistedIdSet>()
    private val notified = ConcurrentHashMap<String, PersistedIdSet>()

    fun inboxFile(key: String): File =
        File(paths.accountDir(key), "inbox.json")

    fun readMarks(key: String): PersistedIdSet =
        readMarks.getOrPut(key) {
            PersistedIdSet(
                file = File(paths.accountDir(key), "read.json"),
                json = json,
                cap = CAP,
            )
        }

    fun notified(key: String): PersistedIdSet =
        notified.getOrPut(key) {
            PersistedIdSet(
                file = File(paths.accountDir(key), "notified.json"),
                json = json,
                cap = CAP,
            )
        }

    /** Wipe everything for one account. */
    fun delete(key: String) {
        // Cache entries go first, so later calls for this key build fresh sets rather than reusing
        // ones tied to the deleted files.
        readMarks.remove(key)
        notified.remove(key)
        paths.accountDir(key).deleteRecursively()
    }

    private companion object {
        /** Shared by read-marks and push-notified. */
        const val CAP = 500
    }
}
