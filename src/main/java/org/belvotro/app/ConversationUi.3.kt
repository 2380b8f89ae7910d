/*
 * Renders one conversation turn as a Compose card with a label row, a status-dependent body, the
 * original transcript and an optional review warning. Two remembered flags drive the interaction:
 * menuOpen controls the dropdown, and details controls the model dialog. Menu actions always close
 * the menu before they act. The speak callback is the only way the card reaches outside itself.
 * Test tags combine the caller's tag with turn.requestId so each card in a list can be found
 * separately.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colour used for the pending-status text of a turn that is neither ready nor failed.
 */
internal val conversationAccent = QuietColors.blue

// Card for one conversation turn: translation or status, original transcript,
// a menu to read it aloud and, when model information is visible, a details dialog.
@Composable
internal fun ConversationTurnCard(
    turn: ConversationTurn,
    large: Boolean,
    language: String,
    canRead: Boolean,
    speak: (ConversationTurn) -> Unit,
    tag: String
) {
    // This single flag gates both the model menu item and the details dialog.
    val diagnosticsVisible = LocalModelInformationVisible.current
    // Remembered per card, so opening one card's menu leaves the others closed; dismissing the
    // menu or clicking an item resets it.
    var menuOpen by remember { mutableStateOf(false) }
    // The details dialog closes whenever model information visibility changes.
    var details by remember(diagnosticsVisible) { mutableStateOf(false) }
    // With tag "left" and requestId 7, this card is tagged "left-turn-7" and its menu button
    // "left-turn-menu-7".
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("$tag-turn-${turn.requestId}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f makes the label take all the leftover width, which pushes the menu button
            // to the row's end.
            Text(
                text = panelWords(language)[0],
                color = QuietColors.muted,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f)
            )
            // Wrapping the button and the menu in one Box anchors the dropdown to the button.
            Box(contentAlignment = Alignment.TopStart) {
                // The 48 dp size keeps a full touch target around the small icon.
                IconButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("$tag-turn-menu-${turn.requestId}")
                        .semantics {
                            contentDescription = appText(R.string.conversation_turn_menu)
                        }
                ) {
                    // The icon has no description of its own because the enclosing button already
                    // gives one through semantics.
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = null,
                        tint = QuietColors.muted
                    )
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false }
                ) {
                    // Reading is offered only when the caller allows it and the status is exactly
                    // "ready", so queued, pending or failed turns cannot be spoken.
                    DropdownMenuItem(
                        text = { Text(turnMenuText(language)) },
                        onClick = {
                            menuOpen = false
                            speak(turn)
                        },
                        enabled = canRead && turn.status == "ready"
                    )
                    // When model information is hidden, the item is left out entirely rather than
                    // shown disabled.
                    if (diagnosticsVisible) {
                        DropdownMenuItem(
                            text = {
                                Text(appText(R.string.ui_recognition_model))
                            },
                            onClick = {
                                menuOpen = false
                                details = true
                            }
                        )
                    }
                }
            }
        }
        // Status is matched as an exact string. Any value other than "ready" or "error", including
        // an unknown one, falls into the pending branch.
        when (turn.status) {
            "ready" -> Text(
                text = turn.finalText,
                fontSize = if (large) 28.sp else 18.sp,
                lineHeight = if (large) 40.sp else 26.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("$tag-translation")
            )
            "error" -> Text(
                text = turn.error ?: appText(R.string.conversation_turn_failed),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("$tag-turn-error")
            )
            else -> Text(
                text = appText(
                    if (turn.status == "queued") {
                        // Only the exact status "queued" gets this text. Every other pending
                        // status shows the translating text.
                        R.string.conversation_translation_queued
                    } else {
                        R.string.conversation_translating
                    }
                ),
                color = conversationAccent,
                modifier = Modifier.testTag("$tag-turn-pending")
            )
        }
        // A transcript that is empty or only whitespace is not shown at all.
        if (turn.transcript.isNotBlank()) {
            Text(
                text = turn.transcript,
                color = QuietColors.muted,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                modifier = Modifier.testTag("$tag-original")
            )
        }
        // The language code picks the warning text. Any code other than "ko" or "ja" gets English.
        if (turn.requiresReview) {
            Text(
                text = when (language) {
                    "ko" -> appText(R.string.ui_double_check_numbers_and_negations_with_the_other_pe_f172)
                    "ja" -> "数字や否定表現などを相手ともう一度確認してください。"
                    else -> "Please confirm numbers and negatives with the other person."
                },
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp
            )
        }
        HorizontalDivider(color = QuietColors.line)
    }
    // Declared outside the Column, so the dialog adds nothing to the card's own layout. It appears
    // only while both flags are true.
    if (diagnosticsVisible && details) {
        AlertDialog(
            onDismissRequest = { details = false },
            title = {
                Text(appText(R.string.ui_recognition_model))
            },
            text = {
                val mode = if (turn.recognitionMode == "realtime") {
                    // Any recognition mode other than "realtime" is labelled Whisper. A blank
                    // model name also falls back to Whisper, and a blank modelId shows a dash.
                    appText(R.string.conversation_gpt_realtime)
                } else {
                    "Whisper"
                }
                val model = turn.recognitionModel.ifBlank { "Whisper" }
                Text(
                    text = appText(
                        R.string.conversation_result_models,
                        mode,
                        model,
                        turn.modelId.ifBlank { "—" }
                    ),
                    modifier = Modifier.testTag("$tag-models")
                )
            },
            confirmButton = {
                TextButton(onClick = { details = false }) {
                    // Confirming does the same as dismissing: it only clears details.
                    Text(appText(R.string.ui_confirm))
                }
            },
            modifier = Modifier.semantics { testTagsAsResourceId = true }
        )
    }
}
