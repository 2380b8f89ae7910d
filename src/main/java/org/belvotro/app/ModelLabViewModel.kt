/*
 * Backs a model comparison screen: it loads the model policy and catalog, runs text and
 * recorded-audio comparisons across chosen models, saves preference votes and pages through
 * comparison history, all published as one ModelLabState flow. Each async task records a counter
 * and the connection identity before it starts, and applies results only while both still match.
 * accountGeneration guards loads, votes, history and deletes, generation guards text comparisons,
 * and audioGeneration guards audio takes. A change to any of four connection preference keys
 * resets everything, and onCleared tears the listener and outstanding work down.
 */
package org.belvotro.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ModelLabViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    /**
     * Writes go through update, which reads the current value, applies the block and stores the
     * result as a plain read-then-write, not an atomic compare-and-set.
     */
    internal val mutable = MutableStateFlow(ModelLabState())
    val state: StateFlow<ModelLabState> = mutable.asStateFlow()

    /**
     * compare takes a ticket by pre-increment and cancelComparison bumps it, so no ticket issued
     * before a cancel equals it afterwards.
     */
    internal var generation = 0
    /**
     * Bumped only by resetForAccountChange; loads, votes, history and deletes capture it before
     * launching and compare it after each suspension.
     */
    private var accountGeneration = 0
    private var modelsJob: Job? = null
    internal var compareClient: ApiClient? = null
    private var compareJob: Job? = null
    internal var compareRequestId: String? = null
    internal var compareIdentity: List<String>? = null
    internal var monitorClient: ApiClient? = null
    private var monitorJob: Job? = null

    internal var recorder: WavRecorder? = null
    internal var audioClient: ApiClient? = null
    private var audioJob: Job? = null
    /**
     * Audio jobs that were cancelled while still running; startAudio prunes the completed ones and
     * hands a snapshot of the rest to the new take.
     */
    private val closingAudioJobs = mutableListOf<Job>()
    private var audioFile: File? = null
    private var audioRequestId: String? = null
    private var audioOptions: RecordingOptions? = null
    internal var audioIdentity: List<String>? = null
    private var audioModels: List<String> = emptyList()
    private var audioRewriteModel = "luna"
    /**
     * Bumped by startAudio, retryAudio and cancelAudio; a take's results and cleanup apply only
     * while its ticket still equals this.
     */
    internal var audioGeneration = 0

    // Identity of the active connection; async results are dropped once it changes.
    internal fun connection(): List<String> = listOf(
        settings.server,
        settings.token,
        settings.authMode,
        settings.accountId,
    )

    /**
     * Reports Job.isCompleted and is used only to prune closingAudioJobs.
     */
    private fun Job.isStartAudioDone(): Boolean = isCompleted

    /**
     * Clears every per-take field so a new take shows no leftover comparison, message or
     * recorded-audio flag while it enters STARTING.
     */
    private fun startingState(it: ModelLabState): ModelLabState =
        it.copy(
            audioStage = AudioLabStage.STARTING,
            recordingStartedAt = 0L,
            audioComparison = null,
            audioMessage = null,
            hasRecordedAudio = false,
        )

    /**
     * Drops any previous comparison and selection so the new run cannot be confused with the old
     * one.
     */
    private fun compareStatus(it: ModelLabState): ModelLabState =
        it.copy(
            comparing = true,
            comparison = null,
            selected = null,
            comparisonMessage = appText(R.string.ui_comparing_the_same_text_across_selected_models_975e),
        )

    internal fun update(block: (ModelLabState) -> ModelLabState) { mutable.value = block(mutable.value) }

    private val preferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly, so a listener
     * passed inline could be garbage-collected and stop firing.
     */
    private val identityListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("server", "token_encrypted", "auth_mode", "account_id")) {
            // Main.immediate runs the reset inline when the change happens on the main thread and
            // posts it otherwise.
            viewModelScope.launch(Dispatchers.Main.immediate) { resetForAccountChange() }
        }
    }
    init {
        preferences.registerOnSharedPreferenceChangeListener(identityListener)
    }

    fun resetForAccountChange() {
        // Bumped before anything else so every in-flight load, vote, history or delete fails its
        // currency check, even in its finally block, and leaves the fresh state untouched.
        accountGeneration++
        modelsJob?.cancel()
        modelsJob = null
        cancelComparison()
        cancelAudio()
        monitorClient?.cancel()
        monitorJob?.cancel()
        monitorClient = null
        mutable.value = ModelLabState()
    }

    fun loadModels() {
        // A second call while loading is ignored, and nothing happens when AppEntry.allowed
        // rejects the settings.
        if (state.value.loadingModels || !AppEntry.allowed(settings)) return
        val generation = accountGeneration
        val identity = connection()
        // Clearing policy makes compare refuse to start until the load finishes, because it
        // requires policy?.canCompare to be true.
        update {
            it.copy(
                loadingModels = true, modelError = null, policy = null,
                catalog = null, catalogError = null, catalogIdentity = null,
            )
        }
        modelsJob = viewModelScope.launch {
            try {
                val client = ApiClient(settings)
                // This policy is only a fallback; the catalog's own policy wins below when it is
                // non-null.
                val previous = client.get("/v1/model-policy")
                val policy = ModelAccessPolicy.from(previous)
                if (!isLoadCurrent(generation, identity)) return@launch
                val catalog = ApiClient(settings).modelLabCatalog()
                if (!isLoadCurrent(generation, identity)) return@launch
                val resolved = catalog.policy ?: policy
                // Order is dictation, realtime, input, rewrite, matching indices 0 to 3 written
                // back into settings below.
                val selected = listOf(
                    resolved.resolve("dictation", settings.sttModelId),
                    resolved.resolve("realtime", settings.realtimeSttModel),
                    resolved.resolve("input", settings.modelId),
                    resolved.resolve("rewrite", settings.editModelId),
                )
                // True when resolve replaced any stored selection, for example when the saved
                // rewrite model is not allowed and resolve returns a different id.
                val changed = selected != listOf(
                    settings.sttModelId, settings.realtimeSttModel, settings.modelId, settings.editModelId,
                )
                settings.sttModelId = selected[0]; settings.realtimeSttModel = selected[1]
                settings.modelId = selected[2]; settings.editModelId = selected[3]
                // normalizeReasoning sits on the left of || so it runs even when changed is
                // already true; either result turns on the policy notice.
                val normalized = settings.normalizeReasoning(resolved) || changed
                // A policy that forbids comparison also stops any text or audio comparison already
                // running.
                if (!resolved.canCompare) { cancelComparison(); cancelAudio() }
                update {
                    it.copy(
                        catalog = catalog, models = catalog.rewriteModels,
                        policy = resolved, catalogIdentity = identity,
                        policyNotice = if (normalized) appText(R.string.policy_selection_changed) else null,
                    )
                }
            } catch (error: CancellationException) { throw error }
              catch (error: Exception) {
                if (isLoadCurrent(generation, identity)) {
                    update {
                        it.copy(
                            modelError = appText(R.string.ui_could_not_load_models_please_retry_bd30),
                            policy = null,
                            catalog = null,
                            catalogError = friendlyError(error),
                            catalogIdentity = null,
                        )
                    }
                }
              } finally {
                // A stale load leaves loadingModels and modelsJob alone, since the reset that made
                // it stale already replaced the state.
                if (isLoadCurrent(generation, identity)) { modelsJob = null; update { it.copy(loadingModels = false) } }
              }
        }
    }

    /**
     * The identity check covers the window before the listener's posted reset runs; the counter
     * covers explicit resets.
     */
    private fun isLoadCurrent(generation: Int, identity: List<String>): Boolean =
        generation == accountGeneration && identity == connection()

    fun compare(text: String, modelIds: List<String>) {
        // Only one text comparison at a time, never during an audio take, and only with a loaded
        // policy that allows comparing.
        if (state.value.comparing || state.value.audioBusy || state.value.policy?.canCompare != true) return
        val ticket = ++generation
        val identity = connection()
        val id = UUID.randomUUID().toString()
        // Stored so cancelComparison can cancel the request while it is in flight.
        val client = ApiClient(settings).also { compareClient = it }
        compareRequestId = id; compareIdentity = identity
        update(::compareStatus)
        // requestCompare receives the ticket, identity and request id captured here, so it can be
        // matched against the current ones later.
        compareJob = viewModelScope.launch { requestCompare(client, text, modelIds, id, ticket, identity) }
    }

    fun cancelComparison() {
        // Bumped first so the running comparison no longer matches its ticket once its client and
        // job are cancelled.
        generation++
        compareClient?.cancel()
        compareJob?.cancel()
        compareClient = null; compareRequestId = null; compareIdentity = null
        update {
            it.copy(
                comparing = false,
                comparisonMessage = appText(R.string.ui_comparison_canceled_saved_results_are_available_in_h_e487),
            )
        }
    }

    fun startAudio(modelIds: List<String>, rewriteModel: String) {
        // Unlike compare, a null policy is accepted here as long as the catalog is loaded.
        state.value.catalog ?: return
        val policy = state.value.policy
        if (policy != null && !policy.canCompare) return
        if (state.value.audioBusy || state.value.comparing || state.value.voting) return
        val requestId = UUID.randomUUID().toString()
        // Each take uses a fresh id; when acquire refuses it, the call ends before any state or
        // file changes.
        if (!ModelLabAudioSession.acquire(requestId)) return
        // The previous take's file is dropped; a new take owns the newest generation.
        audioFile?.delete()
        val ticket = ++audioGeneration
        val identity = connection()
        val file = File(getApplication<Application>().cacheDir, "belvotro-lab-$requestId.wav")
        audioFile = file; audioRequestId = requestId; audioIdentity = identity
        // Options are captured at start, so later settings edits do not affect this take's
        // submission or a retry.
        audioOptions = RecordingOptions.from(settings)
        audioModels = modelIds; audioRewriteModel = rewriteModel
        val recording = WavRecorder(file).also { recorder = it }
        update(::startingState)
        // Cancelled takes that are still unwinding are awaited before the recorder opens.
        closingAudioJobs.removeAll { it.isStartAudioDone() }
        // A copy is passed because cancelAudio appends to closingAudioJobs afterwards.
        val jobs = closingAudioJobs.toList()
        audioJob = viewModelScope.launch { startAudioRecording(ticket, identity, recording, file, requestId, jobs) }
    }

    fun stopAudio() {
        // Only STARTING and RECORDING can be finished; in other stages the call does nothing.
        if (state.value.audioStage in setOf(AudioLabStage.STARTING, AudioLabStage.RECORDING)) recorder?.finish()
    }

    /**
     * Returns quietly if cancelAudio already cleared the take's file, id or options; exceptions
     * from compareAudio propagate to the caller.
     */
    internal suspend fun submitAudio(generation: Int, identity: List<String>) {
        val file = audioFile ?: return
        val requestId = audioRequestId ?: return
        val options = audioOptions ?: return
        val client = ApiClient(settings, options)
        // Stored so cancelAudio can cancel the upload.
        audioClient = client
        update { it.copy(audioStage = AudioLabStage.PROCESSING, audioMessage = null) }
        val result = client.compareAudio(
            file, requestId, audioModels, audioRewriteModel,
        )
        // The result is dropped if another take, retry or cancel bumped audioGeneration, or the
        // connection changed.
        if (generation == audioGeneration && identity == connection()) {
            update { it.copy(audioComparison = result, audioMessage = null) }
        }
    }

    fun retryAudio() {
        val requestId = audioRequestId ?: return
        val identity = audioIdentity ?: return
        // A retry needs the connection of the original take, a recorded take and no other busy
        // operation.
        if (identity != connection() || state.value.audioBusy || state.value.comparing ||
            state.value.voting || !state.value.hasRecordedAudio) return
        val file = audioFile ?: return
        // The recording must still be on disk and the session slot for this request id must be
        // free.
        if (!file.exists() || !ModelLabAudioSession.acquire(requestId)) return
        // The new ticket makes an earlier job's finally skip resetting the stage.
        val generation = ++audioGeneration
        update { it.copy(audioComparison = null) }
        audioJob = viewModelScope.launch {
            try { submitAudio(generation, identity) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                if (generation == audioGeneration && identity == connection()) {
                    update { it.copy(audioMessage = friendlyError(error)) }
                }
            } finally {
                // Released in finally to match the acquire above, whether the submission succeeds,
                // fails or is cancelled.
                ModelLabAudioSession.release(requestId)
                // Only the newest owner clears the client and returns the stage to IDLE.
                if (generation == audioGeneration) {
                    audioClient = null
                    update { it.copy(audioStage = AudioLabStage.IDLE) }
                }
            }
        }
    }

    fun cancelAudio() {
        // Bumped first so a take still unwinding fails every ticket check.
        audioGeneration++
        audioRequestId?.let { audioClient?.cancelDictation(it); ModelLabAudioSession.release(it) }
        audioClient?.cancel()
        recorder?.stop()
        audioJob?.also { job ->
            job.cancel()
            // Jobs still running are remembered so the next startAudio can wait for them.
            if (!job.isCompleted) closingAudioJobs += job
        }
        audioClient = null; recorder = null; audioJob = null
        // Deleting the recording also leaves retryAudio with nothing to resubmit.
        audioFile?.delete(); audioFile = null; audioRequestId = null
        audioOptions = null; audioIdentity = null
        update {
            it.copy(
                audioStage = AudioLabStage.IDLE,
                recordingStartedAt = 0L,
                audioComparison = null,
                audioMessage = null,
                hasRecordedAudio = false,
            )
        }
    }

    fun vote(runId: String?, modelId: String?, reason: String, onSuccess: () -> Unit = {}) {
        if (state.value.voting || state.value.comparing) return
        val generation = accountGeneration
        val identity = connection()
        // reason is cut to 500 characters; a null modelId records "none_good", so vote(run, null,
        // "x") builds FeedbackResult(null, "none_good", "x").
        val optimistic = FeedbackResult(modelId, if (modelId == null) "none_good" else "preferred", reason.take(500))
        // Without a run id, the choice is only shown locally and onSuccess runs at once, without a
        // network call.
        if (runId == null) {
            update {
                it.copy(
                    selected = optimistic,
                    comparisonMessage = appText(R.string.ui_selected_history_is_off_so_your_preference_will_not_014c),
                )
            }
            onSuccess(); return
        }
        update { it.copy(voting = true) }
        viewModelScope.launch {
            try {
                ApiClient(settings).feedback(runId, modelId, reason)
                if (isVoteCurrent(generation, identity)) {
                    update {
                        it.copy(
                            selected = if (it.comparison?.runId == runId) optimistic else it.selected,
                            history = it.history.map {
                                if (it.id == runId) it.copy(feedback = optimistic) else it
                            },
                            comparisonMessage = if (it.comparison?.runId == runId) {
                                appText(R.string.ui_preference_saved_choosing_again_replaces_the_previou_7158)
                            } else it.comparisonMessage,
                        )
                    }
                    onSuccess()
                    // History is reloaded only once a summary has been loaded.
                    if (state.value.summary != null) refreshHistory()
                }
            } catch (error: CancellationException) { throw error }
              catch (error: Exception) {
                if (isVoteCurrent(generation, identity)) {
                    update {
                        it.copy(
                            comparisonMessage = if (it.comparison?.runId == runId) {
                                appText(R.string.ui_could_not_save_your_choice_please_retry_06fa)
                            } else it.comparisonMessage,
                            historyMessage = appText(R.string.ui_could_not_save_your_rating_9cfd),
                        )
                    }
                }
              } finally {
                // voting is cleared only for a current vote; a reset already installed fresh
                // state.
                if (isVoteCurrent(generation, identity)) update { it.copy(voting = false) }
              }
        }
    }

    private fun isVoteCurrent(generation: Int, identity: List<String>): Boolean =
        generation == accountGeneration && identity == connection()

    /**
     * The previous history request is cancelled, so the newest call wins; a load-more is ignored
     * while a load runs, but a full refresh goes ahead.
     */
    fun refreshHistory(language: String = state.value.languageFilter, more: Boolean = false) {
        if (more && state.value.loadingHistory) return
        monitorClient?.cancel()
        monitorJob?.cancel()
        val client = ApiClient(settings).also { monitorClient = it }
        val generation = accountGeneration
        val identity = connection()
        // Load-more continues after the rows already shown; with 40 runs loaded, the offset is 40.
        val offset = if (more) state.value.history.size else 0
        update { it.copy(languageFilter = language, loadingHistory = true, historyMessage = null) }
        monitorJob = viewModelScope.launch {
            refreshHistoryJob(client, language, offset, generation, identity, more)
        }
    }

    private suspend fun refreshHistoryJob(
        client: ApiClient,
        language: String,
        offset: Int,
        generation: Int,
        identity: List<String>,
        more: Boolean,
    ) {
        try {
            val summary = client.summary()
            // The client identity check drops this response once a newer refreshHistory has
            // replaced monitorClient.
            if (!isHistoryCurrent(generation, identity, client)) return
            val runs = client.history(language, offset)
            if (isHistoryCurrent(generation, identity, client)) {
                update {
                    it.copy(
                        history = if (more) it.history + runs else runs,
                        summary = summary,
                        moreHistory = runs.size == 20,
                    )
                }
            }
        } catch (error: CancellationException) { throw error }
          catch (error: Exception) {
            if (isHistoryCurrent(generation, identity, client)) {
                update { it.copy(historyMessage = friendlyError(error)) }
            }
          } finally {
            if (isHistoryCurrent(generation, identity, client)) update { it.copy(loadingHistory = false) }
          }
    }

    // A history response only applies while its client is still the active monitor client.
    internal fun isHistoryCurrent(generation: Int, identity: List<String>, client: ApiClient): Boolean =
        generation == accountGeneration && identity == connection() && monitorClient === client

    fun deleteRun(id: String) {
        // Deletes reuse the voting flag as their busy marker, so votes and deletes never overlap.
        if (state.value.voting || state.value.loadingHistory) return
        val generation = accountGeneration
        val identity = connection()
        update { it.copy(voting = true) }
        viewModelScope.launch {
            try {
                ApiClient(settings).deleteRun(id)
                if (isDeleteCurrent(generation, identity)) {
                    // A deleted run that is also the open comparison is cleared from view.
                    if (state.value.comparison?.runId == id) {
                        update {
                            it.copy(
                                comparison = null,
                                selected = null,
                            )
                        }
                    }
                    // Reloads from offset 0 with the current language filter.
                    refreshHistory()
                }
            } catch (error: CancellationException) { throw error }
              catch (error: Exception) {
                if (isDeleteCurrent(generation, identity)) {
                    update {
                        it.copy(
                            historyMessage = appText(R.string.ui_could_not_delete_history_please_retry_7536),
                        )
                    }
                }
              } finally {
                // The busy flag is cleared only for a current delete.
                if (isDeleteCurrent(generation, identity)) update { it.copy(voting = false) }
              }
        }
    }

    private fun isDeleteCurrent(generation: Int, identity: List<String>): Boolean =
        generation == accountGeneration && identity == connection()

    override fun onCleared() {
        // Unregistered first so no reset is launched while the rest is torn down; cancelAudio also
        // deletes the recording and frees the session slot.
        preferences.unregisterOnSharedPreferenceChangeListener(identityListener)
        cancelAudio()
        compareClient?.cancel()
        modelsJob?.cancel()
        monitorClient?.cancel()
        super.onCleared()
    }
}
