package com.belvatec.remdesk.ui.inbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.belvatec.remdesk.R
import com.belvatec.remdesk.ui.components.SkeletonCard

/**
 * Constant inbox composables (icons, skeletons, static labels) held as
 * `val`s so the same lambda instances are reused.
 */
object InboxComposables {
    /**
     * Refresh action icon.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = stringResource(R.string.action_refresh),
        )
    }

    /**
     * Overflow menu icon.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(R.string.action_more),
        )
    }

    /**
     * Settings label.
     */
    internal val settingsLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_title))
    }

    /**
     * Skeleton placeholder card for a list item.
     */
    internal val skeletonItem: @Composable LazyItemScope.(Int) -> Unit = {
        SkeletonCard()
    }

    /**
     * Footer telling the user that more items exist than are shown.
     */
    internal val hasMoreFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.inbox_has_more),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        )
    }
}
