/*
 * Keeps a capped, insertion-ordered set of ids in memory and rewrites it to a JSON file on every
 * change. The cache loads from the file on first use, and each public call holds one lock, so the
 * cache and file are updated together. clear resets the cache to empty and deletes the file.
 */
package com.belvatec.remdesk.data

import java.io.File
import kotlinx.serialization.json.Json

/** File-backed set of ids, capped at [cap] entries. */
class PersistedIdSet(
    private val file: File,
    private val json: Json,
    private val cap: Int,
) {
    private var ids: LinkedHashSet<String>? = null
    private val lock = Any()

    /** Loads the set from the file on first use and caches it; an unreadable file yields an empty set. */
    private fun loaded(): LinkedHashSet<String> = ids ?: run {
        val fresh = linkedSetOf<String>()
        val stored = file.readBytesOrNull()
            ?.let {
                try {
                    json.decodeFromString<IdList>(it.decodeToString())
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        stored?.ids?.let { fresh.addAll(it) }
        ids = fresh
        fresh
    }

    fun contains(id: String): Boolean = synchronized(lock) { loaded().contains(id) }

    fun snapshot(): Set<String> = synchronized(lock) { loaded().toSet() }

    /** Evicts the oldest ids beyond the cap; returns false when the id is already present. */
    fun add(id: String): Boolean = synchronized(lock) {
        val set = loaded()
        if (!set.add(id)) {
            return@synchronized false
        }
        while (set.size > cap) {
            // A LinkedHashSet keeps insertion order, so first() is the oldest id: with cap 2
            // holding a and b, adding c evicts a. Re-adding an existing id does not move it.
            set.remove(set.first())
        }
        file.writeAtomic(json.encodeToString(IdList(set.toList())).encodeToByteArray())
        true
    }

    fun clear(): Boolean = synchronized(lock) {
        ids = linkedSetOf()
        file.delete()
    }
}
