/*
 * Draws a placeholder card in the shape of a list row, shown before the first load; it holds no
 * text, only blocks in the alternate surface colour.
 */
package com.belvatec.remdesk.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvatec.remdesk.ui.theme.RemDesk

/** A list-row placeholder: a pill, a title line and a shorter detail line. */
@Composable
fun SkeletonCard(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SkeletonLine(Modifier.fillMaxWidth(0.3f).height(20.dp))
            SkeletonLine(Modifier.fillMaxWidth(0.8f).height(16.dp))
            SkeletonLine(Modifier.fillMaxWidth(0.5f).height(12.dp))
        }
    }
}

@Composable
private fun SkeletonLine(modifier: Modifier) {
    Box(modifier.background(RemDesk.extras.surfaceAlt, RoundedCornerShape(6.dp)))
}
