/*
 * The inbox rules: InboxMerge.normalize (invalid ids dropped, highest seq per id, order),
 * filter (Needs you / Results), newlyArrived (what a sync notifies), and PersistedIdSet's cap,
 * persistence and damaged-file handling (read marks, notified ids).
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.Execution
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.remDeskJson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Each test checks one rule on the data layer's own objects, with no Android runtime.
 */
class InboxRulesTest {
    /**
     * JUnit reads rules from a getter or a public field, so the annotation targets the property
     * getter; each test gets a fresh folder that is deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The prefix makes every test id at least eight characters long, unlike the invalid "short"
     * that normalize drops.
     */
    private fun item(id: String, seq: Long = 1, execution: Execution = Execution.Completed, at: String = "", title: String = "") =
        InboxItem(id = "item-$id", seq = seq, execution = execution, occurredAt = at, title = title)

    /**
     * Strips the prefix again, so assertions compare the short names.
     */
    private fun ids(items: List<InboxItem>) = items.map { it.id.removePrefix("item-") }

    @Test
    fun normalizeKeepsTheNewestRecordPerIdAndSortsBySeqThenId() {
        // Trace: "aaa" appears at seq 3 and seq 7, and the seq 7 record ("new") wins. The two
        // "ddd" records share seq 2, and the later one ("second") is kept. The three malformed ids
        // are dropped.
        val merged = InboxMerge.normalize(
            listOf(
                item("bbb", 5), item("ccc", 7), item("aaa", 3, title = "old"), item("aaa", 7, title = "new"),
                item("ddd", 2, title = "first"), item("ddd", 2, title = "second"),
                InboxItem(id = "short"), InboxItem(id = "bad/ref-id"), InboxItem(id = ""),
            ),
        )
        // The order is seq descending with id as tie-break: "aaa" and "ccc" both have seq 7, so
        // "aaa" comes first, then "bbb" at 5 and "ddd" at 2.
        assertEquals(listOf("aaa", "ccc", "bbb", "ddd"), ids(merged))
        assertEquals(listOf("new", "", "", "second"), merged.map { it.title })
    }

    @Test
    fun filtersNarrowToNeedsInputOrTerminalRuns() {
        // Makes one item per Execution value, named after its wire form without underscores; for
        // example "needs_input" becomes "needsinput".
        val all = Execution.entries.map { item(it.wire.replace("_", ""), execution = it) }
        assertEquals(all, InboxMerge.filter(all, InboxFilter.All))
        assertEquals(listOf("needsinput"), ids(InboxMerge.filter(all, InboxFilter.NeedsYou)))
        // Results keeps only the three terminal states, in the order of the input list.
        assertEquals(listOf("completed", "failed", "cancelled"), ids(InboxMerge.filter(all, InboxFilter.Results)))
    }

    @Test
    fun newlyArrivedIsUnseenAndStrictlyAfterTheLastSync() {
        val synced = java.time.Instant.parse("2025-01-01T10:00:00Z").toEpochMilli()
        val known = item("known", at = "2025-01-01T11:00:00Z")
        val current = listOf(
            known,
            item("later", at = "2025-01-01T12:00:00+01:00"), // 11:00 UTC
            item("sametime", at = "2025-01-01T10:00:00Z"),
            item("earlier", at = "2025-01-01T09:00:00Z"),
            item("undated"),
            item("baddate", at = "yesterday"),
        )
        // Trace against the 10:00Z sync: "known" was already seen, "later" is 11:00 UTC after its
        // offset is applied, "sametime" is not strictly after, and "earlier" is before. Items with
        // no date or an unparsable date count as new.
        assertEquals(listOf("later", "undated", "baddate"), ids(InboxMerge.newlyArrived(listOf(known), synced, current)))
        // The first sync has nothing to compare with: nothing is new.
        assertEquals(emptyList<InboxItem>(), InboxMerge.newlyArrived(emptyList(), null, current))
    }

    @Test
    fun idSetEvictsTheOldestBeyondItsCapAndSurvivesARestart() {
        val file = File(tmp.root, "acct/read.json")
        val set = PersistedIdSet(file, remDeskJson, cap = 2)
        assertTrue(set.add("a"))
        assertTrue(set.add("b"))
        // A repeated add returns false and keeps "a" at its old place, so adding "c" evicts "a" as
        // the oldest.
        assertFalse(set.add("a")) // already there, and not moved
        assertTrue(set.add("c"))
        assertEquals(listOf("b", "c"), set.snapshot().toList())
        // A new process reads the same set back.
        val reloaded = PersistedIdSet(file, remDeskJson, cap = 2)
        assertEquals(listOf("b", "c"), reloaded.snapshot().toList())
        assertTrue(reloaded.contains("c") && !reloaded.contains("a"))
        // Clearing a non-empty set returns true and deletes the backing file.
        assertTrue(reloaded.clear())
        assertFalse(file.exists())
        assertEquals(emptySet<String>(), reloaded.snapshot())
        // A damaged file reads as empty and is replaced on the next add.
        file.writeText("{not json")
        val damaged = PersistedIdSet(file, remDeskJson, cap = 2)
        assertEquals(emptySet<String>(), damaged.snapshot())
        assertTrue(damaged.add("d"))
        assertEquals(setOf("d"), PersistedIdSet(file, remDeskJson, cap = 2).snapshot())
    }
}
