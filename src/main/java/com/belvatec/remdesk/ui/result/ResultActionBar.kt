/*
 * Draws a full-width bottom column with a gold primary copy button, then the share and
 * open-ChatGPT outlined buttons, then an info line. It holds no state: each button only forwards
 * its click to the caller's lambda, and the enabled states and hint text are recomputed from
 * canCopy and unavailableReason on every recomposition. Share follows canCopy, but open-ChatGPT
 * can always be clicked. The font scale read from LocalDensity chooses between the stacked branch
 * and the even-width row branch.
 */
package com.belvatec.remdesk.ui.result

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvatec.remdesk.R
import com.belvatec.remdesk.ui.theme.RemDeskPalette

/**
 * Bottom bar: Copy / Share / Open ChatGPT actions plus an info hint.
 * At large font scales the Share and Open ChatGPT buttons are stacked instead of sharing a row.
 */
@Composable
fun ResultActionBar(
    isOutput: Boolean,
    canCopy: Boolean,
    unavailableReason: String?,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onOpenChatGpt: () -> Unit,
) {
    // The comparison is strict, so a font scale of exactly 1.3 still uses the row and 1.5 stacks
    // the buttons; a change in font scale recomposes this into the other branch.
    val compactMode = LocalDensity.current.fontScale > 1.3f
    // Background comes before navigationBarsPadding, so the colour fills the space under the
    // navigation bar while the 16/8 dp padding is added inside the inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 52 dp minimum height keeps a steady tap target but lets the button grow when its
        // label wraps at large font scales.
        Button(
            onClick = onCopy,
            enabled = canCopy,
            shape = ButtonShape,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RemDeskPalette.Gold,
                contentColor = RemDeskPalette.OnGold,
            ),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_copy),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            // isOutput changes only the label; onCopy is the same callback in both cases, so the
            // caller decides what is actually copied.
            Text(
                text = stringResource(if (isOutput) R.string.copy_output else R.string.copy_full_report),
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.Bold,
            )
        }

        if (compactMode) {
            // Share is disabled along with copy; the explicit border is not covered by the
            // button's disabled colours, so it is switched to the theme outline by hand to avoid a
            // gold edge on a disabled button.
            OutlinedButton(
                onClick = onShare,
                enabled = canCopy,
                shape = ButtonShape,
                border = BorderStroke(1.dp, if (canCopy) RemDeskPalette.Gold else MaterialTheme.colorScheme.outline),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Share,
                    contentDescription = null,
                    modifier = Modifier.size(ButtonDefaults.IconSize),
                )
                Text(text = stringResource(R.string.action_share), modifier = Modifier.padding(start = 8.dp))
            }
            // No enabled argument is passed, so this stays clickable even when canCopy is false.
            OutlinedButton(
                onClick = onOpenChatGpt,
                shape = ButtonShape,
                border = BorderStroke(1.dp, RemDeskPalette.Gold),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chat),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Text(text = stringResource(R.string.action_open_chatgpt), modifier = Modifier.padding(start = 8.dp))
            }
        } else {
            // Alignment.Top keeps both button tops level when one label wraps and that button
            // grows taller than the other.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f on both buttons splits the row width evenly; these two buttons repeat
                // the compact branch, so any change to either button must be made in both
                // branches.
                OutlinedButton(
                    onClick = onShare,
                    enabled = canCopy,
                    shape = ButtonShape,
                    border = BorderStroke(1.dp, if (canCopy) RemDeskPalette.Gold else MaterialTheme.colorScheme.outline),
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Share,
                        contentDescription = null,
                        modifier = Modifier.size(ButtonDefaults.IconSize),
                    )
                    Text(text = stringResource(R.string.action_share), modifier = Modifier.padding(start = 8.dp))
                }
                OutlinedButton(
                    onClick = onOpenChatGpt,
                    shape = ButtonShape,
                    border = BorderStroke(1.dp, RemDeskPalette.Gold),
                    modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_chat),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(text = stringResource(R.string.action_open_chatgpt), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }

        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The reason is shown only when copy is disabled and a reason exists: canCopy false
            // with a null reason, or canCopy true with any reason, both fall back to the generic
            // hint.
            Text(
                text = if (!canCopy && unavailableReason != null) {
                    // unavailableReason is passed as a format argument to the string resource, so
                    // that resource must contain a placeholder for it.
                    stringResource(R.string.result_copy_disabled, unavailableReason)
                } else {
                    stringResource(R.string.result_hint)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A single top-level shape is created once rather than on every recomposition, and it gives all
 * three buttons the same 14 dp corners.
 */
private val ButtonShape = RoundedCornerShape(14.dp)
