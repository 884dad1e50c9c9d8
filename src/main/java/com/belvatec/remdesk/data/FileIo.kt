/*
 * Small file helpers for the data layer: atomic byte writes, reads that turn missing or failing
 * files into null, and JSON wrappers built on both. readJsonOrNull and writeJson encode through a
 * caller-supplied Json and go through readBytesOrNull and writeAtomic.
 */
package com.belvatec.remdesk.data

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Writes bytes atomically (temp file + move) so a crash mid-write can't leave a half-written
 * file where a good one used to be. The temp file lives in the same directory as the target
 * so the move never crosses filesystems.
 */
internal fun File.writeAtomic(bytes: ByteArray) {
    parentFile?.mkdirs()
    // The temp name is fixed per target, so a temp file left by an earlier failed write is
    // overwritten by the next one.
    val tmp = File(parentFile, "$name.tmp")
    tmp.writeBytes(bytes)
    try {
        Files.move(tmp.toPath(), toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (_: AtomicMoveNotSupportedException) {
        // Falls back to a plain replacing move where the filesystem cannot move atomically.
        Files.move(tmp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

internal fun File.readBytesOrNull(): ByteArray? = try {
    if (isFile) readBytes() else null
} catch (_: IOException) {
    null
}

internal inline fun <reified T> File.readJsonOrNull(json: Json): T? {
    val bytes = readBytesOrNull() ?: return null
    return try {
        json.decodeFromString<T>(bytes.decodeToString())
    } catch (_: IllegalArgumentException) {
        // A corrupt or schema-drifted file counts as "no data", never as a crash.
        null
    }
}

internal inline fun <reified T> File.writeJson(json: Json, value: T) {
    writeAtomic(json.encodeToString(value).encodeToByteArray())
}
