/*
 * Draws one half of a two-sided conversation screen for a single language. It shows the live or
 * most recent transcript spoken in that language, a scrollable list of turns translated into it,
 * and controls to pick the language, rotate the panel, replay a turn and start or finish speaking.
 * Data arrives from ConversationState and the plain parameters, and every user action leaves
 * through the callbacks. The followLatest flag is shared by the drag listener, the auto-scroll
 * effect, the turn click handler and the floating button, and it decides whether new turns pull
 * the list to its end.
 */
package org.belvotro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.VerticalAlignBottom
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun ConversationPanel(
    state: ConversationState,
    language: String,
    rotation: Int,
    languageEnabled: Boolean,
    canRead: Boolean,
    canStart: Boolean,
    chooseLanguage: (String) -> Unit,
    rotate: () -> Unit,
    speak: (ConversationTurn) -> Unit,
    startSpeaking: (String) -> Unit,
    finishSpeaking: () -> Unit,
    error: String,
    tag: String
) {
    // The code reads indices 0 through 4 of this result, so panelWords must return at least five
    // entries for every language passed in.
    val words = panelWords(language)
    // These are the turns translated into this panel's language, minus any still recording, so
    // failed turns stay in the list and show their error text.
    val turns = state.turns.filter {
        it.targetLanguage == language && it.status != "recording"
    }
    // This is the newest ready turn. It is highlighted in the list and replayed by the floating
    // button, and it is null when nothing is ready yet.
    val latest = turns.lastOrNull { it.status == "ready" }
    // This is the last turn spoken in this panel's language, whatever its status. Its transcript
    // fills the transcript box whenever no live partial text is shown.
    val recordingTurn = state.turns.lastOrNull { it.sourceLanguage == language }
    // The panel counts as active only while its own language is the one recording and the stage is
    // RECORDING or FINISHING.
    val active = state.recordingLanguage == language &&
        (state.stage == ConversationStage.RECORDING || state.stage == ConversationStage.FINISHING)
    val isFinishing = active && state.stage == ConversationStage.FINISHING
    val partial = state.partial
    // For example, while recording in "realtime" mode with a partial of "안녕", the box shows "안녕".
    // Once the partial is blank or the mode differs, it falls back to recordingTurn's transcript,
    // or to empty, which triggers the placeholder below.
    val transcriptText = if (active && state.recognitionMode == "realtime" && partial.isNotBlank()) {
        partial
    } else {
        recordingTurn?.transcript.orEmpty()
    }
    // Only the narrow layout's dropdown uses this. It is plain remember, so the menu closes after
    // a configuration change.
    var languageExpanded by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // This is saveable, so a user who scrolled back keeps auto-scroll off across configuration
    // changes.
    var followLatest by rememberSaveable { mutableStateOf(true) }
    // 사용자가 드래그해 과거를 보는 순간 자동 스크롤을 멈춘다.
    LaunchedEffect(listState) {
        // Only the start of a drag turns following off; programmatic scrolls do not. The floating
        // button is the only thing that turns it back on.
        listState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) followLatest = false
        }
    }
    // 최신을 따라가는 중이면 응답 목록이 바뀔 때 마지막 항목으로 스크롤한다.
    LaunchedEffect(
        turns.map { Triple(it.requestId, it.status, it.finalText) },
        followLatest
    ) {
        // The effect keys on (requestId, status, finalText) for every turn, so it reruns when a
        // turn is added, changes status or gets new text. It then jumps without animation to the
        // last index.
        if (followLatest && turns.isNotEmpty()) listState.scrollToItem(turns.lastIndex)
    }
    // The top panel uses QuietColors.soft and any other tag gets a fixed pale color. The
    // description joins tag and angle, so tag "conversation-top" at rotation 180 reads
    // "conversation-top · 180도".
    RotatedConversationPanel(
        rotation = rotation,
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (tag == "conversation-top") QuietColors.soft
                else Color(0xFFFFFBE8)
            )
            .testTag(tag)
            .semantics { contentDescription = "$tag · ${rotation}도" }
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The floating button's onClick is not a suspend function, so its animated scroll runs
            // in this scope.
            val scope = rememberCoroutineScope()
            // Below 720dp, the language selector leaves the header row and becomes a full-width
            // button with a dropdown.
            val narrow = maxWidth < 720.dp
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(words[0], style = MaterialTheme.typography.labelLarge)
                            IconButton(onClick = rotate) {
                                Icon(Icons.Default.RotateRight, "화면 방향을 바꿉니다")
                            }
                        }
                        Text(words[1], style = MaterialTheme.typography.labelSmall)
                    }
                    if (!narrow) PanelLanguageSelector(language, languageEnabled, chooseLanguage)
                }
                if (narrow) {
                    Box {
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = languageEnabled,
                            onClick = { languageExpanded = true }
                        ) { Text(if (language == "ko") "상대 언어: 한국어" else "상대 언어: 日本語") }
                        DropdownMenu(
                            expanded = languageExpanded,
                            onDismissRequest = { languageExpanded = false }
                        ) {
                            DropdownMenuItem(
                                text = { Text("한국어") },
                                onClick = { chooseLanguage("ko"); languageExpanded = false }
                            )
                            DropdownMenuItem(
                                text = { Text("日本語") },
                                onClick = { chooseLanguage("ja"); languageExpanded = false }
                            )
                        }
                    }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White.copy(alpha = .74f),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(
                        transcriptText.ifBlank {
                            // The placeholder depends on the tag, so only the top panel tells the
                            // user to press the upper button.
                            if (tag == "conversation-top") "먼저 상단 버튼을 누르고 말하세요."
                            else "상대방은 하단 버튼을 누르고 말할 수 있습니다."
                        },
                        Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    color = Color.White.copy(alpha = .82f),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Box(Modifier.fillMaxSize()) {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize().padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Items are keyed by requestId, and LazyColumn throws on duplicate
                            // keys, so requestId must be unique within turns.
                            if (turns.isEmpty()) item {
                                Text(
                                    "아직 대화가 없습니다.",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else items(turns, key = { it.requestId }) { message ->
                                val selected = latest?.requestId == message.requestId
                                Surface(
                                    modifier = Modifier.fillMaxWidth().clickable(enabled = canRead) {
                                        followLatest = false
                                        speak(message)
                                    },
                                    color = if (selected) Color.White else QuietColors.line,
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Column(Modifier.padding(10.dp)) {
                                        Text(
                                            if (message.status == "ready") message.finalText else message.errorMessage.orEmpty(),
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        Text(
                                            if (!canRead) "TTS 준비 중" else words[2],
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                        // The button appears only after the user has left follow mode and when
                        // there is something to scroll to.
                        androidx.compose.animation.AnimatedVisibility(
                            visible = !followLatest && turns.isNotEmpty(),
                            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 6.dp, bottom = 6.dp)
                        ) {
                            SmallFloatingActionButton(
                                onClick = {
                                    followLatest = true
                                    latest?.let { speak(it) }
                                    scope.launch {
                                        listState.animateScrollToItem(turns.lastIndex)
                                    }
                                },
                                containerColor = Color.White
                            ) {
                                Icon(Icons.Default.VerticalAlignBottom, "최신 응답으로 이동")
                            }
                        }
                    }
                }
                // The error text appears only when it is not blank.
                if (error.isNotBlank()) Text(error, color = Color(0xFFB42318))
                // The trailing lambda starts speaking in this panel's own language. finishSpeaking
                // and isFinishing pass through unchanged for the card to use.
                PanelQuestionCard(canStart, isFinishing, words[3], words[4], finishSpeaking) {
                    startSpeaking(language)
                }
            }
        }
    }
}
