/*
 * Persists a server-to-client_id map as JSON in one file, decoding the whole file on every call
 * and rewriting it on each change. get, put and remove share the same decode-or-null step and are
 * synchronized on the instance, so calls on one instance never interleave a read with another
 * call's write.
 */
package com.belvatec.remdesk.auth

import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.data.readBytesOrNull
import com.belvatec.remdesk.data.writeAtomic
import kotlinx.serialization.json.Json

/**
 * Remembers each server's client_id so a re-login can reuse it. Every call is a
 * whole-file read-modify-write of the registry file; a missing or undecodable file
 * reads as having no entries.
 */
class ClientRegistry(
    private val paths: AppPaths,
    private val json: Json,
) {
    @Synchronized
    fun get(server: String): String? =
        paths.clientsFile.readBytesOrNull()
            ?.let { bytes ->
                try {
                    // A JSON syntax or shape error surfaces as IllegalArgumentException (kotlinx
                    // SerializationException extends it), so a corrupt file reads as having no
                    // entry rather than throwing.
                    json.decodeFromString(Registrations.serializer(), bytes.decodeToString())
                } catch (_: IllegalArgumentException) {
                    null
                }
            }
            ?.clients
            ?.get(server)

    @Synchronized
    fun put(
        server: String,
        clientId: String,
    ) {
        // A missing or undecodable file starts from an empty map, so the write below replaces a
        // corrupt file with just the new entry.
        val existing =
            paths.clientsFile.readBytesOrNull()?.let { bytes ->
                try {
                    json.decodeFromString(Registrations.serializer(), bytes.decodeToString())
                } catch (_: IllegalArgumentException) {
                    null
                }?.clients
            } ?: emptyMap()
        // With map plus, the right-hand pair wins: putting "s" with "b" over {s=a} gives {s=b}.
        val updated = Registrations(clients = existing + (server to clientId))
        paths.clientsFile.writeAtomic(json.encodeToString(Registrations.serializer(), updated).encodeToByteArray())
    }

    /** Forgets one server's client_id; other servers stay. */
    @Synchronized
    fun remove(server: String) {
        // Unlike put, a missing or undecodable file returns without writing, so remove never
        // creates the file.
        val existing =
            paths.clientsFile.readBytesOrNull()?.let { bytes ->
                try {
                    json.decodeFromString(Registrations.serializer(), bytes.decodeToString())
                } catch (_: IllegalArgumentException) {
                    null
                }?.clients
            } ?: return
        // Removing a server that is not present still rewrites the file with the same entries.
        val updated = Registrations(clients = existing - server)
        paths.clientsFile.writeAtomic(json.encodeToString(Registrations.serializer(), updated).encodeToByteArray())
    }
}
