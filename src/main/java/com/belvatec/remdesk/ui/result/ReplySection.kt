/*
 * Shows an inbox item's reply card, which is either a read-only stored reply or an input for
 * writing one. If `item.reply` is set, the stored text and its time are shown. Otherwise
 * `AnswerBox` keeps the draft in saveable state keyed by the item id. It counts the UTF-8 bytes of
 * the trimmed draft against a 4000-byte limit and passes the draft to `onSend`. `ReplyState` then
 * controls the input: `Sending` locks it and shows a spinner, `Sent` keeps it locked and confirms,
 * and `Failed` maps its code through `replyErrorText`, adding an allow-answers button for
 * `insufficient_scope`.
 */
package com.belvatec.remdesk.ui.result

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvatec.remdesk.R
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.ItemReplyDto
import com.belvatec.remdesk.api.parseInstant
import com.belvatec.remdesk.ui.format.Formatters
import com.belvatec.remdesk.ui.theme.RemDesk

/**
 * Odpověď na otázku: buď pole s počitadlem bajtů (nejvýš 4000), nebo už uložená
 * odpověď s časem uložení.
 */
@Composable
fun ReplySection(
    item: InboxItem,
    state: ReplyState,
    onSend: (String) -> Unit,
    onAllowAnswers: () -> Unit,
) {
    // The card's outline uses the theme's warning content colour at 60% alpha, so it stands out
    // from plain surfaces.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, RemDesk.extras.warning.content.copy(alpha = 0.6f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.reply_title),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
            // A stored reply wins over any `ReplyState`. Once `item.reply` is non-null, the input
            // and all send states are no longer shown.
            val stored = item.reply
            if (stored != null) {
                StoredAnswer(stored)
            } else {
                AnswerBox(item = item, state = state, onSend = onSend, onAllowAnswers = onAllowAnswers)
            }
        }
    }
}

@Composable
private fun StoredAnswer(stored: ItemReplyDto) {
    // When `parseInstant` returns null, the raw `at` string is shown unformatted instead of
    // leaving the time blank.
    val at = parseInstant(stored.at)?.let { Formatters.dateTime(it) } ?: stored.at
    Text(
        text = stringResource(R.string.reply_stored, at),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Text(
        text = stored.text,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
    Text(
        text = stringResource(R.string.reply_continues),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun AnswerBox(
    item: InboxItem,
    state: ReplyState,
    onSend: (String) -> Unit,
    onAllowAnswers: () -> Unit,
) {
    // Rozepsané pole drží i při otočení obrazovky; klíčem je id položky, aby na této
    // obrazovce přežilo k ní navázané.
    var text by rememberSaveable(item.id) { mutableStateOf("") }
    // This counts bytes, not characters, after trimming. For example, "  ahoj " becomes "ahoj",
    // which is 4 bytes, while each "č" takes 2 bytes in UTF-8, so 2000 of them already reach the
    // limit.
    val bytes = text.trim().toByteArray(Charsets.UTF_8).size
    // Going over the limit only marks the field as an error. Typing is not cut off, and the send
    // button is disabled separately.
    val overLimit = bytes > REPLY_MAX_BYTES
    val sending = state is ReplyState.Sending

    Text(
        text = stringResource(R.string.reply_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The field is locked both while sending and after success, so a sent draft cannot be edited
    // or sent again.
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !sending && state !is ReplyState.Sent,
        label = { Text(stringResource(R.string.reply_field)) },
        supportingText = {
            Text(
                text = stringResource(R.string.reply_counter, bytes, REPLY_MAX_BYTES),
            )
        },
        isError = overLimit,
        maxLines = 6,
        minLines = 2,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The range 1..4000 keeps sending off for whitespace-only drafts, which trim to 0 bytes.
        // Exactly 4000 bytes is allowed, but 4001 is not.
        Button(
            onClick = { onSend(text) },
            enabled = !sending && state !is ReplyState.Sent && bytes in 1..REPLY_MAX_BYTES,
        ) {
            Text(stringResource(R.string.reply_send))
        }
        // The spinner appears only in the `Sending` state, beside the disabled button.
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        }
    }
    // Any other state, such as idle, adds nothing below the button row.
    when (state) {
        is ReplyState.Sent -> Text(
            text = stringResource(R.string.reply_sent),
            style = MaterialTheme.typography.bodySmall,
            color = RemDesk.extras.success.content,
        )
        is ReplyState.Failed -> {
            // Unknown codes fall through to the generic server-error message in `replyErrorText`.
            Text(
                text = stringResource(replyErrorText(state.code)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            // Chybějící oprávnění k odpovídání jde povolit přímo odsud.
            if (state.code == "insufficient_scope") {
                // `onAllowAnswers` only starts granting the missing permission. Updating `state`
                // or the item afterwards is left to the caller.
                OutlinedButton(onClick = onAllowAnswers) {
                    Text(stringResource(R.string.reply_allow))
                }
            }
        }
        else -> {}
    }
}

/** Vysvětlující věta místo surového kódu. */
fun replyErrorText(code: String): Int = when (code) {
    "network" -> R.string.reply_error_network
    "not_a_question" -> R.string.reply_error_not_question
    "already_answered" -> R.string.reply_error_answered
    "insufficient_scope" -> R.string.reply_error_scope
    "auth_expired" -> R.string.reply_error_auth
    "question_closed" -> R.string.reply_error_closed
    "bad_text" -> R.string.reply_error_text
    "replies_not_configured" -> R.string.reply_error_not_configured
    else -> R.string.reply_error_server
}
