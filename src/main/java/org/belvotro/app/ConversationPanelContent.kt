/*
 * Renders a conversation panel in one of three forms: a lone bubble, a collapsed pill with a
 * language label, or an expanded card. Saved flags pick the form, and they reset whenever the
 * number of turns changes. State comes from a ConversationViewModel and AppSettings, wrapped in a
 * ConversationPanelSettings that every action lambda calls into. Launched effects track which side
 * spoke last, collapse an idle panel after a pause, and keep the history list pinned to its end
 * until the user scrolls away. The expanded card measures its own space to decide where the
 * speaking and reading controls go and how many past turns it shows.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * The read callback is never called here; it is only handed to ConversationPanelSettings, and
 * reading from the panel goes through the speak lambda.
 */
@Composable
internal fun ConversationPanel(
    turns: List<ConversationTurn>,
    read: (ConversationTurn) -> Unit,
) {
    val model: ConversationViewModel = viewModel()
    val conversation by model.state.collectAsStateWithLifecycle()
    // AppSettings is built on every composition, but sideLanguage and display are seeded from it
    // only once through remember, so later setting changes do not reach them while the panel stays
    // composed.
    val appSettings = AppSettings(LocalContext.current)
    val sideLanguage = remember { mutableStateOf(appSettings.conversationLanguageB) }
    val display = remember { mutableStateOf(appSettings.conversationDisplay) }
    // Rebuilt on every composition with the current conversation snapshot, so the flags and text
    // read from settings below always match the latest collected state.
    val settings = ConversationPanelSettings(appSettings, model, conversation, sideLanguage, display, read)
    // The speaker of a turn is the side whose language it was spoken in.
    fun ConversationTurn.displayName(): String = settings.speakerName(sourceLanguage)
    val tag = "conversation-top"
    val conversationLanguage = settings.conversationLanguage()
    // Switching languages is locked while transcription or translation runs; both the collapsed
    // and expanded language buttons and their menus use this flag.
    val languageEnabled = !settings.isTranscribing && !settings.isConversationTranslating
    // Keyed on the turn count, so any added or removed turn resets this flag to open only when the
    // list is empty; going from 2 to 3 turns, for example, resets it to false.
    var expanded by rememberSaveable(turns.size) {
        mutableStateOf(turns.isEmpty())
    }
    var bubble by rememberSaveable(turns.size) {
        mutableStateOf(turns.isNotEmpty() && expanded)
    }
    var previewedText by rememberSaveable(turns.size) {
        mutableStateOf<String?>(null)
    }
    // Starts on the left side; the turns effect below picks the side again when the newest
    // speaker changes.
    var speakingToLeft by remember {
        mutableStateOf(true)
    }
    // Speaker name of the newest turn as last seen by the turns effect; it stays null until that
    // effect has run with a non-empty list.
    var previousName by remember { mutableStateOf<String?>(null) }
    // The last turn that switched the speaker to each side, set by the turns effect and trimmed by
    // finishSpeaking.
    var completedLeft by remember { mutableStateOf<ConversationTurn?>(null) }
    var completedRight by remember { mutableStateOf<ConversationTurn?>(null) }
    var languagesExpanded by rememberSaveable { mutableStateOf(false) }
    // Whether the history should keep jumping to its last item; a user scroll that stops short of
    // the end clears it.
    var followLatest by remember { mutableStateOf(true) }
    val history = rememberLazyListState()
    // True while any queued publish segment still belongs to one of the local conversation
    // sessions.
    val hasRemainingLocalPublish = settings.publishSegmentQueue.any { segment ->
        segment.requestId in settings.localConversationSessionIds
    }
    val finishingActive =
        settings.conversationState == ConversationPanelState.Finishing &&
            (hasRemainingLocalPublish || settings.isConversationTranslating)
    // While not transcribing, a running translation forces the Finishing state whatever the
    // underlying state is; while transcribing, the underlying state always stands.
    val state =
        if (!settings.isTranscribing && (settings.isConversationTranslating || finishingActive)) {
            ConversationPanelState.Finishing
        } else {
            settings.conversationState
        }

    // An emptied list always reopens the full card instead of the bubble.
    LaunchedEffect(turns.size) {
        if (turns.isEmpty()) {
            expanded = true
            bubble = false
        }
    }
    // Re-keyed on both count and state, so the 1.5 second timer restarts on each change; a panel
    // that stays Idle with turns for that long collapses to the pill row, not the bubble. A key
    // change during the delay cancels the effect, and the catch ends it without collapsing.
    LaunchedEffect(turns.size, state.name) {
        if (turns.isNotEmpty() && state == ConversationPanelState.Idle) {
            try {
                delay(1_500)
                expanded = false
                bubble = false
            } catch (_: Throwable) {
            }
        }
    }
    // On the first run only the speaker is recorded. Afterwards, when the newest speaker differs,
    // for example from RIGHT_B to LEFT_A, the newest turn becomes completedLeft, speakingToLeft
    // turns true, and completedRight is dropped if it came from that same speaker.
    LaunchedEffect(turns) {
        val newest = turns.lastOrNull()
        if (previousName != null && newest != null && newest.displayName() != previousName) {
            val leftTarget = newest.displayName() == ConversationSpeaker.LEFT_A.name
            completedRight = completedRight?.takeUnless { it.displayName() == newest.displayName() }
            if (leftTarget) {
                completedLeft = newest
                speakingToLeft = true
            } else {
                completedRight = newest
                speakingToLeft = false
            }
        }
        previousName = newest?.displayName()
    }

    val active = state == ConversationPanelState.Listening || state == ConversationPanelState.Finishing
    val catchingUp = state == ConversationPanelState.CatchingUp
    // Because && binds tighter than ||, this reads as (active and the last speaker is RIGHT_B), or
    // completedRight came from RIGHT_B, or (Finishing while facing the right side).
    val finishingHere =
        active &&
            previousName == ConversationSpeaker.RIGHT_B.name ||
            completedRight?.displayName() == ConversationSpeaker.RIGHT_B.name ||
            state == ConversationPanelState.Finishing && !speakingToLeft
    // Capture belongs to this side only while Listening and facing right.
    val captureHere = state == ConversationPanelState.Listening && !speakingToLeft
    val canStart = settings.isModelReady && !settings.isTranscribing && !active

    // Falls back to Unit for an empty list so the effect key stays valid; a new newest turn with a
    // fresh requestId re-runs the effect below.
    val turnsKey = turns.lastOrNull()?.requestId ?: Unit
    // The jump itself counts as a scroll in progress, so the watcher below may clear followLatest
    // mid-jump; setting it again afterwards keeps the list following. Asking for the largest index
    // lands the list on its last item.
    LaunchedEffect(turnsKey, previewedText, settings.latestTranslation) {
        followLatest = true
        history.scrollToItem(Int.MAX_VALUE)
        followLatest = true
    }
    // Only scrolls in progress update the flag: stopping short of the end stops following, and
    // scrolling back to where nothing remains forward resumes it.
    LaunchedEffect(history) {
        snapshotFlow { history.isScrollInProgress to history.canScrollForward }
            .collectLatest { (scrolling, canScrollForward) ->
                if (scrolling) {
                    followLatest = !canScrollForward
                }
            }
    }
    // Re-checks the flag after the short delay, because a user scroll may have cleared it
    // meanwhile; a new turn or a flag change cancels and restarts this effect.
    LaunchedEffect(followLatest, turns.size) {
        if (followLatest) delay(1)
        if (followLatest) history.scrollToItem(Int.MAX_VALUE)
    }

    // Starts capture for the given side name and opens the full card; speakingToLeft follows the
    // side so the right-side flags above flip accordingly.
    val startSpeaking = { displayName: String ->
        settings.startConversation(displayName)
        expanded = true
        bubble = false
        speakingToLeft = displayName == ConversationSpeaker.LEFT_A.name
    }
    // One button does three jobs: CatchingUp cancels the conversation, Finishing undoes the
    // finishing turn, and any other state finishes the last turn.
    val finishSpeaking: () -> Unit = {
        when {
            state == ConversationPanelState.CatchingUp -> settings.cancelConversation()
            state == ConversationPanelState.Finishing -> settings.undoFinishingTurn()
            else -> {
                // finishLastTurn runs in both branches; its result names the speaker only when the
                // turns effect has not yet recorded one.
                val name =
                    if (previousName != null) {
                        settings.finishLastTurn()
                        previousName
                    } else {
                        settings.finishLastTurn()
                    }
                name?.let {
                    // Keeps completedRight only if it came from the speaker just finished, and a
                    // LEFT_A finish turns the panel back to the left side.
                    completedRight = completedRight?.takeUnless { turn -> turn.displayName() != it }
                    if (it == ConversationSpeaker.LEFT_A.name) speakingToLeft = true
                }
                Unit
            }
        }
    }
    val speak: (ConversationTurn) -> Unit = { turn ->
        settings.speakConversationTurn(turn, turn.displayName(), conversationLanguage)
    }
    // Clamped so the rotation passed into the rotate button's description stays between 0 and 270
    // degrees.
    val rotation = settings.conversationPanelRotationDegrees.coerceIn(0, 270)
    val rotate: () -> Unit = settings::rotateConversationPanel
    val chooseLanguage: (String) -> Unit = { code ->
        languagesExpanded = false
        settings.rememberConversationLanguage(code)
    }
    val panelLabel = conversationPanelLabel(state)
    val latest = turns.lastOrNull()?.finalText.orEmpty()
    // A previewed text wins; otherwise the latest translation is used, or the caption subtitle
    // when that translation is blank.
    val liveText = previewedText ?: settings.latestTranslation.ifBlank { settings.captionSubtitle }
    val error = settings.error
    val language = conversationLanguage
    // No turn is offered for reading while Finishing, since the newest one may still change.
    val latestReady = turns.lastOrNull()?.takeUnless { state == ConversationPanelState.Finishing }
    // Reading is allowed only when no translation runs and the panel is not capturing, catching up
    // or finishing.
    val canRead = !settings.isConversationTranslating && state !in listOf(
        ConversationPanelState.CatchingUp,
        ConversationPanelState.Listening,
        ConversationPanelState.Finishing
    )
    val words = panelWords(conversationLanguage)

    // The bubble form replaces the whole panel; tapping it opens the full card.
    if (bubble) {
        ConversationBubble(
            count = turns.size,
            on = active || catchingUp,
            compactExpandedWidth = 148.dp,
            open = {
                bubble = false
                expanded = true
            },
        )
        return
    }

    // Collapsed form: a pill holding a bubble without its icon, followed by the state label, which
    // opens the language menu.
    if (!expanded) {
        Row(
            modifier =
                Modifier
                    .widthIn(max = 220.dp)
                    .fillMaxWidth()
                    .belvotroSurface(
                        shape = QuietRadius.Pill,
                        border = QuietColors.line,
                        shadowElevation = 1.dp,
                    ),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ConversationBubble(
                modifier = Modifier.padding(start = 8.dp),
                count = turns.size,
                on = active || catchingUp,
                showIcon = false,
                open = {
                    bubble = false
                    expanded = true
                },
            )
            TextButton(
                modifier =
                    Modifier
                        .heightIn(min = 44.dp)
                        .semantics { stateDescription = panelLabel }
                        .testTag("conversation-collapsed-label"),
                enabled = languageEnabled,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                onClick = { languagesExpanded = true },
            ) {
                Text(
                    text = panelLabel,
                    maxLines = 1,
                    color = QuietColors.ink,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        DropdownMenu(
            expanded = languagesExpanded,
            onDismissRequest = { languagesExpanded = false },
        ) {
            languageMenu(languageEnabled) { code ->
                languagesExpanded = false
                chooseLanguage(code)
            }
        }
        return
    }

    // Every layout choice below comes from the space this box measures.
    BoxWithConstraints(
        modifier =
            Modifier
                .widthIn(max = 360.dp)
                .testTag("conversation-expanded")
                .belvotroSurface(shape = QuietRadius.L, shadowElevation = 2.dp),
    ) {
        // containerWidth takes off both sides of the inner padding, 6 dp each when compact and 12
        // dp otherwise. For example, a 170 dp by 300 dp box is compact, leaves 288 dp, and so uses
        // two columns with the controls in the top row.
        val compactHeight = maxHeight < 240.dp
        val containerWidth = (maxWidth - if (compactHeight) 12.dp else 24.dp)
        // Short panels move the speaking and reading controls into the top row.
        val twoColumns = maxHeight < 180.dp && containerWidth >= 152.dp
        val hasTwoReads = twoColumns && containerWidth >= 388.dp && latestReady != null

        val speakingControlContent: @Composable (Modifier) -> Unit =
            {
                Column(modifier = it) {
                    SpeakingControl(
                        finishingHere = finishingHere,
                        captureHere = captureHere,
                        canStart = canStart,
                        tag = tag,
                        finish = finishSpeaking,
                        start = { side -> startSpeaking(side) },
                        language = language,
                    )
                }
            }
        val readingControlContent: @Composable (Modifier) -> Unit =
            {
                Column(modifier = it) {
                    ReadingControl(
                        latest = latestReady,
                        tag = tag,
                        read = speak,
                        available = canRead,
                        words = words,
                    )
                }
            }

        // Padding and spacing shrink together with compactHeight so they match the width taken off
        // above.
        Column(
            modifier = Modifier.fillMaxSize().padding(if (compactHeight) 6.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (compactHeight) 4.dp else 6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().zIndex(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The glyph is shown only in the single-column layout with at least 144 dp to
                // spare.
                if (!twoColumns && containerWidth >= 144.dp) {
                    FlowGlyph(
                        color = if (tag == "conversation-top") QuietColors.blue else QuietColors.navy,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    TextButton(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("$tag-language"),
                        enabled = languageEnabled,
                        contentPadding = PaddingValues(horizontal = 4.dp),
                        onClick = { languagesExpanded = true },
                    ) {
                        Text(
                            text = conversationLanguageName(language),
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Start,
                            maxLines = 1,
                            color = QuietColors.ink,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    DropdownMenu(
                        expanded = languagesExpanded,
                        onDismissRequest = { languagesExpanded = false },
                    ) {
                        languageMenu(languageEnabled) { code ->
                            languagesExpanded = false
                            chooseLanguage(code)
                        }
                    }
                }
                // The accessibility description includes the language name and the current clamped
                // rotation.
                IconButton(
                    modifier =
                        Modifier
                            .size(48.dp)
                            .testTag("$tag-rotate")
                            .semantics {
                                contentDescription =
                                    appText(
                                        R.string.conversation_rotate_panel,
                                        conversationLanguageName(language),
                                        rotation,
                                    )
                            },
                    onClick = rotate,
                ) {
                    PanelRotateIcon(color = QuietColors.ink)
                }
                // In the two-column layout the controls share the top row; the reading control
                // needs the extra width and a turn that can be read.
                if (twoColumns) {
                    speakingControlContent(Modifier.weight(1f))
                    if (hasTwoReads) {
                        readingControlContent(Modifier.weight(1f))
                    }
                }
            }

            HorizontalDivider(
                color = QuietColors.line,
            )

            // Errors are capped at 64 dp and scroll inside that height so a long message cannot
            // push the history out.
            error?.let {
                Text(
                    text = it,
                    modifier =
                        Modifier
                            .heightIn(max = 64.dp)
                            .verticalScroll(rememberScrollState())
                            .testTag("conversation-status"),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }

            BoxWithConstraints(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
            ) {
                LazyColumn(
                    state = history,
                    modifier =
                        Modifier
                            .testTag("conversation-history")
                            .fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Shows the newest turn plus the previous count that fits. For example, 10
                    // turns with a count of 3 give a start of 6, so the last 4 turns appear; the
                    // start never goes below 0.
                    val chatStart =
                        (turns.size - conversationPreviousTurnCount(maxHeight, compactHeight) - 1)
                            .coerceAtLeast(0)
                    // Keys are requestIds, so the shown turns must have distinct requestIds,
                    // because the lazy list rejects duplicate keys.
                    items(
                        items = turns.drop(chatStart),
                        key = { turn -> turn.requestId },
                    ) { turn ->
                        ConversationHistoryRow(
                            turn = turn,
                            compact = compactHeight,
                            read = { speak(turn) },
                            available = canRead,
                            phone = finishingHere,
                        )
                    }
                    // While capture runs on the right side, the newest final text is shown again
                    // as an unkeyed row, built on the spot from the current language.
                    if (latest.isNotBlank() && captureHere) {
                        item {
                            ConversationHistoryRow(
                                turn = ConversationTurn(language, "", "", latest, language, language),
                                compact = compactHeight,
                                read = { speak(ConversationTurn(language, "", "", latest, language, language)) },
                                available = canRead,
                                phone = finishingHere,
                            )
                        }
                    }
                    // The live transcript line appears only while Idle, with its line count
                    // limited by the available height.
                    if (state == ConversationPanelState.Idle && liveText.isNotBlank()) {
                        item {
                            Text(
                                text = liveText,
                                modifier =
                                    Modifier
                                        .testTag("conversation-live-transcript")
                                        .semantics { stateDescription = "Live transcript" },
                                color = QuietColors.ink,
                                style = MaterialTheme.typography.bodyMedium,
                                fontStyle = FontStyle.Italic,
                                maxLines = conversationLiveLineCount(maxHeight, compactHeight),
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }

            // Single-column layout keeps the controls at the bottom; below 104 dp of width only
            // the speaking control fits.
            if (!twoColumns) {
                Row(
                    modifier = Modifier.fillMaxWidth().zIndex(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    speakingControlContent(Modifier.weight(1f))
                    if (containerWidth >= 104.dp) {
                        readingControlContent(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// White card surface in the given shape, with an optional hairline border and a shadow.
private fun Modifier.belvotroSurface(shape: Shape, border: Color? = null, shadowElevation: Dp = 0.dp): Modifier =
    shadow(shadowElevation, shape)
        .background(QuietColors.background, shape)
        .let { if (border != null) it.border(1.dp, border, shape) else it }
