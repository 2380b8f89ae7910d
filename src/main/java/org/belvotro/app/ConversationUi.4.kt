/*
 * Draws the conversation screen's top bar as three equal-width buttons, plus a settings dialog,
 * and turns the user's choices into calls on the callbacks the caller supplies. The toolbar keeps
 * no conversation data of its own. It reads ConversationState, ConversationDisplay and the ttsBusy
 * flag, and every change leaves through setDisplay, setRecognitionMode or one of the on-actions.
 * Its only private state is three remembered flags that open the two dropdowns and the dialog.
 * Small label composables supply each button's text and use bold to mark the current split or
 * angle.
 */
package org.belvotro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Toolbar of the conversation screen: the recognition-mode menu, the display
// settings dialog and the "more" menu.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ConversationToolbar(
    state: ConversationState,
    display: ConversationDisplay,
    ttsBusy: Boolean,
    setDisplay: (ConversationDisplay) -> Unit,
    setRecognitionMode: (String) -> Unit,
    onRefresh: () -> Unit,
    onClear: () -> Unit,
    onEnd: () -> Unit,
    onClose: () -> Unit,
    onStopPlayback: () -> Unit
) {
    // The same showModels value is passed to modeLabel for the button caption and for every menu
    // row, so both follow one rule.
    val showModels = LocalModelInformationVisible.current
    // Each flag is set true by its own button and set false on dismiss or after an item is picked.
    // Because they are remembered, they survive recomposition but reset when the toolbar leaves
    // composition.
    var recognitionMenu by remember { mutableStateOf(false) }
    var displayMenu by remember { mutableStateOf(false) }
    var moreMenu by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(Color.White)
            .padding(horizontal = 12.dp)
            .semantics { contentDescription = appText(R.string.ui_conversation_controls_e1c5) }
    ) {
        // The Box holds both the button and its DropdownMenu so the menu anchors to this third of
        // the row. weight(1f) on all three row children gives them equal widths.
        Box(Modifier.weight(1f)) {
            TextButton(
                onClick = { recognitionMenu = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .testTag("conversation-recognition-menu")
            ) {
                Text(
                    appText(R.string.conversation_current_recognition, modeLabel(showModels, state.recognitionMode)),
                    fontSize = 14.sp,
                    maxLines = 2
                )
            }
            DropdownMenu(
                expanded = recognitionMenu,
                onDismissRequest = { recognitionMenu = false }
            ) {
                // Only these two ids are listed, so the menu always has exactly two rows whatever
                // state.recognitionModes holds. An id with no matching option still appears,
                // disabled with the missing reason.
                listOf("whisper", "realtime").forEach { mode ->
                    val option = state.recognitionModes.firstOrNull { it.id == mode }
                    // The order of branches decides which single reason is shown: busy, then
                    // loading, then plan, then unavailable, then missing. For example, while modes
                    // are loading and an option is absent, the row shows the checking text rather
                    // than the missing one. A row is enabled only when no branch matches.
                    val disabledReason = when {
                        state.active || state.pendingCount > 0 || ttsBusy -> appText(R.string.keyboard_mode_busy)
                        state.modesLoading -> appText(R.string.keyboard_mode_checking)
                        // && binds tighter than ||, so this reads as (present and not entitled) or
                        // reason equals "plan_required". The safe call makes the second half false
                        // when option is null.
                        option != null && !option.entitled || option?.reason == "plan_required" -> appText(R.string.dictation_plan_required)
                        option != null && !option.available -> appText(R.string.conversation_realtime_unavailable)
                        option == null -> appText(R.string.keyboard_mode_missing)
                        else -> null
                    }
                    // Choosing a row hands its id to the caller and then closes the menu. The id
                    // is not compared with the current mode, so picking the current mode calls
                    // setRecognitionMode again.
                    DropdownMenuItem(
                        text = {
                            ConversationRecognitionLabel(state, mode, disabledReason, showModels)
                        },
                        onClick = {
                            setRecognitionMode(mode)
                            recognitionMenu = false
                        },
                        enabled = disabledReason == null,
                        modifier = Modifier.testTag("conversation-recognition-$mode")
                    )
                }
            }
        }
        // This button has no anchored menu. It only raises the flag that shows the dialog below,
        // so it needs no Box.
        TextButton(
            onClick = { displayMenu = true },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                .testTag("conversation-display-menu")
        ) {
            ConversationDisplayLabel()
        }
        Box(Modifier.weight(1f)) {
            TextButton(
                onClick = { moreMenu = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .testTag("conversation-more")
            ) {
                ConversationMoreLabel()
            }
            DropdownMenu(
                expanded = moreMenu,
                onDismissRequest = { moreMenu = false }
            ) {
                // The stop entry exists only while ttsBusy is true, so it appears and disappears
                // rather than greying out.
                if (ttsBusy) {
                    DropdownMenuItem(text = { ConversationStopLabel() }, onClick = { moreMenu = false; onStopPlayback() })
                }
                // This mirrors the busy and loading checks of the recognition menu but leaves out
                // ttsBusy, so refresh stays enabled during playback.
                val idleActions = !state.active && state.pendingCount == 0 && !state.modesLoading
                DropdownMenuItem(
                    text = { ConversationRefreshLabel() },
                    onClick = { moreMenu = false; onRefresh() },
                    enabled = idleActions
                )
                // Clear and Close are never disabled, while End is enabled only when state.active.
                // Every item closes the menu before running its action.
                DropdownMenuItem(
                    text = { ConversationClearLabel() },
                    onClick = { moreMenu = false; onClear() }
                )
                DropdownMenuItem(
                    text = { ConversationEndLabel() },
                    onClick = { moreMenu = false; onEnd() },
                    enabled = state.active
                )
                DropdownMenuItem(
                    text = { ConversationCloseLabel() },
                    onClick = { moreMenu = false; onClose() }
                )
            }
        }
    }
    // The dialog is drawn outside the Row and shown while displayMenu is true. Each choice calls
    // setDisplay at once, so changes apply live, and Done or dismiss only close the dialog without
    // undoing anything.
    if (displayMenu) {
        AlertDialog(
            onDismissRequest = { displayMenu = false },
            confirmButton = {
                TextButton(onClick = { displayMenu = false }) {
                    ConversationDoneLabel()
                }
            },
            modifier = Modifier.semantics { testTagsAsResourceId = true },
            title = { ConversationDisplayTitle() },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // One button is drawn per enum entry in declaration order, and its test tag is
                    // built from the entry's name.
                    for (split in ConversationSplit.entries) {
                        TextButton(
                            onClick = { setDisplay(display.copy(split = split)) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .testTag("conversation-split-${split.name}")
                        ) {
                            ConversationSplitLabel(display, split)
                        }
                    }
                    // Panel 0 edits angleA and panel 1 edits angleB, each through copy so other
                    // fields are kept. For example, tapping 90 under panel 1 with angleA = 180
                    // gives angleA = 180 and angleB = 90.
                    for (panel in 0 until 2) {
                        Text(appText(if (panel == 0) R.string.conversation_panel_a else R.string.conversation_panel_b))
                        Row {
                            // Each angle button takes an equal share of the row, and zero content
                            // padding lets the captions fit.
                            for (angle in ConversationDisplay.angles) {
                                TextButton(
                                    onClick = {
                                        setDisplay(
                                            if (panel == 0) display.copy(angleA = angle)
                                            else display.copy(angleB = angle)
                                        )
                                    },
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    ConversationAngleLabel(angle, panel, display)
                                }
                            }
                        }
                    }
                    // The two presets change only the angles and keep split: reset sets both to 0,
                    // and face-to-face sets panel A to 180 and panel B to 0.
                    TextButton(onClick = { setDisplay(display.copy(angleA = 0, angleB = 0)) }) {
                        ConversationAnglesResetLabel()
                    }
                    TextButton(onClick = { setDisplay(display.copy(angleA = 180, angleB = 0)) }) {
                        ConversationFaceToFaceLabel()
                    }
                }
            }
        )
    }
}

/**
 * The action labels share 15 sp Medium text so the menu items look alike. The display button's
 * label adds a grey colour.
 */
@Composable
private fun ConversationClearLabel() {
    Text(appText(R.string.conversation_clear), fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun ConversationRecognitionLabel(
    state: ConversationState,
    mode: String,
    disabledReason: String?,
    showModels: Boolean
) {
    Column {
        // The mode caption comes from modeLabel with the same showModels flag the toolbar button
        // uses.
        Text(modeLabel(showModels, mode), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (disabledReason != null) {
            // The reason is shown only for disabled rows, in smaller red text under the caption.
            Text(disabledReason, fontSize = 11.sp, color = Color(0xFFDC2626))
        }
    }
}

@Composable
private fun ConversationDisplayLabel() {
    Text(
        appText(R.string.conversation_display_menu),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        color = Color(0xFF374151)
    )
}

@Composable
private fun ConversationMoreLabel() {
    Text(appText(R.string.conversation_more), fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun ConversationDisplayTitle() {
    Text(appText(R.string.conversation_display_title))
}

@Composable
private fun ConversationDoneLabel() {
    Text(appText(R.string.conversation_done))
}

@Composable
private fun ConversationSplitLabel(display: ConversationDisplay, split: ConversationSplit) {
    // The raw enum name is shown as the caption, bold for the split currently in display.
    Text(split.name, fontWeight = if (display.split == split) FontWeight.Bold else FontWeight.Normal)
}

@Composable
private fun ConversationAngleLabel(angle: Int, panel: Int, display: ConversationDisplay) {
    // The angle is compared with the field that belongs to this panel, so each panel's row bolds
    // its own current angle independently.
    val selected = if (panel == 0) display.angleA == angle else display.angleB == angle
    // The caption is the number followed by a degree sign, for example 180°.
    Text("$angle\u00b0", fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
}

@Composable
private fun ConversationAnglesResetLabel() {
    Text(appText(R.string.conversation_angles_reset))
}

@Composable
private fun ConversationFaceToFaceLabel() {
    Text(appText(R.string.conversation_angles_face_to_face))
}

@Composable
private fun ConversationEndLabel() {
    Text(appText(R.string.conversation_end), fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun ConversationCloseLabel() {
    Text(appText(R.string.conversation_close), fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun ConversationRefreshLabel() {
    Text(appText(R.string.conversation_refresh), fontSize = 15.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun ConversationStopLabel() {
    Text(appText(R.string.conversation_stop_playback), fontSize = 15.sp, fontWeight = FontWeight.Medium)
}
