/*
 * Classifies a run's checks by verification outcome and whether its evidence checked out;
 * RunFacts.trust picks a value and trustLabel maps it to a string.
 */
package com.belvatec.remdesk.ui.format

/** What a run's checks mean, for UI that reasons about several fields at once. */
enum class CheckTrust {
    /** The verification passed and its evidence checked out. */
    Independent,
    /** The verification failed and its evidence checked out. */
    IndependentFailed,
    /** The verification failed without evidence that checked out. */
    Failed,
    /** A pass without evidence that checked out, or a reported "pass" claim.
     *  Does NOT mean the target repo's own tests passed. */
    Claimed,
    /** Only the agent's self-reported result, without a "pass" claim. */
    Reported,
    /**
     * Verification was None.
     */
    None,
}
