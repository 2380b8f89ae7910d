package org.belvotro.app

import android.app.NotificationManager
import android.app.Service
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RecordingService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines of the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var file: File? = null
    private var recorder: WavRecorder? = null
    private var api: ApiClient? = null
    private var runId: String? = null
    private var latestStartId = 0
    private var liveIdentity: List<String>? = null

    // Records one dictation, sends it for processing and archives or discards the audio afterwards.
    private suspend fun record(id: String): Unit = coroutineScope {
        // A start is refused while any other audio or sign-in session is active. The first
        // matching check decides the message.
        if (ModelLabAudioSession.isActive()) { rejectStart(id, appText(R.string.model_lab_busy)); return@coroutineScope }
        if (GoogleLoginSession.isActive()) { rejectStart(id, appText(R.string.ui_finish_google_sign_in_before_starting_voice_input_6011)); return@coroutineScope }
        if (ConversationSession.isActive()) { rejectStart(id, appText(R.string.ui_end_conversation_mode_before_starting_voice_input_386e)); return@coroutineScope }
        if (!AppEntry.allowed(AppSettings(this@RecordingService))) { rejectStart(id, appText(R.string.ui_complete_sign_in_and_policy_review_in_the_app_1ba5)); return@coroutineScope }
        val options = Session.options ?: RecordingOptions.from(AppSettings(this@RecordingService))
        if (options.dictationMode == "realtime") { recordLive(id, options); return@coroutineScope }
        val output = File(cacheDir, "belvotro-$id.wav")
        val owned = WavRecorder(output)
        val dictation = ApiClient(
            settings = AppSettings(this@RecordingService),
            options = Session.options ?: RecordingOptions.from(AppSettings(this@RecordingService)),
        )
        file = output
        recorder = owned
        api = dictation
        val identity = AppSettings(this@RecordingService)
        // Snapshot of the connection identity in use when this recording started.
        liveIdentity = listOf(identity.server, identity.token, identity.authMode, identity.accountId)
        // These fetches run alongside the recording so their latency overlaps with the user
        // speaking. A failure here surfaces only at await().
        val prepared = async {
            dictation.getJson<RuntimeLimits>("/api/runtime")
            dictation.audioProfile()?.profile?.toAudioSettings()?.let(AudioSettingsStore::cachePolicy)
            dictation.getJson<RecordingOptions>("/api/preferences/export")
        }
        // Set once the session has shown a result or an error, so the recording is kept.
        var handled = false
        // Set once the audio is being sent for processing; failures from then on are archived.
        var processing = false
        try {
            // Removes WAV files left behind by earlier runs while keeping this run's output.
            cacheDir.listFiles()?.filter { it != output && it.name.startsWith("belvotro-") && it.extension == "wav" }?.forEach { it.delete() }

            if (!AppEntry.allowed(AppSettings(this@RecordingService))) return@coroutineScope
            owned.record({ bytes -> handleChunk(id, owned) }, { scope.launch { onLevel(id) } })
            // The session moved on while the microphone was open, so this recording is abandoned
            // without processing.
            if (Session.activeId != id) return@coroutineScope
            // Processing waits until the runtime and audio profile calls have finished.
            prepared.await()
            // Recordings below this size count as too short.
            val tooShort = output.length() < 8_044L
            // A voice edit whose recording is too short, or that was stopped at once, is still
            // sent, but with an empty instruction instead of audio.
            val skipAudio = tooShort || options.voiceEditTarget != null && stoppedImmediately(id)
            // Plain dictation has nothing to send when the audio is too short, so the session ends
            // here.
            if (tooShort && options.voiceEditTarget == null) { Session.finish(appText(R.string.ui_the_recording_was_too_short_so_nothing_was_inserted_4e6b)); return@coroutineScope }
            processing = true
            Session.update(Session.state.value.copy(stage = Stage.PROCESSING, message = appText(R.string.ui_editing_while_keeping_your_meaning_tap_again_to_canc_a915)))
            getSystemService(NotificationManager::class.java).notify(1, notification(false))
            api = dictation
            when {
                options.writingAssist -> {
                    val result = dictation.writingAssist(
                        id, options.writingPurpose, options.writingTarget, options.writingVersion,
                        file = output, previous = options.writingPrevious, requirements = options.writingRequirements,
                    )
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = "\uae00\uc4f0\uae30 \uacb0\uacfc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694", writing = result))
                        handled = true
                    }
                }
                options.command -> {
                    val result = dictation.command(id, output)
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = "\uba85\ub839 \uacb0\uacfc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694", command = result))
                        handled = true
                    }
                }
                options.voiceEditTarget != null -> {
                    val result = if (skipAudio) dictation.voiceEdit(options.voiceEditTarget, id, instruction = "") else dictation.voiceEdit(options.voiceEditTarget, id, output)
                    // Only archive when the file holds more than a WAV header.
                    if (output.length() > 44L) archiveRecording(id, options, output, voiceEdit = result)
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = appText(R.string.voice_edit_review), voiceEdit = result))
                        handled = true
                    }
                }
                else -> {
                    val result = dictation.dictate(output, id)
                    DictationDiagnostics.resultReceived()
                    archiveRecording(id, options, output, result = result)
                    if (Session.activeId == id) {
                        val message = if (result.text.isBlank()) appText(R.string.ui_there_is_no_text_to_insert_d68c) else appText(R.string.ui_your_text_is_ready_91a6)
                        // With automatic insertion, cleanup results and results not needing review
                        // stay in preview. Otherwise the session finishes with the result.
                        if (Session.automaticInsertion && (result.writingMode == "cleanup" || !result.review)) Session.update(VoiceState(Stage.PREVIEW, message, result)) else Session.finish(message, result)
                        handled = true
                    }
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation must propagate. Without this rethrow the generic handler below would
            // swallow it and show an error for a session that was deliberately stopped.
            throw cause
        } catch (cause: Exception) {
            // Failures are archived only once the audio has been handed over. A non-ApiFailure is
            // recorded as "processing_failed".
            if (processing) archiveRecording(id, options, output, failure = (cause as? ApiFailure)?.code ?: "processing_failed")
            DictationDiagnostics.failure(Session.state.value.stage, cause)
            if (Session.activeId == id) {
                // Errors before processing starts that are not API failures are reported as a
                // microphone problem.
                Session.error(if (cause is ApiFailure || Session.state.value.stage !in listOf(Stage.STARTING, Stage.RECORDING)) friendlyError(cause) else appText(R.string.ui_microphone_unavailable_check_permissions_calls_and_o_4b61))
                handled = true
            }
        } finally {
            // Any path that neither showed a result nor reported an error, such as an early return
            // or a superseded session, drops whatever was archived for this id.
            if (!handled) discardArchivedRecording(id, options)
            // The prefetch may still be running after an early return, so it is cancelled rather
            // than left to outlive the recording.
            prepared.cancel()
            owned.stop()
            output.delete()
            // Only the run that is still current clears the shared fields and stops the service,
            // so an older run ending late cannot tear down a newer recorder.
            // stopSelfResult(latestStartId) stops nothing if a newer start command has arrived
            // since.
            if (runId == id && (Session.activeId == id || Session.activeId == null)) {
                recorder = null
                api = null
                file = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelfResult(latestStartId)
            }
        }
    }

}
