/*
 * Pieces of the floating conversation panel (ConversationPanelContent.kt): its state names, the
 * bridge that joins what it reads and does to AppSettings and ConversationViewModel, and its small
 * controls. The panel speaks for side B; side A's language comes from settings.
 */
package org.belvotro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * What the panel shows: waiting, capturing a turn, recognizing, or finishing the last turn.
 */
internal enum class ConversationPanelState { Idle, Listening, CatchingUp, Finishing }

/**
 * The panel's settings and actions, joined to this version's sources: language and angle of side
 * B in AppSettings, everything live in ConversationViewModel, and reading aloud through read.
 */
internal class ConversationPanelSettings(
    private val settings: AppSettings,
    private val model: ConversationViewModel,
    private val state: ConversationState,
    private val language: MutableState<String>,
    private val display: MutableState<ConversationDisplay>,
    private val read: (ConversationTurn) -> Unit,
) {
    val isTranscribing: Boolean get() = state.stage == ConversationStage.RECORDING
    val isConversationTranslating: Boolean get() = state.pendingCount > 0
    // Turns still waiting for their translation, and the ids of those this model sent.
    val publishSegmentQueue: List<ConversationTurn> get() = state.turns.filter { it.status == "queued" || it.status == "processing" }
    val localConversationSessionIds: Set<String> get() = model.pendingApis.keys + model.pendingJobs.keys
    val conversationState: ConversationPanelState
        get() = when (state.stage) {
            ConversationStage.RECORDING -> ConversationPanelState.Listening
            ConversationStage.FINISHING -> ConversationPanelState.Finishing
            ConversationStage.PROCESSING -> ConversationPanelState.CatchingUp
            else -> ConversationPanelState.Idle
        }
    // The chosen recognition mode must be listed, available and entitled.
    val isModelReady: Boolean get() = state.recognitionModes.any { it.id == state.recognitionMode && it.available && it.entitled }
    val latestTranslation: String get() = state.result?.finalText.orEmpty()
    val captionSubtitle: String get() = state.partial
    val error: String? get() = state.error
    val conversationPanelRotationDegrees: Int get() = display.value.rotationB

    fun conversationLanguage(): String = language.value

    fun speakerName(sourceLanguage: String): String =
        if (sourceLanguage == settings.conversationLanguageA) ConversationSpeaker.LEFT_A.name else ConversationSpeaker.RIGHT_B.name

    // Starts the conversation when none runs, then a turn of the named side.
    fun startConversation(name: String) {
        if (!state.active) model.start(settings.conversationLanguageA, language.value)
        model.startSpeaking(if (name == ConversationSpeaker.LEFT_A.name) settings.conversationLanguageA else language.value)
    }

    fun cancelConversation() = model.stop()

    fun undoFinishingTurn() = model.pause()

    // Finishes the turn being recorded and returns the name of its side, if one was recording.
    fun finishLastTurn(): String? {
        val speaking = state.recordingLanguage
        model.finishManualRecording()
        return speaking?.let(::speakerName)
    }

    @Suppress("UNUSED_PARAMETER")
    fun speakConversationTurn(turn: ConversationTurn, name: String, language: String) = read(turn)

    fun rotateConversationPanel() {
        display.value = display.value.rotateB()
        settings.conversationDisplay = display.value
    }

    fun rememberConversationLanguage(code: String) {
        language.value = code
        settings.conversationLanguageB = code
    }
}

internal fun conversationPanelLabel(state: ConversationPanelState): String = appText(
    when (state) {
        ConversationPanelState.Idle -> R.string.conversation_manual_ready
        ConversationPanelState.Listening -> R.string.conversation_manual_recording
        ConversationPanelState.CatchingUp -> R.string.conversation_recognizing
        ConversationPanelState.Finishing -> R.string.conversation_finishing_short
    }
)

// Earlier turns that fit above the newest one: one row per 36dp (compact) or 52dp.
internal fun conversationPreviousTurnCount(maxHeight: Dp, compact: Boolean): Int =
    ((maxHeight / (if (compact) 36.dp else 52.dp)).toInt() - 1).coerceAtLeast(0)

// Lines of live text: a third of the height at 18dp (compact) or 24dp a line, 1 to 4 lines.
internal fun conversationLiveLineCount(maxHeight: Dp, compact: Boolean): Int =
    (maxHeight / (if (compact) 18.dp else 24.dp) / 3).toInt().coerceIn(1, 4)

@Composable
internal fun languageMenu(enabled: Boolean, choose: (String) -> Unit) {
    for (code in listOf("ko", "en", "ja")) {
        DropdownMenuItem(
            text = { Text(conversationLanguageName(code)) },
            onClick = { choose(code) },
            enabled = enabled,
        )
    }
}

// Round badge with the turn count; blue while the conversation is capturing or catching up.
@Composable
internal fun ConversationBubble(
    modifier: Modifier = Modifier,
    count: Int,
    on: Boolean,
    compactExpandedWidth: Dp = Dp.Unspecified,
    showIcon: Boolean = true,
    open: () -> Unit,
) {
    Row(
        modifier = modifier
            .widthIn(max = compactExpandedWidth)
            .heightIn(min = 44.dp)
            .clip(QuietRadius.Pill)
            .background(if (on) QuietColors.blue else QuietColors.soft)
            .clickable(onClick = open)
            .padding(horizontal = 10.dp)
            .testTag("conversation-bubble"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showIcon) FlowGlyph(Modifier.size(20.dp), color = if (on) Color.White else QuietColors.blue)
        Text("$count", color = if (on) Color.White else QuietColors.ink, fontWeight = FontWeight.SemiBold)
    }
}

// One history row: the translation (or the transcript before it arrives) and a read button.
@Composable
internal fun ConversationHistoryRow(
    turn: ConversationTurn,
    compact: Boolean,
    read: () -> Unit,
    available: Boolean,
    phone: Boolean,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(turn.finalText.ifBlank { turn.transcript }, color = QuietColors.ink, fontSize = if (compact) 14.sp else 16.sp)
            if (!compact && turn.finalText.isNotBlank() && turn.transcript.isNotBlank()) {
                Text(turn.transcript, color = QuietColors.muted, fontSize = 12.sp)
            }
        }
        // A side still finishing its turn is not read aloud.
        IconButton(onClick = read, enabled = available && !phone && turn.finalText.isNotBlank()) {
            Icon(Icons.Default.PlayArrow, appText(R.string.ui_read_aloud_d625))
        }
    }
}

// Starts a turn of side B, or finishes the one being captured or finished here.
@Composable
internal fun SpeakingControl(
    finishingHere: Boolean,
    captureHere: Boolean,
    canStart: Boolean,
    tag: String,
    finish: () -> Unit,
    start: (String) -> Unit,
    language: String,
) {
    val speaking = captureHere || finishingHere
    Button(
        onClick = { if (speaking) finish() else start(ConversationSpeaker.RIGHT_B.name) },
        enabled = speaking || canStart,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("$tag-speak"),
    ) {
        Text(
            when {
                finishingHere -> appText(R.string.conversation_finishing_short)
                captureHere -> appText(R.string.conversation_done_short)
                else -> panelWords(language)[4]
            },
            maxLines = 1,
        )
    }
}

// Reads the latest ready turn aloud.
@Composable
internal fun ReadingControl(
    latest: ConversationTurn?,
    tag: String,
    read: (ConversationTurn) -> Unit,
    available: Boolean,
    words: List<String>,
) {
    TextButton(
        onClick = { latest?.let(read) },
        enabled = available && latest?.status == "ready",
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("$tag-read"),
    ) {
        with(ReadingControlLabel(words)) { Content() }
    }
}

@Composable
internal fun PanelRotateIcon(color: Color) {
    Icon(Icons.Default.RotateRight, null, tint = color)
}
