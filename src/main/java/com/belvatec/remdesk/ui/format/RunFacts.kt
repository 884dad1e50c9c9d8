/*
 * Maps an inbox item's verification, evidence, stop reason and cost to CheckTrust values and
 * UiText resource references, leaving string resolution to the caller. trust is the central
 * classification: trustLabel names it, and evidenceDetail reuses it to decide when to speak,
 * falling back to evidenceStatusRes for the receipt's status. Unknown status or stop-reason
 * strings map to generic resources rather than failing.
 */
package com.belvatec.remdesk.ui.format

import com.belvatec.remdesk.R
import com.belvatec.remdesk.api.AgentNames
import com.belvatec.remdesk.api.EvidenceDto
import com.belvatec.remdesk.api.Execution
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.Verification

/**
 * One place that turns a daemon record into words, so the surfaces that show
 * the same fact cannot drift apart.
 *
 * Every function here is pure and total: a field a daemon sent blank degrades
 * to "no such statement", never to a wrong one.
 */
object RunFacts {

    /** Where a run's checks stand, for the UI to reason about. */
    fun trust(item: InboxItem): CheckTrust {
        // A null evidence record counts the same as one whose isOk is false.
        val evidenceOk = item.evidence?.isOk == true
        // The when has no else branch, so adding a Verification value forces a decision here.
        return when (item.verification) {
            Verification.Pass ->
                if (evidenceOk) CheckTrust.Independent else CheckTrust.Claimed
            Verification.Fail ->
                if (evidenceOk) CheckTrust.IndependentFailed else CheckTrust.Failed
            // A claim pass is a claim; anything else is just reported.
            Verification.Reported ->
                if (item.verificationClaim == "pass") CheckTrust.Claimed
                else CheckTrust.Reported
            // No verification stays None even when the evidence checked out.
            Verification.None -> CheckTrust.None
        }
    }

    /**
     * Reported and None reuse the verify_ strings, not trust_ ones.
     */
    fun trustLabel(trust: CheckTrust): Int = when (trust) {
        CheckTrust.Independent -> R.string.trust_independent
        CheckTrust.IndependentFailed -> R.string.trust_independent_failed
        CheckTrust.Failed -> R.string.trust_failed
        CheckTrust.Claimed -> R.string.trust_claimed
        CheckTrust.Reported -> R.string.verify_reported
        CheckTrust.None -> R.string.verify_none
    }

    /**
     * The evidence detail line for a run's checks, or nothing.
     *
     * A successful check says which receipt it found: source, verified sha
     * and log hash, each shortened.
     */
    fun evidenceDetail(item: InboxItem): UiText? {
        // Read once into a local so the null check can smart-cast for the branches below.
        val evidence = item.evidence
        return when {
            // Ok evidence always gets the receipt line, whatever the verification. For example, an
            // IndependentFailed run still shows source, sha and log hash, each cut to 7
            // characters.
            evidence != null && evidence.isOk -> UiText(
                R.string.evidence_ok_detail,
                listOf(
                    AgentNames.display(evidence.source),
                    evidence.verifiedSha.take(7),
                    evidence.logSha256.take(7),
                ),
            )
            // Only say something when it says something: a claim with no
            // receipt, or a check whose receipt did not check out. Anything
            // else, silence, is the safe default.
            trust(item) == CheckTrust.Claimed || trust(item) == CheckTrust.Failed ->
                evidence
                    ?.let { UiText(evidenceStatusRes(it)) }
                    ?: UiText(R.string.evidence_missing).takeIf {
                        // A Failed run with no evidence stays silent, because only a Claimed run
                        // reports missing evidence. A Failed run that has evidence reports that
                        // evidence's status.
                        trust(item) == CheckTrust.Claimed
                    }
            else -> null
        }
    }

    /**
     * Status strings must match exactly; any unlisted or differently cased status falls to the
     * unknown message.
     */
    fun evidenceStatusRes(evidence: EvidenceDto): Int = when (evidence.status) {
        "ok" -> R.string.evidence_status_ok
        "invalid" -> R.string.evidence_status_invalid
        "no_evidence_root" -> R.string.evidence_status_no_root
        "ref_outside_journal_dir" -> R.string.evidence_status_outside
        "log_mismatch" -> R.string.evidence_status_mismatch
        "log_unreadable" -> R.string.evidence_status_unreadable
        "log_too_large" -> R.string.evidence_status_too_large
        "incomplete" -> R.string.evidence_status_incomplete
        else -> R.string.evidence_status_unknown
    }

    /**
     * Why a run stopped, in sentence case — or nothing, when there is nothing
     * to say beyond the label already on screen.
     */
    fun stopReason(reason: String): UiText? {
        // Trimmed first, so a padded value such as " cost_cap " still matches.
        val r = reason.trim()
        return when {
            // A verdict stop or a blank reason adds nothing beyond the label on screen, so it
            // yields no text.
            r.isEmpty() || r == "verdict" -> null
            r == "cost_cap" -> UiText(R.string.stop_cost_cap)
            r == "time_cap" -> UiText(R.string.stop_time_cap)
            r == "interrupted" -> UiText(R.string.stop_interrupted)
            r == "no_verdict" -> UiText(R.string.stop_no_verdict)
            // Only a numeric suffix counts as an exit code. "exit_137" passes "137" as the
            // argument, while "exit_abc" falls through to stop_other with the whole reason.
            r.startsWith("exit_") && r.removePrefix("exit_").toIntOrNull() != null ->
                UiText(R.string.stop_exit_code, listOf(r.removePrefix("exit_")))
            else -> UiText(R.string.stop_other, listOf(r))
        }
    }

    /** Cost, shown as an upper bound, or nothing when blank. */
    fun cost(usd: String): UiText? =
        usd.trim().takeIf { it.isNotEmpty() }?.let { UiText(R.string.cost_upper_bound, listOf(it)) }

    /** Whether the run needs the operator: it waits for input or its verification failed. */
    fun needsOperator(item: InboxItem): Boolean =
        item.execution == Execution.NeedsInput || item.verification == Verification.Fail
}
