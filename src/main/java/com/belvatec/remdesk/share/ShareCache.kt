/*
 * Stores report bodies as Markdown files in the share directory. write creates the directory on
 * demand and overwrites a file named from the item id. purge compares each file's last-modified
 * time with the injected clock.
 */
package com.belvatec.remdesk.share

import com.belvatec.remdesk.data.AppPaths
import java.io.File

/**
 * File-share cache in [AppPaths.shareDir]. [purge] deletes anything at least
 * [MAX_AGE_MILLIS] old by default, relative to [clock].
 */
class ShareCache(
    private val paths: AppPaths,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Writes the report body verbatim and returns the file to serve. */
    fun write(itemId: String, text: String): File {
        paths.shareDir.mkdirs()
        // For example, the id "abcdef1234567890" gives report-abcdef123456.md, and shorter ids are
        // used whole.
        val file = File(paths.shareDir, "report-${itemId.take(12)}.md")
        file.writeText(text, Charsets.UTF_8)
        return file
    }

    /** Deletes every cached file at least [maxAgeMillis] old; 0 deletes all. */
    fun purge(maxAgeMillis: Long = MAX_AGE_MILLIS) {
        val now = clock()
        paths.shareDir.listFiles()?.forEach { file ->
            if (maxAgeMillis == 0L || now - file.lastModified() >= maxAgeMillis) {
                file.delete()
            }
        }
    }

    companion object {
        /** Share files are kept for at most one hour. */
        const val MAX_AGE_MILLIS: Long = 60L * 60L * 1000L
    }
}
