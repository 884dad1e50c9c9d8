/*
 * Draws the rounded status pills for runs. StatusPill lays out the shape, an optional leading slot
 * and a label, and the Execution, Verification and Trust pills each turn one enum into a label
 * resource, a PillStyle from RemDesk.extras and a 16 dp leading icon before passing them to
 * StatusPill. The style functions are composable because they read theme extras, while the label
 * functions are plain and return string resource ids that callers resolve with stringResource.
 * ExecutionPill combines two inputs: the answered flag changes the label, color and icon shown for
 * NeedsInput. TrustPill first derives a CheckTrust from the item through RunFacts, then styles and
 * labels that value.
 */
package com.belvatec.remdesk.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvatec.remdesk.R
import com.belvatec.remdesk.api.Execution
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.Verification
import com.belvatec.remdesk.ui.format.CheckTrust
import com.belvatec.remdesk.ui.format.RunFacts
import com.belvatec.remdesk.ui.theme.PillStyle
import com.belvatec.remdesk.ui.theme.RemDesk

/** Rounded status label; container/content colors come from [style]. */
@Composable
fun StatusPill(
    text: String,
    style: PillStyle,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
) {
    // CircleShape fully rounds both ends, so the pill's height comes from the row padding plus the
    // text line.
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = style.container,
        contentColor = style.content,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null leading slot only the text is placed, and spacedBy adds no gap because
            // it spaces only between children.
            leading?.invoke()
            Text(
                text = text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Composable only because it reads RemDesk.extras; the exhaustive when will not compile if a new
 * Execution value is left unmapped.
 */
@Composable
fun executionStyle(execution: Execution): PillStyle {
    val extras = RemDesk.extras
    return when (execution) {
        Execution.Completed -> extras.success
        Execution.NeedsInput -> extras.warning
        Execution.Failed -> extras.error
        Execution.Cancelled, Execution.Running, Execution.Unknown -> extras.neutral
    }
}

/**
 * answered only matters for NeedsInput: (NeedsInput, true) gives exec_answered, while (Completed,
 * true) still gives exec_completed.
 */
@StringRes
fun executionLabelRes(execution: Execution, answered: Boolean = false): Int =
    when (execution) {
        Execution.Completed -> R.string.exec_completed
        Execution.Failed -> R.string.exec_failed
        Execution.NeedsInput -> if (answered) R.string.exec_answered else R.string.exec_needs_input
        Execution.Cancelled -> R.string.exec_cancelled
        Execution.Running -> R.string.exec_running
        Execution.Unknown -> R.string.exec_unknown
    }

/** Execution state, always labeled — color is only ever a redundant cue. */
@Composable
fun ExecutionPill(
    execution: Execution,
    modifier: Modifier = Modifier,
    answered: Boolean = false,
) {
    val iconSize = Modifier.size(16.dp)
    // Once the question is answered, the run waits on the agent, so the pill is shown neutral.
    val waitsOnAgent = answered && execution == Execution.NeedsInput
    // For answered NeedsInput this overrides the warning style that executionStyle would return
    // with neutral, so label, color and icon all agree.
    StatusPill(
        text = stringResource(executionLabelRes(execution, answered = answered)),
        style = if (waitsOnAgent) RemDesk.extras.neutral else executionStyle(execution),
        modifier = modifier,
        leading = {
            when (execution) {
                // Icons get null content descriptions because the text label already names the
                // state.
                Execution.Completed -> Icon(Icons.Filled.Check, null, iconSize)
                Execution.Failed -> Icon(Icons.Filled.Warning, null, iconSize)
                Execution.NeedsInput ->
                    if (waitsOnAgent) {
                        Icon(Icons.Filled.Info, null, iconSize)
                    } else {
                        // An open question uses the app's ic_help drawable rather than a Material
                        // icon.
                        Icon(painterResource(R.drawable.ic_help), null, iconSize)
                    }
                Execution.Cancelled -> Icon(Icons.Filled.Close, null, iconSize)
                // The spinner takes the neutral content color, matching the neutral style that
                // executionStyle gives Running.
                Execution.Running ->
                    CircularProgressIndicator(
                        modifier = iconSize,
                        color = RemDesk.extras.neutral.content,
                        strokeWidth = 2.dp,
                    )
                Execution.Unknown -> Icon(Icons.Filled.Info, null, iconSize)
            }
        },
    )
}

/**
 * None and Reported share the neutral style, so only the label tells them apart.
 */
@Composable
fun verificationStyle(verification: Verification): PillStyle {
    val extras = RemDesk.extras
    return when (verification) {
        Verification.Pass -> extras.success
        Verification.Fail -> extras.error
        Verification.None, Verification.Reported -> extras.neutral
    }
}

@StringRes
fun verificationLabelRes(verification: Verification): Int =
    when (verification) {
        Verification.Pass -> R.string.verify_pass
        Verification.Fail -> R.string.verify_fail
        Verification.None -> R.string.verify_none
        Verification.Reported -> R.string.verify_reported
    }

/** Verification outcome, always labeled. */
@Composable
fun VerificationPill(
    verification: Verification,
    modifier: Modifier = Modifier,
) {
    // Every verification outcome gets the same Info icon, so the result shows only through the
    // label and the color.
    StatusPill(
        text = stringResource(verificationLabelRes(verification)),
        style = verificationStyle(verification),
        modifier = modifier,
        leading = {
            Icon(Icons.Filled.Info, null, Modifier.size(16.dp))
        },
    )
}

/**
 * IndependentFailed and Failed both map to error, and Claimed maps to warning, so only an
 * independent check shows success.
 */
@Composable
fun trustStyle(trust: CheckTrust): PillStyle {
    val extras = RemDesk.extras
    return when (trust) {
        CheckTrust.Independent -> extras.success
        CheckTrust.IndependentFailed, CheckTrust.Failed -> extras.error
        CheckTrust.Claimed -> extras.warning
        CheckTrust.Reported, CheckTrust.None -> extras.neutral
    }
}

/** A run's whole trust standing as one short claim. */
@Composable
fun TrustPill(
    item: InboxItem,
    modifier: Modifier = Modifier,
) {
    // Trust is derived from the whole item on each composition, and RunFacts.trustLabel picks its
    // string resource.
    val trust = RunFacts.trust(item)
    StatusPill(
        text = stringResource(RunFacts.trustLabel(trust)),
        style = trustStyle(trust),
        modifier = modifier,
        leading = {
            Icon(Icons.Filled.Info, null, Modifier.size(16.dp))
        },
    )
}
