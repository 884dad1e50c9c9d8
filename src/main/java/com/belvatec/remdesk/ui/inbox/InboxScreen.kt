/*
 * Renders the inbox. InboxScreen gets an InboxViewModel from the app graph, collects its InboxUi
 * and shows a top bar (refresh, overflow menu with Settings), the sync header, the filter chips,
 * the banners and, inside pull to refresh, the list: skeleton cards before the first load, an
 * empty message, or one InboxRow per visible item with the has-more footer. On resume it refreshes
 * automatically and re-reads the notification state.
 */
package com.belvatec.remdesk.ui.inbox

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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belvatec.remdesk.LocalAppGraph
import com.belvatec.remdesk.R
import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.Verification
import com.belvatec.remdesk.data.InboxFilter
import com.belvatec.remdesk.ui.components.ExecutionPill
import com.belvatec.remdesk.ui.components.TrustPill
import com.belvatec.remdesk.ui.components.VerificationPill
import com.belvatec.remdesk.ui.components.rememberNotificationEnabler
import com.belvatec.remdesk.ui.format.Formatters
import com.belvatec.remdesk.ui.theme.PillStyle
import com.belvatec.remdesk.ui.theme.RemDesk

/**
 * The merged inbox: header, filters, banners and the pull-to-refresh list. A tap on a row
 * calls [onOpen] with the item's id; the overflow menu's Settings item calls [onOpenSettings].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(onOpen: (String) -> Unit, onOpenSettings: () -> Unit) {
    // Reading LocalAppGraph outside MainActivity's provider reaches the default in
    // LocalAppGraph.kt, which throws "No AppGraph provided".
    val graph = LocalAppGraph.current
    // The factory runs only when no InboxViewModel is stored yet for the current
    // ViewModelStoreOwner, so recompositions and configuration changes keep the same instance and
    // its state.
    val viewModel: InboxViewModel =
        viewModel(factory = viewModelFactory { initializer { InboxViewModel(graph) } })
    // Collection pauses while the lifecycle is below STARTED, so a hidden screen does not
    // recompose on every InboxUi update; each read of ui below sees the latest value.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Plain remember, not rememberSaveable, so an open menu is closed again after a configuration
    // change.
    var menuOpen by remember { mutableStateOf(false) }
    // The prompt's answer changes the notification state, so it is read again afterwards.
    val enableNotifications = rememberNotificationEnabler { viewModel.readNotificationState(context) }

    // ON_RESUME fires on first display as well as on each return, so the first load and later
    // catch-ups both start here; notification settings changed while the screen was away show up
    // on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.autoRefresh()
        viewModel.readNotificationState(context)
    }

    // The body's padding keeps the header and list clear of the top bar.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.inbox_title), fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(
                        onClick = { viewModel.refresh(userInitiated = true) },
                        content = InboxComposables.refreshIcon,
                    )
                    Box {
                        IconButton(
                            onClick = { menuOpen = true },
                            content = InboxComposables.moreIcon,
                        )
                        // Inside the Box, the menu is placed against the overflow button; a tap
                        // outside or back sets menuOpen to false.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // The menu is closed before navigating, so it is not still open when
                            // the user comes back.
                            DropdownMenuItem(
                                text = InboxComposables.settingsLabel,
                                onClick = {
                                    menuOpen = false
                                    onOpenSettings()
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The header sits outside PullToRefreshBox, so the sync line, chips and banners stay
            // fixed while the list scrolls or is pulled.
            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null syncedAtMillis, meaning no sync has completed yet, shows the not-synced
                // text instead of a clock time.
                Text(
                    ui.syncedAtMillis?.let { stringResource(R.string.inbox_synced, Formatters.clock(it)) }
                        ?: stringResource(R.string.inbox_not_synced),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // At zero the line is hidden; the count is passed twice, once to pick the plural
                // form and once as the format argument, so 1 gives the singular text with "1".
                if (ui.needsInputCount > 0) {
                    Text(
                        pluralStringResource(R.plurals.inbox_attention, ui.needsInputCount, ui.needsInputCount),
                        style = MaterialTheme.typography.titleSmall,
                        color = RemDesk.extras.warning.content,
                    )
                }
                // A chip is selected when its filter equals ui.filter; a tap only tells the
                // ViewModel, and the chip's state changes when the new InboxUi arrives.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        InboxFilter.All to R.string.filter_all,
                        InboxFilter.NeedsYou to R.string.filter_needs_you,
                        InboxFilter.Results to R.string.filter_results,
                    ).forEach { (filter, label) ->
                        FilterChip(
                            selected = ui.filter == filter,
                            onClick = { viewModel.selectFilter(filter) },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
                // Banners join the header column and take its 8 dp spacing.
                InboxBanners(ui, onEnableNotifications = enableNotifications)
            }
            // The spinner follows ui.pullRefreshing; a pull calls the same refresh as the top-bar
            // button.
            PullToRefreshBox(
                isRefreshing = ui.pullRefreshing,
                onRefresh = { viewModel.refresh(userInitiated = true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The branches are checked in order: placeholders only until the first load,
                    // then the empty message, then rows. Example: everLoaded false with failure
                    // Network skips the skeletons and falls to the empty message, while the
                    // offline banner above explains it.
                    when {
                        // A failed first load shows its banner instead of placeholders.
                        !ui.everLoaded && ui.failure == null ->
                            items(3, itemContent = InboxComposables.skeletonItem)

                        // Visible empty but totalCount above zero means the filter hides
                        // everything; e.g. 5 items with none needing input under NeedsYou shows
                        // the filter message, not the empty-inbox one.
                        ui.visible.isEmpty() -> item {
                            Text(
                                stringResource(
                                    if (ui.totalCount > 0) R.string.inbox_empty_filter else R.string.inbox_empty,
                                ),
                                modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.Center,
                            )
                        }

                        else -> {
                            // Keying by id keeps each row's identity and the scroll position when
                            // items are added or reordered; LazyColumn throws if two items share
                            // an id.
                            items(ui.visible, key = { it.id }) { item ->
                                InboxRow(item, unread = item.id !in ui.readIds) { onOpen(item.id) }
                            }
                            // The footer comes after the last row and only when ui.hasMore is
                            // true.
                            if (ui.hasMore) item(content = InboxComposables.hasMoreFooter)
                        }
                    }
                }
            }
        }
    }
}

/** The banners that apply to [ui], one under the other. */
@Composable
private fun InboxBanners(ui: InboxUi, onEnableNotifications: () -> Unit) {
    val extras = RemDesk.extras
    // Only one failure banner shows: kill switch and unknown failures use the error style, while a
    // network failure is a warning that names the last sync time when there is one.
    when (val failure = ui.failure) {
        null -> Unit
        is ApiError.KillSwitch -> Banner(stringResource(R.string.banner_kill_switch), extras.error)
        is ApiError.Network -> Banner(
            ui.syncedAtMillis?.let { stringResource(R.string.banner_offline, Formatters.clock(it)) }
                ?: stringResource(R.string.banner_offline_no_time),
            extras.warning,
        )
        else -> Banner(stringResource(R.string.banner_error), extras.error)
    }
    // The offline banner already says that a saved list is showing.
    if (ui.failure != null && ui.failure !is ApiError.Network && ui.totalCount > 0) {
        // Example: a Server failure with 3 saved items shows the error banner plus this one; with
        // 0 items only the error banner shows.
        Banner(stringResource(R.string.banner_stale_saved), extras.neutral)
    }
    // One banner covers any number of unavailable sources; the list does not say which ones.
    if (ui.sourcesUnavailable.isNotEmpty()) {
        Banner(stringResource(R.string.banner_sources_unavailable), extras.warning)
    }
    // This is the one banner with an action; the enabler re-reads the notification state once the
    // prompt is answered.
    if (ui.notificationsOff) {
        Banner(
            stringResource(R.string.banner_notifications_off),
            extras.neutral,
            actionLabel = stringResource(R.string.action_enable),
            onAction = onEnableNotifications,
        )
    }
    // Informational only, with no action.
    if (ui.pushNotConfigured) {
        Banner(stringResource(R.string.banner_push_not_configured), extras.neutral)
    }
}

/**
 * The action button appears only when both actionLabel and onAction are given; either one alone
 * shows text only.
 */
@Composable
private fun Banner(
    text: String,
    style: PillStyle,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = style.container,
        contentColor = style.content,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text the width left after the button, so long messages wrap and
            // the button stays at the end.
            Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (actionLabel != null && onAction != null) {
                // The button text uses the banner's content colour, not the theme's primary, so it
                // matches the banner.
                TextButton(onClick = onAction) { Text(actionLabel, color = style.content) }
            }
        }
    }
}

/** One inbox item: pills, relative time, unread mark and title. */
@Composable
private fun InboxRow(item: InboxItem, unread: Boolean, onClick: () -> Unit) {
    // Formatters.relative takes a Context, so it is read here, not inside the row's scope.
    val context = LocalContext.current
    // The Surface overload with onClick makes the whole card one tap target.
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
                // An item with a reply counts as answered, whatever its execution state.
                ExecutionPill(item.execution, answered = item.reply != null)
                // A claim or evidence makes the trust pill the fitting one; otherwise only a real
                // pass or fail shows, as None and Reported add nothing to a row.
                if (item.verificationClaim.isNotBlank() || item.evidence != null) {
                    TrustPill(item)
                } else if (item.verification == Verification.Pass || item.verification == Verification.Fail) {
                    // Example: verification None with no claim and no evidence shows no
                    // verification pill at all.
                    VerificationPill(item.verification)
                }
                // Items with no occurrence time show no time text, and the pills close up.
                item.occurredInstant?.let {
                    Text(
                        Formatters.relative(context, it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.CenterVertically),
                    )
                }
                // Unread means the id is not in ui.readIds, so the mark goes away only once the id
                // is recorded there.
                if (unread) {
                    Text(
                        stringResource(R.string.unread_label),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        color = RemDesk.extras.goldText,
                        modifier = Modifier.align(Alignment.CenterVertically),
                    )
                }
            }
            // A blank or whitespace-only title shows the untitled label, so a row is never left
            // without a heading.
            Text(
                item.title.ifBlank { stringResource(R.string.untitled_item) },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
