/*
 * Runs a review-then-write cycle for changing a captured stretch of editor text, fed by a recorded
 * voice session, a cleanup or translation request, or a result passed to offer. Each entry point
 * captures a VoiceEditTarget, calls bind to snapshot the editor and account, and starts an 80 ms
 * watcher that invalidates the edit once that snapshot stops matching. Results land in the state
 * flow for the user to pick choices. apply or undo then writes spans through select-and-replace
 * steps, each confirmed by polling. The operation counter makes stale coroutines drop their
 * results after clear.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class VoiceEditController(
    private val context: Context,
    private val scope: CoroutineScope,
    val editor: VoiceEditEditor,
    private val owner: RecordingOwner
) {
    /**
     * Single source of UI state; every entry point replaces or copies it, and busy blocks most
     * other actions while set.
     */
    private val mutable = MutableStateFlow(VoiceEditUi())
    val state: StateFlow<VoiceEditUi> = mutable.asStateFlow()
    /**
     * Bumped by each clear; coroutines capture it as op and discard their work when it has moved
     * on.
     */
    private var operation = 0L
    /**
     * Stack of inverse batches, one per successful apply, consumed from the end by undo and
     * restoreOriginal.
     */
    private val history = mutableListOf<List<VoiceEditSpan>>()
    /**
     * Editor observation the edit is bound to; null means nothing is bound, which also stops every
     * watcher loop.
     */
    private var expected: EditEditorState? = null
    /**
     * Absolute range the observation is compared over; writes widen it and shift its upper end by
     * each replacement's length change.
     */
    private var protectedLo = 0
    private var protectedHi = 0
    /**
     * Account fields captured at bind; a different account makes valid() and awaitState fail.
     */
    private var identity: List<String>? = null
    private var watcher: Job? = null
    private var writer: Job? = null
    private var textRequest: Job? = null
    private var textClient: ApiClient? = null
    private var pendingState: EditEditorState? = null
    /**
     * Absolute selections the writer has asked the editor for, in dispatch order, so
     * selectionChanged can tell them from user moves.
     */
    private val dispatchedSelections = mutableListOf<Pair<Int, Int>>()
    /**
     * Set by apply so one binding is written at most once; bind resets it.
     */
    private var attempted = false
    private var id: String? = null

    /**
     * Settings are re-read on every call, so a changed server, token, auth mode or account shows
     * up at once.
     */
    private fun account() = AppSettings(context).let { listOf(it.server, it.token, it.authMode, it.accountId) }

    /**
     * Reads only the protected range while bound and the whole editor otherwise; any read failure
     * becomes null, which no comparison accepts.
     */
    private fun current() = runCatching { if (expected == null) editor.read() else editor.readRange(protectedLo, protectedHi) }.getOrNull()

    private fun matches(value: EditEditorState?, wanted: EditEditorState?) =
        sameEditObservation(value, wanted, protectedLo, protectedHi)

    /**
     * Must run before the watcher starts, because the watcher loops only while expected is
     * non-null.
     */
    private fun bind(target: VoiceEditTarget) {
        protectedLo = target.absoluteLo
        protectedHi = target.absoluteHi
        expected = target.editor
        identity = account()
        attempted = false
    }

    /**
     * An edit stays usable only while the account, the editor observation over the protected range
     * and the app entry policy all still hold.
     */
    private fun valid() = identity == account() && matches(current(), expected) && AppEntry.allowed(AppSettings(context))

    fun selectionChanged(i: Int, end: Int) {
        val wanted = expected ?: return
        val pending = pendingState
        // Selections this controller dispatched itself are consumed in order; any other move invalidates the edit.
        val expectedSelection = dispatchedSelections.indexOf(i to end)
        if (expectedSelection >= 0) {
            // Earlier entries are dropped too: with [(5,9),(5,12)] queued, an event for (5,12)
            // removes both.
            repeat(expectedSelection + 1) { dispatchedSelections.removeAt(0) }
            return
        }
        // A selection equal to the bound observation's selection, or to the state a write is
        // waiting for, is tolerated; any other selection ends the edit.
        if (
            i != wanted.offset + wanted.start ||
            end != wanted.offset + wanted.end
        ) {
            if (pending == null || i != pending.offset + pending.start || end != pending.offset + pending.end) invalidate()
        }
    }

    /**
     * Content changes during a write are expected, so they are not checked while a pending state
     * exists.
     */
    fun contentChanged() {
        if (expected == null || pendingState != null) return
        if (!valid()) invalidate()
    }

    /**
     * Any failure, including a network error, counts as unsupported.
     */
    suspend fun supported(): Boolean = runCatching { ApiClient(AppSettings(context)).voiceEditsAvailable() }.getOrDefault(false)

    /**
     * Refuses to start while another dictation, login, conversation or audio session is running,
     * while a write is in progress, or without microphone permission.
     */
    fun start() {
        if (Session.activeId != null || writer?.isActive == true || GoogleLoginSession.isActive() || ConversationSession.isActive() || ModelLabAudioSession.isActive()) return
        if (!hasMicrophonePermission(context)) return
        val target = VoiceEditTarget.capture(editor.read(), true)
        // The empty-text check comes before the null check, so a captured but empty target gets
        // its own message.
        if (target?.text?.isEmpty() == true) {
            mutable.value = VoiceEditUi(message = "교체·삭제할 글이 없습니다. 새 글은 삽입 기능을 사용해 주세요.")
            return
        }
        if (target == null) {
            mutable.value = VoiceEditUi(message = appText(R.string.voice_edit_select_hint))
            return
        }
        // Earlier undo history survives only if the previous binding is still valid.
        clear(valid())
        mutable.value = VoiceEditUi(target, message = appText(R.string.voice_edit_preparing), busy = true)
        bind(target)
        val op = operation
        // While busy, the check is skipped only when a write is running; otherwise the edit is
        // dropped as soon as validity fails.
        watcher = scope.launch {
            while (coroutineContext.isActive && expected != null) {
                if (!mutable.value.busy && !valid()) {
                    invalidate()
                    break
                }
                if (mutable.value.busy && writer?.isActive != true && !valid()) {
                    invalidate()
                    break
                }
                delay(80)
            }
        }
        // The server check and session start run asynchronously; a newer operation, a lost binding
        // or another active session makes the result be discarded.
        scope.launch {
            if (!supported()) {
                if (operation == op) {
                    clear(false)
                    mutable.value = VoiceEditUi(message = appText(R.string.voice_edit_unavailable))
                }
                return@launch
            }
            if (operation != op || !valid() || Session.activeId != null) return@launch
            val started = Session.begin(AppSettings(context), false, owner)
            id = started
            Session.voiceEdit(target.text, target.scope)
            mutable.value = mutable.value.copy(busy = false)
            try {
                context.startForegroundService(Intent(context, RecordingService::class.java).putExtra("requestId", started))
            } catch (error: Exception) {
                // If the recording service cannot start, the edit and its session are cleared and
                // an error message is shown.
                clear(false)
                mutable.value = VoiceEditUi(message = appText(R.string.dictation_external_start_unavailable))
            }
        }
    }

    fun cleanup() = requestText(null)

    fun translate(language: String) {
        // Only these three codes are accepted; anything else throws IllegalArgumentException.
        require(language in listOf("ko", "en", "ja"))
        requestText(language)
    }

    /**
     * A null language means automatic cleanup; any other value is a translation target.
     */
    private fun requestText(language: String?) {
        if (Session.activeId != null || mutable.value.busy || GoogleLoginSession.isActive() || ConversationSession.isActive() || ModelLabAudioSession.isActive()) return
        val settings = AppSettings(context)
        if (!AppEntry.allowed(settings)) {
            mutable.value = VoiceEditUi(message = appText(R.string.ui_complete_sign_in_and_policy_review_in_the_app_1ba5))
            return
        }
        val target = VoiceEditTarget.capture(editor.read(), true)
        if (target?.text?.isEmpty() == true) {
            mutable.value = VoiceEditUi(message = "교체·삭제할 글이 없습니다. 새 글은 삽입 기능을 사용해 주세요.")
            return
        }
        // Blank text is refused for cleanup but still allowed through for translation.
        if (target == null || language == null && target.text.isBlank()) {
            mutable.value = VoiceEditUi(message = appText(R.string.voice_edit_select_hint))
            return
        }
        clear(valid())
        bind(target)
        mutable.value = VoiceEditUi(
            target = target,
            translationLanguage = language,
            automaticCleanup = language == null,
            message = appText(if (language == null) R.string.text_cleanup_processing else R.string.text_translation_processing),
            busy = true
        )
        val op = operation
        val started = Session.begin(settings, false, owner)
        id = started
        Session.voiceEdit(target.text, target.scope)
        Session.update(Session.state.value.copy(stage = Stage.PROCESSING, message = mutable.value.message))
        // The target text is sent as the edit target only for cleanup; translation gets null there
        // and sends the text through rewrite.
        val client = ApiClient(settings, RecordingOptions.from(settings).copy(targetLanguage = language, saveTestRecording = false, writingMode = "cleanup", dictationMode = "standard", voiceEditTarget = if (language == null) target.text else null, keepAlive = false, targetScope = target.scope))
        textClient = client
        watcher = scope.launch {
            while (coroutineContext.isActive && expected != null) {
                if (writer?.isActive != true && !valid()) {
                    invalidate()
                    break
                }
                delay(80)
            }
        }
        // Checks after each suspension point whether this request is still the current operation
        // before touching state.
        textRequest = scope.launch {
            try {
                if (!client.voiceEditsAvailable()) throw ApiFailure("edit_scope_unavailable")
                if (operation != op || !valid()) return@launch
                // Cleanup returns server-made spans, while translation is turned into spans
                // locally below.
                val result = if (language == null) {
                    client.voiceEdit(target.text, started, instruction = "")
                } else {
                    val rewritten = client.rewrite(target.text, started)
                    // Rewrites that are blank or longer than 8,000 characters are rejected,
                    // matching the length cap apply enforces.
                    if (rewritten.text.isBlank() || rewritten.text.length > 8_000) throw ApiFailure("invalid_translation")
                    // Turns a translation into a single span replacing the whole target text, or
                    // into no spans when the rewrite equals the original.
                    VoiceEditResult(
                        started,
                        language,
                        if (rewritten.text == target.text) emptyList() else listOf(VoiceEditSpan(0, target.text.length, target.text, rewritten.text)),
                        true,
                        rewritten.text == target.text
                    )
                }
                // A newer operation or a different active session means this result belongs to an
                // abandoned request.
                if (operation != op || Session.activeId != started) return@launch
                if (!valid()) {
                    invalidate()
                    return@launch
                }
                // The server message is shown only when nothing can be applied; otherwise a review
                // or an unchanged message is chosen locally.
                mutable.value = mutable.value.copy(
                    result = result,
                    message = result.message.takeIf { it.isNotEmpty() && (result.blocked || result.edits.isEmpty()) }
                        ?: appText(if (!result.blocked && result.edits.isNotEmpty()) R.string.voice_edit_review else if (language == null) R.string.text_cleanup_unchanged else R.string.text_translation_unchanged),
                    busy = false
                )
                Session.update(
                    Session.state.value.copy(
                        stage = Stage.PREVIEW
                    )
                )
            } catch (cancelled: CancellationException) {
                // Cancellation from clear has already bumped operation, so only cancellation by
                // other means shows the changed message.
                if (operation == op) invalidate()
            } catch (error: Exception) {
                if (operation == op) {
                    clear(false)
                    mutable.value = VoiceEditUi(message = friendlyError(error))
                }
            }
        }
    }

    /**
     * Receives recording session updates and accepts the voice result only for the request this
     * controller started.
     */
    fun receive(voice: VoiceState) {
        val requestId = id ?: return
        // Once the session has moved on, a voice result that is already shown is kept; anything
        // still pending, or any text request, is dropped.
        if (Session.activeId != requestId) {
            if (mutable.value.result == null || mutable.value.translationLanguage != null || mutable.value.automaticCleanup) {
                clear(false)
                mutable.value = VoiceEditUi(message = voice.message)
            }
            return
        }
        // Cleanup and translation requests take results from their own coroutine, not from session
        // updates.
        if (mutable.value.translationLanguage != null || mutable.value.automaticCleanup) return
        // Only the first result carrying this request's id is taken.
        if (voice.editResult?.requestId != requestId || mutable.value.result != null) return
        if (!valid()) {
            invalidate()
            return
        }
        val result = requireNotNull(voice.editResult)
        if (result.edits.isNotEmpty() && !validateVoiceEdits(requireNotNull(mutable.value.target).text, result.edits)) {
            invalidate()
            return
        }
        mutable.value = mutable.value.copy(result = result, message = result.message.takeIf { it.isNotEmpty() && result.blocked } ?: appText(if (result.blocked) R.string.voice_edit_no_change else R.string.voice_edit_review))
    }

    /**
     * Toggles one candidate within a choice group, identified by its start offset.
     */
    fun choose(group: Int, i: Int) {
        if (mutable.value.busy || mutable.value.undo) return
        val result = mutable.value.result ?: return
        val candidate = result.edits.firstOrNull { it.choiceGroup == group && it.start == i } ?: return
        val selected = mutable.value.chosen[group].orEmpty()
        // With chosen[2]={4}, choose(2,10) gives {4,10} and then choose(2,4) gives {10}.
        mutable.value = mutable.value.copy(chosen = mutable.value.chosen + (group to if (candidate.start in selected) selected - candidate.start else selected + candidate.start))
    }

    fun chooseAll() {
        if (mutable.value.busy || mutable.value.undo) return
        val result = mutable.value.result ?: return
        // The default picks every candidate start in each group.
        val defaults = result.edits.filter { it.choiceGroup != null }.groupBy { requireNotNull(it.choiceGroup) }.mapValues { (_, edits) -> edits.map { it.start }.toSet() }
        // Selecting everything again when every group is already fully chosen clears the choice.
        mutable.value = mutable.value.copy(chosen = defaults.takeIf { value -> value.any { (group, starts) -> mutable.value.chosen[group] != starts } } ?: emptyMap())
    }

    /**
     * Returns the spans to write, or null when nothing is applicable or a choice is still missing.
     */
    fun selectedEdits(): List<VoiceEditSpan>? {
        val current = mutable.value
        val result = current.result ?: return null
        if (result.blocked || result.edits.isEmpty()) return null
        val groups = result.edits.mapNotNull { it.choiceGroup }.toSet()
        // Every choice group needs at least one pick before anything can be written.
        if (groups.any { (current.chosen[it] ?: emptySet()).isEmpty() }) return null
        // Ungrouped spans are always included, and grouped spans only when their start was picked.
        return result.edits.filter { it.choiceGroup == null || it.start in (current.chosen[it.choiceGroup] ?: emptySet()) }
    }

    /**
     * Writes the selected spans once per binding.
     */
    fun apply() {
        if (attempted || mutable.value.busy || !valid()) {
            if (!valid()) invalidate()
            return
        }
        val selected = selectedEdits() ?: return
        val target = mutable.value.target ?: return
        if (target.text.isNotEmpty() && !validateVoiceEdits(target.text, selected)) {
            invalidate()
            return
        }
        // Predicts the edited length: 100 characters with one span turning "ab" into "abcde" gives
        // 103.
        val resultLength = target.text.length + selected.sumOf { it.new.length - it.old.length }
        if (resultLength > 8_000) {
            invalidate()
            return
        }
        attempted = true
        write(
            selected.map {
                it.copy(
                    start = target.editor.offset + target.lo + it.start,
                    end = target.editor.offset + target.lo + it.end
                )
            },
            false
        )
    }

    /**
     * Accepts a finished result from outside for review, only when the editor range still matches
     * the target's snapshot and the result has plain spans without choice groups.
     */
    fun offer(target: VoiceEditTarget, result: VoiceEditResult): Boolean {
        if (
            !sameEditObservation(editor.readRange(target.absoluteLo, target.absoluteHi), target.editor, target.absoluteLo, target.absoluteHi) ||
            !AppEntry.allowed(AppSettings(context))
        ) {
            return false
        }
        if (mutable.value.busy || result.blocked || result.edits.isEmpty()) return false
        // Choice groups are refused here because this path sets no choices.
        if (result.edits.any { it.choiceGroup != null }) return false
        if (!validateVoiceEdits(target.text, result.edits)) return false
        clear(valid())
        bind(target)
        mutable.value = VoiceEditUi(target, result = result, message = "원문과 결과를 확인해 주세요")
        watcher = scope.launch {
            while (coroutineContext.isActive && expected != null) {
                if (writer?.isActive != true && !valid()) {
                    invalidate()
                    break
                }
                delay(80)
            }
        }
        return true
    }

    /**
     * Copies the edited text instead of writing it; this checks the account and policy but not the
     * editor observation.
     */
    fun copy(): Boolean {
        if (identity != account() || !AppEntry.allowed(AppSettings(context))) return false
        if (mutable.value.busy) return false
        val selected = selectedEdits() ?: return false
        val target = mutable.value.target ?: return false
        // Spans are checked against the captured target text, since editedText applies them to
        // that text.
        if (!validateVoiceEdits(target.text, selected)) return false
        val copied = editedText(target.text, selected)
        if (copied.isEmpty()) return false
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Belvotro", copied))
        return true
    }

    fun undo() {
        restoreHistory(false)
    }

    fun restoreOriginal() {
        restoreHistory(true)
    }

    /**
     * all restores every recorded batch, newest first, back to the original text; otherwise only
     * the last batch is undone.
     */
    private fun restoreHistory(all: Boolean) {
        if (history.isEmpty() || mutable.value.busy || !valid()) {
            if (!valid()) invalidate()
            return
        }
        // asReversed is a view, so toList copies it before history is changed on completion.
        writeBatches(if (all) history.asReversed().toList() else listOf(history.last()), true)
    }

    private fun write(edits: List<VoiceEditSpan>, undo: Boolean) = writeBatches(listOf(edits), undo)

    /**
     * Takes the shared action lock for the whole write; the finally block below releases it even
     * on cancellation.
     */
    private fun writeBatches(batches: List<List<VoiceEditSpan>>, undo: Boolean) {
        if (!valid()) {
            invalidate()
            return
        }
        mutable.value = mutable.value.copy(undo = false, busy = true)
        ActionHandLock.update(this, true)
        // Each edit is written by selecting its old text and replacing it, waiting for the editor to confirm every step.
        writer = scope.launch {
            try {
                val ok = batches.all { edits ->
                    if (!valid() || edits.isEmpty()) return@all false
                    // Batch bounds are absolute; the fresh read covers their union with the
                    // protected range so the old observation can still be compared.
                    val absoluteLo = edits.minOf { it.start }
                    val absoluteHi = edits.maxOf { it.end }
                    val fresh = editor.readRange(min(absoluteLo, protectedLo), max(absoluteHi, protectedHi))
                    if (
                        !matches(fresh, expected) ||
                        fresh == null ||
                        !fresh.covers(absoluteLo, absoluteHi)
                    ) {
                        return@all false
                    }
                    // On success the bound observation and protected range grow to include the
                    // batch.
                    expected = fresh
                    protectedLo = min(absoluteLo, protectedLo)
                    protectedHi = max(absoluteHi, protectedHi)
                // Edits run from the highest start down so each replacement leaves the offsets of
                // earlier edits unchanged.
                edits.sortedByDescending { it.start }.all { edit ->
                    val current = expected
                    if (
                        !valid() ||
                        current == null ||
                        current.slice(edit.start, edit.end) != edit.old
                    ) {
                        return@all false
                    }
                    // Absolute offsets become positions inside the observation's text by
                    // subtracting its offset.
                    val innerLo = edit.start - current.offset
                    val innerHi = edit.end - current.offset
                    // Both ends must pass boundary on the current text, or the batch fails.
                    if (!boundary(current.text, innerLo) || !boundary(current.text, innerHi)) return@all false
                    val selected = current.copy(start = innerLo, end = innerHi)
                    // Recording the pending state and dispatched selection before the call keeps
                    // selectionChanged and contentChanged from treating this move as the user's.
                    pendingState = selected
                    dispatchedSelections.add(edit.start to edit.end)
                    if (!runCatching { editor.select(edit.start, edit.end) }.getOrDefault(false) || !awaitState(selected)) return@all false
                    expected = selected
                    pendingState = null
                    if (!valid()) return@all false
                    val delta = edit.new.length - edit.old.length
                    // Expected after replacement: text spliced, caret just after the new text, and
                    // document end shifted by delta; replacing "abcd" at inner 10..14 with "xy"
                    // puts the caret at 12 with delta -2.
                    val next = selected.copy(
                        text = selected.text.take(innerLo) + edit.new + selected.text.drop(innerHi),
                        start = innerLo + edit.new.length,
                        end = innerLo + edit.new.length,
                        documentEnd = selected.documentEnd?.plus(delta)
                    )
                    // awaitState compares against the old observation over the pre-replace range,
                    // so the previous upper bound is passed on while protectedHi already reflects
                    // the new length.
                    val previousHi = protectedHi
                    protectedHi += delta
                    pendingState = next
                    dispatchedSelections.add(next.absoluteStart to next.absoluteEnd)
                    // A failed or unconfirmed replace ends the whole write as a failure.
                    if (!runCatching { editor.replace(edit.new) }.getOrDefault(false) || !awaitState(next, previousHi)) return@all false
                    expected = next
                    pendingState = null
                    // The short pause lets the editor settle before validity is rechecked and the
                    // dispatched selections are forgotten.
                    delay(120)
                    if (!valid()) return@all false
                    dispatchedSelections.clear()
                    true
                    }
                }
                if (!ok) {
                    clear(false)
                    mutable.value = VoiceEditUi(message = appText(R.string.voice_edit_write_failed))
                    return@launch
                }
                // Undo pops as many batches as it wrote; apply always passes exactly one batch,
                // whose inverse is pushed.
                if (undo) repeat(batches.size) { history.removeAt(history.lastIndex) } else history.add(inverseVoiceEdits(batches.single()))
                val finished = id
                id = null
                if (finished != null && Session.activeId == finished) Session.finish(appText(R.string.voice_edit_applied))
                // After undo the review is closed; after apply the target and result stay visible
                // and the undo flag follows the remaining history.
                mutable.value = mutable.value.copy(
                    target = if (undo) null else mutable.value.target,
                    result = if (undo) null else mutable.value.result,
                    translationLanguage = if (undo) null else mutable.value.translationLanguage,
                    message = appText(if (undo) R.string.voice_edit_undone else R.string.voice_edit_applied),
                    undo = history.isNotEmpty(),
                    busy = false
                )
            } finally {
                // Refers to the controller explicitly because this inside the launch block is the
                // coroutine scope.
                ActionHandLock.update(this@VoiceEditController, false)
            }
        }
    }

    // Polls the editor until it reports the wanted state, giving up as soon as the observed field no longer fits.
    private suspend fun awaitState(wanted: EditEditorState, previousHi: Int = protectedHi): Boolean {
        // Polls up to 12 times, 30 ms apart, roughly 360 ms plus read time before giving up.
        repeat(12) {
            if (identity != account()) return false
            val state = current()
            if (matches(state, wanted)) return true
            if (
                state == null ||
                state.identity != wanted.identity ||
                state.connection != wanted.connection
            ) return false
            // Between polls the editor must still match the last confirmed observation, or some
            // other change has happened.
            if (!sameEditObservation(state, expected, protectedLo, previousHi)) return false
            delay(30)
        }
        return false
    }

    /**
     * Chooses the write-failed message when a write is running, since cancel is about to stop it.
     */
    fun invalidate() {
        val message = appText(if (writer?.isActive == true) R.string.voice_edit_write_failed else R.string.voice_edit_changed)
        cancel()
        mutable.value = VoiceEditUi(message = message)
    }

    /**
     * Unlike clear, this also stops a running write and always drops undo history.
     */
    fun cancel() {
        writer?.cancel()
        clear(false)
        mutable.value = VoiceEditUi()
    }

    /**
     * Shared teardown for every path; it does not cancel the writer.
     */
    private fun clear(keepHistory: Boolean) {
        // Bumping first makes any coroutine still holding the old op discard its result.
        operation += 1
        ActionHandLock.update(this, false)
        watcher?.cancel()
        watcher = null
        textRequest?.cancel()
        textRequest = null
        val client = textClient
        textClient = null
        client?.cancel()
        val cancelledId = id
        id = null
        // The session is cancelled only if it is still the one this controller started.
        if (cancelledId != null && Session.activeId == cancelledId) {
            client?.cancelDictation(cancelledId)
            Session.cancel()
            // Without a text client the session came from start, so the recording service is also
            // told to cancel; failures to reach it are ignored.
            if (client == null) runCatching {
                context.startService(Intent(context, RecordingService::class.java).setAction("CANCEL").putExtra("requestId", cancelledId))
            }
        }
        id = null
        expected = null
        pendingState = null
        this.dispatchedSelections.clear()
        identity = null
        // History is kept only when the caller knows the previous binding was still valid.
        if (!keepHistory) history.clear()
    }
}
