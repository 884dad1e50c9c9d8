/*
 * Renders the detail screen for one root task. TaskScreen gets a TaskViewModel for that root from
 * the app graph, collects its TaskLoad state, and shows one of four things: a spinner, a not-found
 * message, an error message with an optional retry, or the loaded content. TaskContent turns the
 * task's facts into five summary rows and lists them above a lazy column with one StepCard per
 * run. Tapping a card passes that run's id to onOpenResult. Message is the shared centred
 * text-and-button layout used for the states that have no content.
 */
package com.belvatec.remdesk.ui.task

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belvatec.remdesk.R
import com.belvatec.remdesk.LocalAppGraph
import com.belvatec.remdesk.api.AgentNames
import com.belvatec.remdesk.api.Execution
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.TaskResponse
import com.belvatec.remdesk.ui.components.ExecutionPill
import com.belvatec.remdesk.ui.components.executionLabelRes
import com.belvatec.remdesk.ui.components.messageRes
import com.belvatec.remdesk.ui.components.trustStyle
import com.belvatec.remdesk.ui.format.Formatters
import com.belvatec.remdesk.ui.format.RunFacts
import com.belvatec.remdesk.ui.format.resolve
import com.belvatec.remdesk.ui.result.SummaryCard
import com.belvatec.remdesk.ui.result.SummaryRow
import com.belvatec.remdesk.ui.theme.RemDesk

/**
 * The timeline for one root task: the task's [TaskResponse.facts] first, then
 * one step card per run.
 */
@Composable
fun TaskScreen(root: String, onBack: () -> Unit, onOpenResult: (String) -> Unit) {
    // The graph is read from the composition local. It is used only inside the initializer, which
    // runs only when no ViewModel is stored yet for this key.
    val graph = LocalAppGraph.current
    // Keyed by root so each task gets its own ViewModel.
    val viewModel: TaskViewModel =
        viewModel(
            key = "task-$root",
            factory = viewModelFactory { initializer { TaskViewModel(graph, root) } },
        )
    // The state is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state. The screen recomposes on every new TaskLoad value.
    val state by viewModel.state.collectAsStateWithLifecycle()

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TaskTopBar(root = root, onBack = onBack)
            // The delegated state is copied into a local value once, so the Failure and Loaded
            // branches can smart-cast it and read error and task.
            when (val current = state) {
                TaskLoad.Loading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }

                // The two strings are joined with a blank line between them. Both the label and
                // the action are null, so Message draws no button and this state has no retry.
                TaskLoad.NotFound -> Message(
                    text = stringResource(R.string.task_not_found) + "\n\n" +
                        stringResource(R.string.task_needs_update),
                    actionLabel = null,
                    onAction = null,
                )

                is TaskLoad.Failure -> {
                    val error = current.error
                    // The retry action is always passed in. The button appears only when
                    // isRetryable is true, because a null label hides it.
                    Message(
                        text = stringResource(error.messageRes()),
                        actionLabel = if (error.isRetryable) stringResource(R.string.action_retry) else null,
                        onAction = viewModel::load,
                    )
                }

                is TaskLoad.Loaded -> TaskContent(task = current.task, onOpenResult = onOpenResult)
            }
        }
    }
}

@Composable
private fun TaskTopBar(root: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            TaskComposables.backIcon()
        }
        // The weight gives this column all the width left after the back button, so long root ids
        // stay on this side of the row.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.task_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                root,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// ── Content ──────────────────────────────────────────────────────────────────

@Composable
internal fun TaskContent(task: TaskResponse, onOpenResult: (String) -> Unit) {
    val facts = task.facts
    val notRecorded = stringResource(R.string.task_not_recorded)

    // Blank outcome text is treated the same as a missing outcome and falls back to the
    // not-recorded string.
    val outcome = facts.taskOutcome?.text?.takeIf { it.isNotBlank() } ?: notRecorded
    val decision = facts.operatorDecision
    val costSummary = facts.cost

    // — Execution: counts per execution, most frequent first, plus the last execution.
    val executions = facts.executions.entries
        .sortedByDescending { it.value }
        .map {
            // Each map key is converted with Execution.fromWire and shown as its label followed by
            // its count. Counts of 3 and 1 give "<label> 3 · <label> 1". The sort is stable, so
            // equal counts keep the map's iteration order.
            stringResource(executionLabelRes(Execution.fromWire(it.key))) + " " + it.value
        }
        .joinToString(" · ")
    // This line always appears, even when the counts map is empty. It shows the label of
    // lastExecution.
    val executionText = stringResource(
        R.string.task_last_execution,
        stringResource(executionLabelRes(facts.lastExecution)),
    )

    // — Verification is described from the run whose id the verification fact points at.
    val verification = facts.verification
    // The first run whose id equals the verification fact's itemId is used. If there is no
    // verification fact, or no run matches, the row reads not-recorded.
    val verifyingRun = verification?.let { mark -> task.runs.find { it.id == mark.itemId } }
    val verificationText =
        if (verifyingRun == null) {
            notRecorded
        } else {
            // listOfNotNull drops a missing evidence detail. When there is none, the row holds
            // only the trust label, with no trailing newline.
            listOfNotNull(
                stringResource(RunFacts.trustLabel(RunFacts.trust(verifyingRun))),
                RunFacts.evidenceDetail(verifyingRun)?.resolve(),
            ).joinToString("\n")
        }

    // — Cost total followed by its note; "not recorded" when the task has no cost.
    val costText =
        if (costSummary == null) {
            notRecorded
        } else {
            // The arguments must stay in the order the task_cost_total placeholders expect:
            // upper-bound total, then runs with cost, then runs without cost. The fixed note is
            // always added on its own line.
            stringResource(
                R.string.task_cost_total,
                costSummary.usdUpperBound,
                costSummary.runsWithCost,
                costSummary.runsWithoutCost,
            ) + "\n" + stringResource(R.string.task_cost_note)
        }

    // The row order is fixed. In the execution row, an empty counts map joins to an empty string,
    // and the blank filter drops it, so only the last-execution line remains.
    val summaryRows =
        listOf(
            SummaryRow(
                iconRes = R.drawable.ic_row_status,
                labelRes = R.string.task_fact_execution,
                value = listOf(executionText, executions).filter { it.isNotBlank() }
                    .joinToString("\n"),
            ),
            SummaryRow(
                iconRes = R.drawable.ic_row_report,
                labelRes = R.string.task_fact_outcome,
                value = outcome,
            ),
            SummaryRow(
                iconRes = R.drawable.ic_row_checks,
                labelRes = R.string.task_fact_verification,
                value = verificationText,
            ),
            SummaryRow(
                iconRes = R.drawable.ic_row_id,
                labelRes = R.string.task_fact_decision,
                value = decision?.text?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.task_no_decision),
            ),
            SummaryRow(
                iconRes = R.drawable.ic_row_clock,
                labelRes = R.string.task_fact_cost,
                value = costText,
            ),
        )

    val runs = task.runs
    // The summary card and the step-count header are the first two list items, and the runs come
    // after them, all in one scrolling column.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { SummaryCard(summaryRows) }
        item {
            // The header gets the run count as its format argument, so a task with no runs still
            // shows the header with zero.
            Text(
                stringResource(R.string.task_steps, runs.size),
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
        // Each card opens the result by the run's id, the same key the verification lookup above
        // matches on.
        items(runs) { run ->
            StepCard(run) { onOpenResult(run.id) }
        }
    }
}

/**
 * One run in the timeline: execution, time, title, who ran it, stop reason,
 * verification and minor facts (cost, continuation, backfill).
 */
@Composable
internal fun StepCard(run: InboxItem, onClick: () -> Unit) {
    // The executor's display name is joined with the last path segment of the model, so a model of
    // "a/b/c" contributes "c". Blank parts are dropped. If both are blank, runtime is used
    // instead, and if that is blank too, the line is skipped further down.
    val who =
        listOf(AgentNames.display(run.executor), run.model.substringAfterLast('/'))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { run.runtime }

    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The pill is marked answered whenever the run has any reply, whatever that reply
                // contains.
                ExecutionPill(run.execution, answered = run.reply != null)
                // The timestamp is shown only when occurredInstant is present, so the pill can
                // stand alone on the row.
                run.occurredInstant?.let {
                    Text(
                        Formatters.dateTime(it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.CenterVertically),
                    )
                }
            }
            // A null or blank title falls back to runId, so every card has a heading.
            Text(
                run.title?.takeIf { it.isNotBlank() } ?: run.runId,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            if (who.isNotBlank()) {
                Text(who, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // No line is shown when RunFacts.stopReason returns null for this run. When a reason
            // is shown, it uses the warning colour.
            RunFacts.stopReason(run.stopReason)?.let {
                Text(
                    it.resolve(),
                    style = MaterialTheme.typography.bodySmall,
                    color = RemDesk.extras.warning.content,
                )
            }
            // The trust line and evidence detail appear only when the run has a non-blank claim or
            // some evidence.
            if (run.verificationClaim.isNullOrBlank() && run.evidence == null) {
                // Nothing to show without a claim or evidence.
            } else {
                Text(
                    stringResource(RunFacts.trustLabel(RunFacts.trust(run))),
                    style = MaterialTheme.typography.bodyMedium,
                    color = trustStyle(RunFacts.trust(run)).content,
                )
                RunFacts.evidenceDetail(run)?.let {
                    Text(
                        it.resolve(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The cost is dropped when the run has no cost or when RunFacts.cost returns null for
            // its usd value.
            val cost = run.cost?.let { RunFacts.cost(it.usd) }?.resolve()
            val chain = run.parentRunId?.takeIf { it.isNotBlank() }?.let {
                stringResource(R.string.task_continues, it)
            }
            // The backfill value itself is never shown. A non-blank value only adds a fixed mark.
            val backfill = run.backfill?.takeIf { it.isNotBlank() }?.let {
                stringResource(R.string.task_backfill_mark)
            }
            // The order is always cost, continuation, backfill. A run with only a cost and a
            // backfill shows "<cost> · <mark>". When all three are null, the whole line is
            // omitted.
            val minor = listOfNotNull(cost, chain, backfill)
            if (minor.isNotEmpty()) {
                Text(
                    minor.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** A centred message with an optional action button, for a screen's empty and error states. */
@Composable
internal fun Message(text: String, actionLabel: String?, onAction: (() -> Unit)?) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}
