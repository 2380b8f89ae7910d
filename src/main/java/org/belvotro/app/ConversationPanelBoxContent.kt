/*
 * Renders a conversation panel inside a box whose size it reads. A history list takes the
 * remaining height, an optional live-transcript box is capped at a third of the height, and a
 * floating button appears while followLatest is false. Every value comes from the constructor. The
 * only one this code writes is followLatest, which the button sets to true. Turns are keyed by
 * requestId, and the turn whose requestId equals latest is flagged to its card.
 */
package org.belvotro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content indexes words at 1 and 2, so the list must hold at least three entries or composition
 * throws IndexOutOfBoundsException.
 */
private class ConversationPanelBoxContent(
    private val turns: List<ConversationTurn>,
    private val history: LazyListState,
    private val followLatest: MutableState<Boolean>,
    private val latest: String,
    private val liveText: String,
    private val captureHere: Boolean,
    private val finishingHere: Boolean,
    private val compactPanel: Boolean,
    private val canRead: Boolean,
    private val language: String,
    private val state: ConversationState,
    private val words: List<String>,
    private val speak: (ConversationTurn) -> Unit,
    private val tag: String,
) {
    /**
     * Declared on BoxWithConstraintsScope so it can read maxHeight and align the button within the
     * enclosing box.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // For example, a 600.dp box lets the live panel grow to at most 200.dp, and the history
        // keeps the rest.
        val maxLive = maxHeight / 3
        // Below 160.dp, pending text alone does not open the live panel; only active capture does.
        val tall = maxHeight >= 160.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // weight(1f) gives the history whatever height the live panel leaves, and clipToBounds
            // stops items from drawing over it.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clipToBounds()
                    .testTag("$tag-history"),
                state = history,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (turns.isEmpty()) item {
                    Text(words[1], Modifier.testTag("$tag-empty"), color = QuietColors.muted, fontSize = 14.sp)
                }
                // Keying by requestId keeps item state tied to its turn as the list changes;
                // LazyColumn throws if two turns share a requestId.
                items(turns, key = { turn -> turn.requestId }) { turn ->
                    ConversationTurnCard(
                        turn,
                        turn.requestId == latest,
                        language,
                        canRead,
                        speak,
                        tag,
                    )
                }
            }
            // Live transcript panel, shown while capturing or when there is room for pending text
            if (captureHere || (liveText.isNotBlank() && tall)) {
                val liveScroll = rememberScrollState()
                // Re-runs whenever the text or its scroll extent changes, pinning the view to the
                // end so the newest words stay visible.
                LaunchedEffect(liveText, liveScroll.maxValue) { liveScroll.scrollTo(liveScroll.maxValue) }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxLive)
                        .clip(RoundedCornerShape(12.dp))
                        .background(conversationLive)
                        .verticalScroll(liveScroll)
                        .padding(if (compactPanel) 4.dp else 12.dp)
                        .testTag("$tag-live"),
                ) {
                    // Order matters: finishing takes precedence over capture, and realtime mode is
                    // checked before the general capture text. When the panel is open only for
                    // pending text, words[2] is shown.
                    val listening = when {
                        finishingHere -> appText(R.string.conversation_finishing)
                        captureHere && state.recognitionMode == "realtime" -> appText(R.string.conversation_listening_live)
                        captureHere -> appText(R.string.conversation_whisper_after_done)
                        else -> words[2]
                    }
                    Text(
                        text = listening,
                        color = conversationAccent,
                        fontSize = 12.sp,
                    )
                    if (liveText.isNotBlank()) {
                        Text(
                            text = liveText,
                            modifier = Modifier.testTag("conversation-partial"),
                            fontSize = 16.sp,
                            lineHeight = 24.sp,
                        )
                    }
                }
            }
        }
        // Placed outside the Column and aligned to the box's bottom-end corner, so it floats over
        // the history; tapping it hides it on the next recomposition.
        if (!followLatest.value) {
            TextButton(
                onClick = { followLatest.value = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .heightIn(min = 48.dp)
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .testTag("$tag-latest"),
                content = { Text(appText(R.string.conversation_latest)) },
            )
        }
    }

}
