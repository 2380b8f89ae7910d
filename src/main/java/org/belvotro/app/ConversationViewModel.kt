/*
 * Runs a two-language spoken conversation: the UI observes `state`, while start, startSpeaking,
 * finishManualRecording, pause, resume, stop and the playback calls move it between
 * ConversationStage values. Each spoken turn gets a random request id, a turn in the list and its
 * own ApiClient in pendingApis. Capture runs in `job` through captureSpeakingTurn, and recognition
 * is queued by enqueue into pendingJobs. The counters generation, captureGeneration and
 * modesGeneration are bumped on cancellation and handed to the work started under them.
 * Recognition modes are fetched at init, on credential changes and on the home page, and the
 * AppEntry gate plus the process-wide ConversationSession hold decide whether a conversation may
 * run.
 */
package org.belvotro.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.util.UUID

internal class ConversationViewModel(application: Application) : AndroidViewModel(application) {
    internal val settings = AppSettings(application)
    /**
     * The first recognition mode comes from saved settings; setRecognitionMode writes both places.
     */
    internal val mutable = MutableStateFlow(ConversationState(recognitionMode = settings.conversationRecognitionMode))
    /**
     * Identity token for ConversationSession.acquire and release; each view model has its own.
     */
    private val sessionOwner = Any()
    val state: StateFlow<ConversationState> = mutable.asStateFlow()
    private var job: Job? = null
    /**
     * Cancelled capture jobs that had not completed yet; startSpeaking passes them, with any
     * running `job`, to the next capture as `previous`.
     */
    private val retiringJobs = mutableSetOf<Job>()
    internal var recorder: ConversationRecorder? = null
    internal var liveRecorder: ConversationLiveRecorder? = null
    /**
     * Set by start and cleared by stop; startSpeaking returns early while it is null, so no turn
     * can begin outside a started conversation.
     */
    private var translationOptions: RecordingOptions? = null
    internal var captureLive: LiveConversationClient? = null
    /**
     * Request id of the turn now being recorded; cancelCapture cancels its request and removes
     * that turn from the list.
     */
    internal var captureId: String? = null
    internal var finishRequested = false
    internal var generation = 0
    internal var nextListenAt = 0L
    internal var lastLiveFinalization: Deferred<Unit>? = null
    /**
     * Replaceable builder for live clients; its arguments are options, request id, the two
     * languages, the turn language, whether to include audio and a callback for audible text.
     */
    internal var liveFactory: (RecordingOptions, String, String, String, String, Boolean, (String) -> Unit) -> LiveConversationClient = { options, requestId, first, second, turnLanguage, includeAudio, onAudibleText ->
        LiveConversationClient(settings, options, requestId, first, second, onAudibleText, turnLanguage = turnLanguage, includeAudio = includeAudio)
    }
    internal val translationLock = Mutex()
    /**
     * The three pending maps are keyed by the turn's request id.
     */
    internal val pendingJobs = mutableMapOf<String, Job>()
    internal val pendingApis = mutableMapOf<String, ApiClient>()
    internal val pendingLive = mutableMapOf<String, LiveConversationClient>()
    private val preferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Any change to connection or account keys ends the conversation, drops every turn and reloads
     * the modes.
     */
    private val credentialsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "server" || key == "token_encrypted" || key == "account_id" || key == "auth_mode") {
            stop()
            update { it.copy(turns = emptyList(), status = appText(R.string.ui_conversation_ended_because_the_account_or_connection_0d14)) }
            // stop has already cleared `active`, but the refresh still returns early while
            // pendingCount is above zero.
            refreshRecognitionModes()
        }
    }
    internal var captureGeneration = 0
    private var modesJob: Job? = null
    private var modesClient: ApiClient? = null
    internal var modesGeneration = 0

    init {
        // AppEntry is initialized before its state is collected below.
        AppEntry.initialize(application)
        viewModelScope.launch {
            AppEntry.state.collect { entry ->
                if (entry == EntryPage.HOME && AppEntry.allowed(settings) && mutable.value.recognitionModes.isEmpty() && !mutable.value.active && mutable.value.pendingCount <= 0
                ) {
                    refreshRecognitionModes()
                }
                // Losing entry stops the conversation and also discards the modes list and any
                // refresh in flight.
                if (!AppEntry.allowed(settings)) {
                    stop()
                    update { it.copy(active = false, stage = ConversationStage.IDLE, status = appText(R.string.conversation_entry_blocked), recordingLanguage = null) }
                    modesClient?.close()
                    modesJob?.cancel()
                    modesClient = null
                    // Bumping the generation makes the running refresh's finally block leave
                    // modesClient and modesJob alone.
                    modesGeneration += 1
                    update { it.copy(recognitionModes = emptyList(), modesLoading = false) }
                }
            }
        }
        // Stale recording files are deleted only when no conversation session is held.
        if (!ConversationSession.isActive()) {
            application.cacheDir.listFiles()
                ?.filter { it.name.startsWith("belvotro-conversation-") && it.name.endsWith(".wav") }
                ?.forEach { it.delete() }
        }
        preferences.registerOnSharedPreferenceChangeListener(credentialsListener)
        refreshRecognitionModes()
    }

    internal fun update(change: (ConversationState) -> ConversationState) {
        // Plain read-then-write of mutable.value, without the retry loop of the library's atomic
        // update.
        mutable.value = change(mutable.value)
    }

    internal fun turn(id: String, change: (ConversationTurn) -> ConversationTurn) = update {
        // Changes every turn whose request id matches; an unknown id leaves the list unchanged.
        it.copy(turns = it.turns.map { turn -> if (turn.requestId == id) change(turn) else turn })
    }

    internal fun removeTurn(id: String) = update {
        it.copy(turns = it.turns.filter { turn -> turn.requestId != id })
    }

    fun refreshRecognitionModes() {
        // Modes are not reloaded mid-conversation or while turns are still pending.
        if (mutable.value.active || mutable.value.pendingCount > 0) return
        // Example: a refresh holding generation 2 that finishes after this one took 3 finds 3 != 2
        // in its finally block and neither clears nor closes the newer client.
        val generation = ++modesGeneration
        modesJob?.cancel()
        modesClient?.let { retiredClient ->
            DictationCancellation.scope.launch { retiredClient.close() }
        }
        update {
            // The legacy list is shown while loading.
            it.copy(
                recognitionModes = legacyConversationModes(),
                modesLoading = true,
            )
        }
        val client = ApiClient(settings)
        modesClient = client
        // GET /v1/conversation-modes; refreshModes applies the list only while this generation is
        // current and clears the loading flag.
        modesJob = viewModelScope.launch {
            try {
                refreshModes(client, generation, this@ConversationViewModel)
            } finally {
                // Closes the client only when this refresh still owns it. A newer refresh has
                // already closed and replaced it.
                if (modesGeneration == generation) {
                    modesClient = null
                    client.close()
                    modesJob = null
                }
            }
        }
    }

    fun setRecognitionMode(mode: String) {
        // Only the two known ids are accepted, and never while a conversation, pending work or
        // playback is running.
        if (mutable.value.active || mutable.value.pendingCount > 0 || mode !in listOf("whisper", "realtime") ||
            mutable.value.stage == ConversationStage.PLAYBACK
        ) return
        // The mode must be listed as both available and entitled; otherwise nothing changes.
        val selected = mutable.value.recognitionModes.any { it.id == mode && it.available && it.entitled }
        if (!selected) return
        settings.conversationRecognitionMode = mode
        update { it.copy(error = null, recognitionMode = mode) }
    }

    fun start(languageA: String, languageB: String) {
        if (!AppEntry.allowed(settings)) {
            update { it.copy(error = appText(R.string.ui_complete_sign_in_and_policy_review_in_the_app_1ba5)) }
            return
        }
        if (mutable.value.active || mutable.value.stage == ConversationStage.PLAYBACK) return
        // The saved mode must also be present, available and entitled in the current list.
        if (mutable.value.recognitionModes.none { it.id == mutable.value.recognitionMode && it.available && it.entitled }) {
            update { it.copy(error = appText(R.string.conversation_realtime_unavailable)) }
            return
        }
        val supported = listOf("ko", "en", "ja")
        // Example: "ko" and "ko" fails because the languages are equal; "ko" and "fr" fails
        // because "fr" is not supported.
        if (languageA !in supported || languageB !in supported || languageA == languageB) {
            update { it.copy(error = appText(R.string.ui_select_two_different_languages_79d7)) }
            return
        }
        if (!microphoneAllowed()) return
        // The session hold is attempted only after no other voice input, login or model lab audio
        // is active, and any failure here shows the same message.
        if (Session.activeId == null && !ConversationSession.isActive() && !GoogleLoginSession.isActive() && !ModelLabAudioSession.isActive() && ConversationSession.acquire(sessionOwner)) {
            // Options are built once per conversation with an "auto" source and no target, so
            // settings changed later reach turns only after a restart.
            translationOptions = RecordingOptions(
                settings.modelId, "auto", targetLanguage = null, recordHistory = false,
                dictionary = settings.words().toList(),
                sttModelId = settings.sttModelId,
                realtimeSttModel = settings.realtimeSttModel,
                editModelId = settings.editModelId,
                inputReasoningEffort = settings.inputReasoningEffort,
                editReasoningEffort = settings.editReasoningEffort,
            )
            update {
                it.copy(
                    languageA = languageA,
                    languageB = languageB,
                    pending = null,
                    error = null,
                    active = true,
                    manualRecording = true,
                )
            }
            // start only reaches WAITING; recording begins when startSpeaking is called.
            waitForRecording()
        } else update {
            it.copy(error = appText(R.string.ui_finish_the_current_voice_input_first_9bcf))
        }
    }

    /**
     * A missing RECORD_AUDIO grant sets an error and returns false.
     */
    private fun microphoneAllowed(): Boolean = if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) true else {
        update { it.copy(error = appText(R.string.ui_allow_microphone_access_again_e390)) }
        false
    }

    internal fun waitForRecording(status: String = appText(R.string.conversation_explicit_hint)) {
        // Clears every per-turn field so no partial text or recording language leaks into the next
        // turn.
        update {
            it.copy(
                stage = ConversationStage.WAITING,
                pending = null,
                status = status,
                error = null,
                partial = "",
                recordingLanguage = null,
            )
        }
    }

    // The speaker picked on a panel confirms the direction of the next turn: that side's language
    // is the source and the other language the target.
    fun confirmDirection(sourceLanguage: String) = startSpeaking(sourceLanguage)

    fun setManualRecording(manual: Boolean) = update { it.copy(manualRecording = manual) }

    /**
     * The manual control always speaks as languageA.
     */
    fun startManualRecording() = startSpeaking(mutable.value.languageA)

    fun startSpeaking(sourceLanguage: String) {
        val current = mutable.value
        // The language must be one of the conversation's two, and canStartSpeaking must allow a
        // new turn.
        if (!AppEntry.allowed(settings) || !current.canStartSpeaking || sourceLanguage !in listOf(current.languageA, current.languageB)) return
        if (!microphoneAllowed()) return
        val options = translationOptions ?: return
        // The conversation generation is read as-is, while captureGeneration is incremented so
        // this capture has its own number.
        val generation = this.generation
        val captureGeneration = ++this.captureGeneration
        val requestId = UUID.randomUUID().toString()
        val previous = buildList {
            // Completed retiring jobs are pruned first, then the running job is added if it has
            // not completed.
            retiringJobs.removeAll { it.isCompleted }
            addAll(retiringJobs)
            job?.takeIf { !it.isCompleted }?.let(::add)
        }
        // Handed to the capture so it can be given the last live finalization.
        val waitForPrevious = lastLiveFinalization
        // The client is registered before the job starts, so cancelCapture can find it through
        // captureId.
        val translationClient = ApiClient(settings, options).also { pendingApis[requestId] = it }
        // Example: languages ko and en with source en gives target ko.
        val targetLanguage = if (sourceLanguage == current.languageA) current.languageB else current.languageA
        captureId = requestId
        finishRequested = false
        val result = ConversationTurn(
            requestId = requestId,
            transcript = "",
            sourceText = "",
            finalText = "",
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage,
            recognitionMode = current.recognitionMode,
            status = "recording",
        )
        update {
            it.copy(
                stage = ConversationStage.RECORDING,
                // Keep the most recent turns plus any still waiting for a result.
                turns = it.turns.filterIndexed { index, turn ->
                    index >= it.turns.size - 29 || turn.status in listOf("queued", "processing")
                } + result,
                status = appText(if (current.recognitionMode == "realtime") R.string.conversation_listening_live else R.string.conversation_whisper_after_done),
                error = null,
                partial = "",
                recordingLanguage = sourceLanguage,
            )
        }
        job = viewModelScope.launch {
            // The capture runs inside the job, so cancelling `job` cancels the capture.
            captureSpeakingTurn(this, previous, generation, captureGeneration, current, requestId, translationClient, options, sourceLanguage, waitForPrevious)
        }
    }

    internal fun enqueue(requestId: String, translationClient: ApiClient, captureGeneration: Int, audio: File? = null, recognize: suspend () -> ConversationResult) {
        // Marks the turn queued before its recognition job is stored under the same request id.
        turn(requestId) { it.copy(status = "queued") }
        pendingJobs[requestId] = viewModelScope.launch {
            enqueueRecognition(audio, recognize, captureGeneration, translationClient, requestId)
        }
    }

    fun finishManualRecording() {
        // Finishing is only possible while recording; the flag and FINISHING stage are set before
        // the recorders are told to finish.
        if (mutable.value.stage != ConversationStage.RECORDING) return
        finishRequested = true
        update { it.copy(stage = ConversationStage.FINISHING, status = appText(R.string.conversation_finishing)) }
        // Either recorder may be null, depending on which capture path is running.
        recorder?.finish()
        liveRecorder?.finish()
    }

    /**
     * Security and illegal-state failures are reported as microphone trouble; anything else goes
     * through friendlyError.
     */
    internal fun captureError(error: Exception) = if (error is SecurityException || error is IllegalStateException) appText(R.string.ui_microphone_unavailable_check_permissions_and_other_r_7314) else friendlyError(error)

    fun pause() {
        if (!mutable.value.active) return
        // Only the turn being recorded is cancelled; queued and processing turns keep running.
        cancelCapture()
        update {
            it.copy(
                stage = ConversationStage.PAUSED,
                pending = null,
                status = appText(R.string.ui_paused_f060),
                error = null,
                partial = "",
                recordingLanguage = null,
            )
        }
    }

    fun resume() {
        // Resuming is allowed only from PAUSED or ERROR in an active conversation that is still
        // allowed entry.
        if (!AppEntry.allowed(settings) || !mutable.value.active || mutable.value.stage !in listOf(ConversationStage.PAUSED, ConversationStage.ERROR)) return
        waitForRecording(appText(R.string.conversation_explicit_hint))
    }

    fun stop() {
        // Leaving playback also starts the 300 ms grace period before listening.
        if (mutable.value.stage == ConversationStage.PLAYBACK) nextListenAt = SystemClock.elapsedRealtime() + 300
        cancelAll()
        translationOptions = null
        // The session hold is released only after all work has been cancelled.
        ConversationSession.release(sessionOwner)
        update {
            it.copy(
                stage = ConversationStage.IDLE,
                turns = it.turns.filter { turn -> turn.status in listOf("ready", "error") },
                pending = null,
                status = appText(R.string.ui_conversation_ended_you_can_start_again_57f9),
                error = null,
                active = false,
                partial = "",
                recordingLanguage = null,
            )
        }
    }

    fun clear() {
        // Unlike stop, clear keeps the options and session hold, so an active conversation returns
        // to WAITING.
        val wasActive = mutable.value.active
        if (mutable.value.stage == ConversationStage.PLAYBACK) nextListenAt = SystemClock.elapsedRealtime() + 300
        cancelAll()
        update {
            it.copy(
                stage = if (wasActive) ConversationStage.WAITING else ConversationStage.IDLE,
                turns = emptyList(),
                pending = null,
                status = appText(if (wasActive) R.string.conversation_explicit_hint else R.string.ui_ready_to_start_a_conversation_ca88),
                error = null,
                partial = "",
                recordingLanguage = null,
            )
        }
    }

    /**
     * Stage to go back to when playback ends.
     */
    private var playbackReturn = ConversationStage.IDLE

    fun pauseForPlayback(): Boolean {
        val stage = mutable.value.stage
        // Playback cannot start while recording, while finishing, or when it is already playing.
        if (stage in listOf(ConversationStage.RECORDING, ConversationStage.FINISHING, ConversationStage.PLAYBACK)) return false
        playbackReturn = stage
        cancelCapture()
        update { it.copy(stage = ConversationStage.PLAYBACK, status = appText(R.string.ui_reading_the_translation_aloud_the_microphone_is_paus_1507)) }
        return true
    }

    fun resumeAfterPlayback(waitForSpeaker: Boolean = false) {
        if (mutable.value.stage != ConversationStage.PLAYBACK) return
        // Short grace period so the microphone does not pick up the end of playback.
        nextListenAt = SystemClock.elapsedRealtime() + 300
        // Waits for a speaker again only in an active conversation when the caller asks or when
        // playback began from WAITING; otherwise it pauses or goes idle.
        if (mutable.value.active && (waitForSpeaker || playbackReturn == ConversationStage.WAITING)) {
            waitForRecording(appText(R.string.conversation_explicit_hint))
        } else update {
            it.copy(
                stage = if (it.active) ConversationStage.PAUSED else ConversationStage.IDLE,
                status = appText(if (it.active) R.string.ui_paused_f060 else R.string.ui_ready_to_start_a_conversation_ca88),
            )
        }
    }

    internal fun cancelApi(client: ApiClient) {
        // Closing runs outside viewModelScope, which is cancelled when the view model is cleared.
        DictationCancellation.scope.launch { client.close() }
    }

    private fun cancelCapture() {
        // Bumped first, so the capture being torn down carries an older number.
        captureGeneration += 1
        recorder?.stop()
        recorder = null
        liveRecorder?.stop()
        liveRecorder = null
        captureLive?.cancel()
        captureLive = null
        // The request of the turn being recorded is cancelled on the server side and its client
        // closed, then the turn is removed.
        captureId?.let { id ->
            pendingApis[id]?.let { client ->
                client.cancelConversation(id)
                cancelApi(client)
            }
            removeTurn(id)
        }
        captureId = null
        retiringJobs.removeAll { it.isCompleted }
        job?.let { retiring ->
            retiring.cancel()
            // A cancelled job that is still unwinding is kept so the next capture receives it as
            // `previous`.
            if (!retiring.isCompleted) retiringJobs += retiring
        }
        job = null
    }

    private fun cancelAll() {
        // generation marks all earlier work as belonging to an older conversation run;
        // captureGeneration is bumped as well inside cancelCapture.
        generation += 1
        cancelCapture()
        // Every pending request is cancelled, but the maps are not cleared here.
        pendingApis.forEach { (id, client) ->
            client.cancelConversation(id)
            cancelApi(client)
        }
        pendingLive.values.forEach(LiveConversationClient::cancel)
        // The jobs are copied to a list before being cancelled.
        pendingJobs.values.toList().forEach(Job::cancel)
        lastLiveFinalization = null
    }

    override fun onCleared() {
        // stop cancels the conversation work; the modes refresh and the preference listener are
        // torn down separately.
        stop()
        modesJob?.cancel()
        modesClient?.let { client -> DictationCancellation.scope.launch { client.close() } }
        preferences.unregisterOnSharedPreferenceChangeListener(credentialsListener)
        super.onCleared()
    }
}
