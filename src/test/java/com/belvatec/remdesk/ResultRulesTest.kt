/*
 * Plain rules behind the result and task screens and the share cleanup: how RunFacts words a
 * run's checks and stop reason, and ShareCache's file naming and age-based purge.
 */
package com.belvatec.remdesk

import com.belvatec.remdesk.api.EvidenceDto
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.Verification
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.share.ShareCache
import com.belvatec.remdesk.ui.format.CheckTrust
import com.belvatec.remdesk.ui.format.RunFacts
import com.belvatec.remdesk.ui.format.UiText
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Plain JUnit tests of RunFacts and ShareCache, run without the Android runner. The trust test
 * pairs each InboxItem with its expected CheckTrust. The evidence assertion maps the same list in
 * the same order, so its expected list lines up with those cases one by one. ShareCache works in a
 * temporary directory with a fixed clock, and file ages are set through lastModified relative to
 * that clock.
 */
class ResultRulesTest {
    @Test
    fun checksAreWordedFromVerificationEvidenceAndClaim() {
        val ok = EvidenceDto(
            source = "ci-runner",
            logSha256 = "18a5baf933dc",
            verifiedSha = "c5f1f6b80b72",
            status = "ok",
        )
        // The evidence is the same except for its status, so the status alone separates the first
        // two cases.
        val mismatch = ok.copy(status = "log_mismatch")
        val cases = listOf(
            InboxItem(verification = Verification.Pass, evidence = ok) to CheckTrust.Independent,
            InboxItem(verification = Verification.Pass, evidence = mismatch) to CheckTrust.Claimed,
            InboxItem(verification = Verification.Fail, evidence = ok) to CheckTrust.IndependentFailed,
            InboxItem(verification = Verification.Fail) to CheckTrust.Failed,
            InboxItem(verificationClaim = "pass") to CheckTrust.Claimed,
            InboxItem(verificationClaim = "fail") to CheckTrust.Reported,
            InboxItem(verification = Verification.None, evidence = ok) to CheckTrust.None,
        )
        assertEquals(cases.map { it.second }, cases.map { RunFacts.trust(it.first) })

        // The receipt line whenever the evidence checked out; its status or its absence for a
        // claim; silence for a failure without evidence and for a plain report.
        val receipt = UiText(R.string.evidence_ok_detail, listOf("ci-runner", "c5f1f6b", "18a5baf"))
        // The receipt cuts both hashes to seven characters and puts the verified sha before the
        // log hash: c5f1f6b80b72 becomes c5f1f6b, and 18a5baf933dc becomes 18a5baf.
        assertEquals(
            listOf(
                receipt, UiText(R.string.evidence_status_mismatch), receipt, null,
                UiText(R.string.evidence_missing), null, receipt,
            ),
            cases.map { RunFacts.evidenceDetail(it.first) },
        )
    }

    @Test
    fun stopReasonsAndCostsSaySomethingOnlyWhenThereIsSomethingToSay() {
        // Input is trimmed first; a verdict stop and a blank value give no reason at all.
        assertNull(RunFacts.stopReason(" verdict "))
        assertNull(RunFacts.stopReason(""))
        assertEquals(UiText(R.string.stop_cost_cap), RunFacts.stopReason(" cost_cap "))
        // exit_ followed by digits gives the exit code, while any other suffix falls back to the
        // generic reason quoting the raw text.
        assertEquals(UiText(R.string.stop_exit_code, listOf("137")), RunFacts.stopReason("exit_137"))
        assertEquals(UiText(R.string.stop_other, listOf("exit_abc")), RunFacts.stopReason("exit_abc"))
        assertNull(RunFacts.cost("  "))
        // The cost is trimmed before it is shown as an upper bound.
        assertEquals(UiText(R.string.cost_upper_bound, listOf("0.91")), RunFacts.cost(" 0.91 "))
    }

    @Test
    fun shareCacheNamesFilesByTheIdsStartAndPurgesThoseAnHourOld() {
        val root = Files.createTempDirectory("share").toFile()
        // A fixed clock makes the ages set below exact.
        val now = 10_000_000_000L
        val cache = ShareCache(AppPaths(File(root, "files"), root)) { now }
        val first = cache.write("abcdef1234567890", "one")
        // The file name keeps the first 12 characters of the id, so abcdef1234567890 gives
        // abcdef123456.
        assertEquals("report-abcdef123456.md", first.name)
        // An id sharing those 12 characters maps to the same file and overwrites it.
        assertEquals(first, cache.write("abcdef123456-other", "two"))
        assertEquals("two", first.readText())

        val young = cache.write("short", "three")
        // first is exactly MAX_AGE_MILLIS old and is purged, while young is one second newer and
        // stays, so an age equal to the limit counts as old.
        first.setLastModified(now - ShareCache.MAX_AGE_MILLIS)
        young.setLastModified(now - ShareCache.MAX_AGE_MILLIS + 1000)
        cache.purge()
        assertEquals(listOf(young), File(root, "shared").listFiles()!!.toList())
        // purge(0) also removes the remaining young file.
        cache.purge(0)
        assertEquals(0, File(root, "shared").listFiles()!!.size)
        root.deleteRecursively()
    }
}
