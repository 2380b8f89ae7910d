/*
 * A foreground Android service that runs one voice dictation at a time, in a WAV mode or a
 * realtime streaming mode. onStartCommand screens each start intent and promotes the service to a
 * microphone foreground service. It then launches a coroutine on the service scope that records,
 * sends the audio for processing and writes the outcome into Session. STOP and CANCEL intents act
 * only when their requestId equals runId. The shared fields (recorder, liveRecorder, api, live,
 * file, job) belong to the current run and are cleared only by the run whose id is still runId. A
 * preference listener tears the run down if the signed-in identity changes mid-run.
 */
package org.belvotro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.widget.Toast
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordingService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Main.immediate makes
     * callbacks relaunched from socket threads run on the main thread. onDestroy cancels the
     * scope, which also cancels job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal var recorder: WavRecorder? = null
    internal var liveRecorder: LivePcmRecorder? = null
    internal var api: ApiClient? = null
    internal var live: LiveDictationClient? = null
    /**
     * Snapshot of server, token, auth mode and account id, taken when a run sets up its clients.
     * identityListener compares fresh settings against it; while it is null, the listener does
     * nothing.
     */
    internal var liveIdentity: List<String?>? = null
    internal var job: Job? = null
    internal var file: File? = null
    internal var runId: String? = null
    /**
     * Holds the run id and elapsedRealtime of the first STOP for that run. It is set once per run
     * and reset to null on cancel or when a new run takes over, and it is read only by
     * stoppedImmediately.
     */
    private var firstStop: Pair<String, Long>? = null
    /**
     * Newest startId seen. A finishing run passes it to stopSelfResult so the service is not
     * stopped while a later start command is still pending.
     */
    internal var latestStartId = 0
    /**
     * Reacts only to the four identity keys. If a run has a snapshot and any of the four values
     * now differs, it cancels the live client, the PCM recorder and the job, and it cancels
     * Session only when the active session is this run.
     */
    private val identityListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in listOf("server", "token_encrypted", "auth_mode", "account_id")) {
            val current = AppSettings(this)
            val captured = liveIdentity
            if (captured != null && captured != listOf(current.server, current.token, current.authMode, current.accountId)) {
                live?.cancel(); liveRecorder?.stop(); job?.cancel()
                if (Session.activeId == runId) Session.cancel()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Paired with the unregister call in onDestroy; the listener must observe the same
        // "settings" preferences file.
        getSharedPreferences("settings", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(identityListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the checks below, which consult AppEntry.allowed.
        AppEntry.initialize(this)
        latestStartId = startId
        val requestId = intent?.getStringExtra("requestId")
        // The first matching condition gives the message. For example, a visible practice keyboard
        // outside a practice session is reported even when microphone permission is also missing.
        val rejection = when {
            KeyboardPractice.visible && Session.options?.practice != true ->
                appText(R.string.setup_practice_hint)
            !hasMicrophonePermission(this) -> appText(R.string.ui_allow_microphone_access_in_the_app_cf12)
            !AppEntry.allowed(AppSettings(this)) ->
                appText(R.string.ui_complete_sign_in_and_policy_review_in_the_app_1ba5)
            GoogleLoginSession.isActive() -> appText(R.string.ui_finish_google_sign_in_before_starting_voice_input_6011)
            ModelLabAudioSession.isActive() -> appText(R.string.model_lab_busy)
            ConversationSession.isActive() -> appText(R.string.ui_end_conversation_mode_before_starting_voice_input_386e)
            else -> null
        }
        // STOP and CANCEL skip the rejection, so a run already in progress can still be ended
        // after, say, the permission is revoked or another session becomes active.
        if (intent?.action !in listOf("STOP", "CANCEL") && rejection != null) {
            rejectStart(requestId, rejection)
            return START_NOT_STICKY
        }
        when (intent?.action) {
            "STOP" -> {
                // A STOP carrying a stale or missing id is ignored, so an old notification cannot
                // end a newer run.
                if (requestId != null && requestId == runId) stopRecording()
            }
            "CANCEL" -> {
                // The same runId match applies here. The remote dictation is cancelled by id
                // before the local clients, recorders and job are torn down.
                if (requestId != null && requestId == runId) {
                    if (Session.activeId == requestId) Session.cancel()
                    firstStop = null
                    runId?.let { api?.cancelDictation(it) }
                    api?.cancel(); live?.cancel(); liveRecorder?.stop(); recorder?.stop(); job?.cancel()
                    // Foreground is removed and the service stopped only when no session remains
                    // active; otherwise the service is left running.
                    if (Session.activeId == null) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelfResult(startId)
                    }
                }
            }
            else -> {
                // Without a requestId, the currently active session id is treated as the start
                // request.
                val start = requestId ?: Session.activeId
                // A new run starts only for the active session, only while it is STARTING, and
                // only if it is not already the current run. A second start intent for id "a"
                // while runId is "a" falls through to the else-if branch and does nothing while
                // the job is active.
                if (start != null && Session.activeId == start && Session.state.value.stage == Stage.STARTING && start != runId) {
                    // The previous run id is kept so its server-side dictation can be cancelled
                    // and, on failure, released.
                    val old = runId
                    runId = start
                    firstStop = null
                    try {
                        // Promotion happens before any recording work. If startForeground throws,
                        // the session gets an error and everything belonging to the old run is
                        // released.
                        promoteMicrophone()
                    } catch (exception: Exception) {
                        DictationDiagnostics.failure(Stage.STARTING, exception)
                        if (Session.activeId == start) {
                            Session.error(appText(R.string.dictation_external_start_unavailable))
                        }
                        releaseResources(old)
                        return START_NOT_STICKY
                    }
                    // The previous job is handed to StartCommandTask rather than awaited here, so
                    // onStartCommand returns immediately.
                    val previous = job
                    old?.let { api?.cancelDictation(it) }
                    api?.cancel(); live?.cancel(); liveRecorder?.stop(); recorder?.stop(); previous?.cancel()
                    // The superseded run winds down before this one takes the microphone.
                    job = scope.launch { StartCommandTask(previous, start, this@RecordingService).run() }
                } else if (job?.isActive != true) {
                    // Reached for a start that does not qualify while no run is active. It shows
                    // the "start again" notice and releases the service.
                    rejectStart(start, appText(R.string.ui_voice_input_ended_please_start_again_7b0b))
                }
            }
        }
        // Covers a STOP or CANCEL that matched nothing while no job was ever launched and no
        // session is active.
        if (job == null && Session.activeId == null) stopSelfResult(startId)
        return START_NOT_STICKY
    }

    /**
     * Finishes the session with the message only if it is the active one. It then briefly enters
     * the foreground with a notice, using the short-service type on API 34 and above and no type
     * below that. The finally block always releases every resource and stops the service, even if
     * showing the notice fails.
     */
    private fun rejectStart(id: String?, message: String) {
        if (Session.activeId == id) Session.finish(message)
        try {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel("voice", appText(R.string.ui_voice_input_51ae), NotificationManager.IMPORTANCE_LOW))
            startForeground(
                1,
                Notification.Builder(this, "voice").setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle(appText(R.string.ui_check_voice_input_setup_ba39)).setContentText(message).build(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0
            )
        } catch (exception: Exception) {
            DictationDiagnostics.failure(Stage.STARTING, exception)
        } finally {
            releaseResources()
        }
    }

    /**
     * The default id is the current runId; callers replacing a run pass the old id instead.
     * stopSelf without a startId stops the service regardless of later start commands.
     */
    private fun releaseResources(cancelId: String? = runId) {
        cancelId?.let { api?.cancelDictation(it) }
        api?.cancel(); live?.cancel(); liveRecorder?.stop(); recorder?.stop(); job?.cancel(); file?.delete()
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    /**
     * Recreating the channel on each start is harmless because creating an existing channel does
     * not change its settings. The notification starts in the preparing state.
     */
    private fun promoteMicrophone() {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("voice", appText(R.string.ui_voice_input_51ae), NotificationManager.IMPORTANCE_LOW))
        startForeground(1, notification(false, true), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    /**
     * The action is STOP while recording and CANCEL otherwise, tagged with the runId at build
     * time. With request code 1 and FLAG_UPDATE_CURRENT, every rebuilt notification rewrites the
     * extras of the same pending intent, so the button always targets the latest run.
     */
    internal fun notification(recording: Boolean, preparing: Boolean = false): Notification {
        val intent = Intent(this, RecordingService::class.java)
            .setAction(if (recording) "STOP" else "CANCEL")
            .putExtra("requestId", runId)
        val pending = PendingIntent.getService(
            this, 1, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, "voice")
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(
                if (preparing) appText(R.string.ui_preparing_recording_02cd)
                else if (recording) appText(R.string.ui_listening_to_your_voice_07d1) else appText(R.string.ui_editing_your_text_e404)
            )
            .setContentText(if (preparing) appText(R.string.keyboard_mic_preparing) else if (recording) appText(R.string.ui_tap_stop_to_finish_731c) else appText(R.string.ui_tap_again_to_cancel_4dfe))
            .addAction(
                Notification.Action.Builder(
                    null,
                    if (recording) appText(R.string.ui_stop_78c3) else appText(R.string.ui_cancel_9bc1),
                    pending
                ).build()
            )
            .setOngoing(true)
            .build()
    }

    // Records one dictation, sends it for processing and archives or discards the audio afterwards.
    internal suspend fun record(id: String): Unit = coroutineScope {
        // These checks repeat those made in onStartCommand because the coroutine starts later and
        // another session or a sign-in may have begun in between.
        if (ModelLabAudioSession.isActive()) { rejectStart(id, appText(R.string.model_lab_busy)); return@coroutineScope }
        if (GoogleLoginSession.isActive()) { rejectStart(id, appText(R.string.ui_finish_google_sign_in_before_starting_voice_input_6011)); return@coroutineScope }
        if (ConversationSession.isActive()) { rejectStart(id, appText(R.string.ui_end_conversation_mode_before_starting_voice_input_386e)); return@coroutineScope }
        if (!AppEntry.allowed(AppSettings(this@RecordingService))) { rejectStart(id, appText(R.string.ui_complete_sign_in_and_policy_review_in_the_app_1ba5)); return@coroutineScope }
        // Options fall back to the stored settings when the session carries none.
        val options = Session.options ?: RecordingOptions.from(AppSettings(this@RecordingService))
        // The realtime path owns its own setup and cleanup, so record returns right after it.
        if (options.dictationMode == "realtime") { recordLive(id, options); return@coroutineScope }
        val output = File(cacheDir, "belvotro-$id.wav")
        val owned = WavRecorder(output)
        val dictation = ApiClient(
            settings = AppSettings(this@RecordingService),
            options = Session.options ?: RecordingOptions.from(AppSettings(this@RecordingService)),
        )
        // Published to the shared fields so STOP, CANCEL, onDestroy and the identity listener can
        // reach this run's recorder and client.
        file = output
        recorder = owned
        api = dictation
        val identity = AppSettings(this@RecordingService)
        liveIdentity = listOf(identity.server, identity.token, identity.authMode, identity.accountId)
        // The preparation (entry, deployment channel and, for raw dictation, the mode check) runs
        // alongside the recording so its latency overlaps with the user speaking. A failure here
        // surfaces only at await().
        val prepared = async { runCatching { preparationWithTimeout(dictation) } }
        // Set once the session has shown a result or an error, so the recording is kept.
        var handled = false
        // Set once the audio is being sent for processing; failures from then on are archived.
        var processing = false
        try {
            // Deletes WAV files left by other runs, keeping only this run's output, before
            // recording begins.
            cacheDir.listFiles()?.filter { it != output && it.name.startsWith("belvotro-") && it.extension == "wav" }?.forEach { it.delete() }

            if (!AppEntry.allowed(AppSettings(this@RecordingService))) return@coroutineScope
            // Blocks until recording ends; the stop check is launched on the service scope rather
            // than in this coroutine.
            owned.record({ RecordingStartBlock(id, this@RecordingService, owned)() }, { scope.launch { RecordingStopCheck(this@RecordingService, id)() } })
            // If the session changed during recording, nothing is processed; the finally block
            // discards any archive and cleans up.
            if (Session.activeId != id) return@coroutineScope
            // Processing waits until the preparation has finished.
            prepared.await().getOrThrow()
            // Recordings below this size count as too short.
            val tooShort = output.length() < 8_044L
            // && binds tighter than ||, so this is tooShort, or a voice edit stopped within 250 ms
            // of starting. A voice edit with a 30 000-byte file stopped after 100 ms therefore
            // skips audio.
            val skipAudio = tooShort || options.voiceEditTarget != null && stoppedImmediately(id)
            // A too-short plain recording ends here with handled still false, so the finally block
            // discards any archived copy.
            if (tooShort && options.voiceEditTarget == null) { Session.finish(appText(R.string.ui_the_recording_was_too_short_so_nothing_was_inserted_4e6b)); return@coroutineScope }
            // Set before the stage change so any failure from this point is archived with an error
            // code.
            processing = true
            Session.update(Session.state.value.copy(stage = Stage.PROCESSING, message = appText(R.string.ui_editing_while_keeping_your_meaning_tap_again_to_canc_a915)))
            getSystemService(NotificationManager::class.java).notify(1, notification(false))
            api = dictation
            // The branches are checked in order: writing assist wins over command, command wins
            // over voice edit, and plain dictation comes last.
            when {
                options.writingAssist -> {
                    val result = dictation.writingAssist(
                        id, options.writingPurpose, options.writingTarget, options.writingVersion,
                        file = output, previous = options.writingPrevious, requirements = options.writingRequirements,
                    )
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = "\uae00\uc4f0\uae30 \uacb0\uacfc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694", writingResult = result))
                        handled = true
                    }
                }
                options.command -> {
                    val result = dictation.command(id, output)
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = "\uba85\ub839 \uacb0\uacfc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694", commandResult = result))
                        handled = true
                    }
                }
                options.voiceEditTarget != null -> {
                    // When the audio is skipped, the edit is requested with an empty instruction
                    // and no file.
                    val result = if (skipAudio) dictation.voiceEdit(options.voiceEditTarget, id, instruction = "") else dictation.voiceEdit(options.voiceEditTarget, id, output)
                    // Only archive when the file holds more than a WAV header.
                    if (output.length() > 44L) archiveRecording(id, options, output, edit = result)
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = appText(R.string.voice_edit_review), editResult = result))
                        handled = true
                    }
                }
                else -> {
                    val result = dictation.dictate(output, id)
                    DictationDiagnostics.resultReceived()
                    archiveRecording(id, options, output, result = result)
                    if (Session.activeId == id) {
                        val message = if (result.text.isBlank()) appText(R.string.ui_there_is_no_text_to_insert_d68c) else appText(R.string.ui_your_text_is_ready_91a6)
                        // With automatic insertion, a cleanup result or one that needs no review
                        // stays in PREVIEW; otherwise the session finishes with the result.
                        if (Session.automaticInsertion && (result.writingMode == "cleanup" || !result.review)) Session.update(VoiceState(Stage.PREVIEW, message, result)) else Session.finish(message, result)
                        handled = true
                    }
                }
            }
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation ends the coroutine normally instead of being reported
            // as a processing error.
            throw cause
        } catch (cause: Exception) {
            // Failures after processing began are archived with the ApiFailure code, or with
            // "processing_failed" for any other exception.
            if (processing) archiveRecording(id, options, output, errorCode = (cause as? ApiFailure)?.code ?: "processing_failed")
            DictationDiagnostics.failure(Session.state.value.stage, cause)
            if (Session.activeId == id) {
                // ApiFailure, or any failure outside STARTING and RECORDING, gets the friendly
                // message; anything else during capture is reported as the microphone being
                // unavailable.
                Session.error(if (cause is ApiFailure || Session.state.value.stage !in listOf(Stage.STARTING, Stage.RECORDING)) friendlyError(cause) else appText(R.string.ui_microphone_unavailable_check_permissions_calls_and_o_4b61))
                handled = true
            }
        } finally {
            // If the session never showed a result or an error, any recording archived earlier in
            // this run is removed.
            if (!handled) discardArchivedRecording(id, options)
            // Preparation may still be running if recording ended early, so it is cancelled before
            // the file is deleted.
            prepared.cancel()
            owned.stop()
            output.delete()
            // A superseded run must not clear fields now owned by its successor. If run "a" was
            // replaced by "b", a's finally sees runId == "b" and leaves everything in place.
            if (runId == id && (Session.activeId == id || Session.activeId == null)) {
                recorder = null
                api = null
                file = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelfResult(latestStartId)
            }
        }
    }

    // Records one realtime dictation: the microphone streams PCM over the live socket while the
    // server sends partial text, and the finalization frozen at stop returns the result. A voice
    // command or voice edit then sends the live transcript as its instruction.
    private suspend fun recordLive(id: String, options: RecordingOptions): Unit = coroutineScope {
        val settings = AppSettings(this@RecordingService)
        val output = File(cacheDir, "belvotro-$id.wav")
        // The live recorder captures into the same cache file name as the WAV path, so the cleanup
        // and the archiving work the same way.
        val owned = LivePcmRecorder(output)
        val capability = ApiClient(settings, options)
        // The latest live transcript, archived with a recording whose processing failed.
        var transcript = ""
        // Socket callbacks arrive on another thread; only the run that is still active updates the
        // session.
        fun current(block: () -> Unit) { scope.launch { if (Session.activeId == id && runId == id) block() } }
        val client = LiveDictationClient(
            settings, options, id,
            onPartial = { text -> current { transcript = text; Session.update(Session.state.value.copy(partial = text)) } },
            onReady = { finalizations -> current { Session.rawCapability("raw" in finalizations) } },
            onDraft = { draft -> current { Session.update(Session.state.value.copy(draft = draft)) } },
            onDraftStatus = { reason -> current { Session.update(Session.state.value.copy(draftStatus = reason)) } },
        )
        file = output
        liveRecorder = owned
        api = capability
        live = client
        liveIdentity = listOf(settings.server, settings.token, settings.authMode, settings.accountId)
        // A mutable holder passed into openLiveDictation so the connection step can record which
        // finalizations the server offers. It starts empty.
        val finalizations = Ref.ObjectRef<Set<String>>().apply { element = emptySet() }
        var handled = false
        var processing = false
        try {
            cacheDir.listFiles()?.filter { it != output && it.name.startsWith("belvotro-") && it.extension == "wav" }?.forEach { it.delete() }
            if (!AppEntry.allowed(settings)) return@coroutineScope
            // The microphone starts while the socket opens; audio captured meanwhile is buffered
            // and sent once the server is ready. The realtime mode must be available and entitled.
            BufferedLiveCapture().run(
                connect = { openLiveDictation(capability, finalizations, options.effectiveFinalization, options, client, id) },
                capture = { sink -> owned.record({ client.maxSeconds }, { startRecordingOnMain(id, owned) }, sink) },
                send = client::sendWhenAvailable,
                abort = client::cancel,
            )
            if (Session.activeId != id) return@coroutineScope
            // From here on, a failure is archived together with the latest partial transcript.
            processing = true
            Session.update(Session.state.value.copy(stage = Stage.PROCESSING, message = appText(R.string.ui_editing_while_keeping_your_meaning_tap_again_to_canc_a915)))
            getSystemService(NotificationManager::class.java).notify(1, notification(false))
            // A recording that reached its limit was never stopped, so the finalization is frozen
            // here; after a stop this returns the value frozen then.
            val result = client.finish(Session.freezeFinalization())
            DictationDiagnostics.resultReceived()
            when {
                options.command -> {
                    // The command is sent with the final live transcript as its instruction, not
                    // with the audio file.
                    val command = capability.command(id, instruction = result.transcript)
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = "\uba85\ub839 \uacb0\uacfc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694", commandResult = command))
                        handled = true
                    }
                }
                options.voiceEditTarget != null -> {
                    val edit = capability.voiceEdit(options.voiceEditTarget, id, instruction = result.transcript)
                    if (output.length() > 44L) archiveRecording(id, options, output, edit = edit)
                    if (Session.activeId == id) {
                        Session.update(Session.state.value.copy(stage = Stage.PREVIEW, message = appText(R.string.voice_edit_review), editResult = edit))
                        handled = true
                    }
                }
                else -> {
                    // Plain realtime dictation archives the audio with the final result before
                    // updating the session.
                    archiveRecording(id, options, output, result = result)
                    if (Session.activeId == id) {
                        val message = if (result.text.isBlank()) appText(R.string.ui_there_is_no_text_to_insert_d68c) else appText(R.string.ui_your_text_is_ready_91a6)
                        if (Session.automaticInsertion && (result.writingMode == "cleanup" || !result.review)) Session.update(VoiceState(Stage.PREVIEW, message, result)) else Session.finish(message, result)
                        handled = true
                    }
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The last partial transcript is stored alongside the error so the failed recording
            // keeps the text seen so far.
            if (processing) archiveRecording(id, options, output, errorCode = (cause as? ApiFailure)?.code ?: "processing_failed", transcript = transcript)
            DictationDiagnostics.failure(Session.state.value.stage, cause)
            if (Session.activeId == id) {
                Session.error(if (cause is ApiFailure || Session.state.value.stage !in listOf(Stage.STARTING, Stage.RECORDING)) friendlyError(cause) else appText(R.string.ui_microphone_unavailable_check_permissions_calls_and_o_4b61))
                handled = true
            }
        } finally {
            if (!handled) discardArchivedRecording(id, options)
            // The socket is closed even after a successful finish; this also covers paths that
            // returned early.
            client.cancel()
            owned.stop()
            output.delete()
            // As in record, only the run that is still current clears the shared fields and stops
            // the service.
            if (runId == id && (Session.activeId == id || Session.activeId == null)) {
                liveRecorder = null
                live = null
                api = null
                file = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelfResult(latestStartId)
            }
        }
    }

    /**
     * Acts only when a library owner is set and saving is enabled. NonCancellable lets the delete
     * run from a finally block during cancellation, and runCatching swallows any storage error.
     */
    private suspend fun discardArchivedRecording(id: String, options: RecordingOptions) {
        val owner = options.recordingLibraryOwner ?: return
        if (!options.saveTestRecording) return
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching { RecordingLibraryStore.delete(this@RecordingService, owner, setOf(id)) }
        }
    }

    /**
     * The toast appears only while this run is still the active session.
     */
    internal fun archiveFailure(id: String) {
        if (Session.activeId == id) Toast.makeText(this, appText(R.string.recordings_save_failed), Toast.LENGTH_LONG).show()
    }

    private suspend fun archiveRecording(
        id: String,
        options: RecordingOptions,
        source: File,
        result: VoiceResult? = null,
        edit: VoiceEditResult? = null,
        errorCode: String? = null,
        transcript: String = "",
    ) {
        // Archiving needs both saving enabled and a library owner in the options.
        if (!options.saveTestRecording) return
        val owner = options.recordingLibraryOwner ?: return

        // NonCancellable lets the archive finish even if the run is being cancelled. If the
        // archive step throws, failure is reported only when archiveRecordingCurrent says the
        // recording still belongs to the active session and owner.
        val failed = withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                ArchiveFailedRecording(options, result, edit, transcript, errorCode, this@RecordingService, owner, id, source)()
            }.getOrElse { archiveRecordingCurrent(id, this@RecordingService, owner) }
        }
        if (failed) archiveFailure(id)
    }

    // A stop within 250 ms of the recording start counts as an immediate stop.
    private fun stoppedImmediately(id: String): Boolean {
        // Example: a recording started at 1 000 and stopped at 1 200 gives 200, inside 0 until
        // 250, so true; a stop at 1 250 gives false. A startedAt of 0 or a stop from another run
        // also gives false.
        val stopped = firstStop ?: return false
        val startedAt = Session.state.value.recordingStartedAt
        return stopped.first == id && runId == id && Session.activeId == id && startedAt > 0L &&
            stopped.second - startedAt in 0L until 250L
    }

    /**
     * Acts only for the current run while it is RECORDING. Only the first STOP stamps firstStop,
     * so repeated taps do not move the time. Finalization is frozen before the recorders finish;
     * only one of the two recorders is non-null for a given run.
     */
    internal fun stopRecording() {
        val id = runId ?: return
        if (Session.activeId != id || Session.state.value.stage != Stage.RECORDING) return
        if (firstStop?.first != id) {
            firstStop = id to SystemClock.elapsedRealtime()
            DictationDiagnostics.beginStop()
        }
        Session.freezeFinalization()
        recorder?.finish()
        liveRecorder?.finish()
    }

    /**
     * Cancels the server-side dictation first, then local capture and clients, then the scope,
     * which cancels running jobs. A session still starting, recording or processing for this run
     * is marked as an error.
     */
    override fun onDestroy() {
        val id = runId
        if (id != null) api?.cancelDictation(id)
        recorder?.stop()
        liveRecorder?.stop()
        live?.cancel()
        api?.cancel()
        scope.cancel()
        file?.delete()
        getSharedPreferences("settings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(identityListener)
        if (id != null && Session.activeId == id &&
            listOf(Stage.RECORDING, Stage.STARTING, Stage.PROCESSING).contains(Session.state.value.stage)
        ) Session.error(appText(R.string.ui_voice_input_ended_please_start_again_7b0b))
        super.onDestroy()
    }

    /**
     * The service is used only through start intents; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Whether this recording still belongs to the active session and library owner. The save
         * is checked against live settings, so a changed owner, disabled saving or a newer session
         * makes the recording no longer current.
         */
        fun archiveRecordingCurrent(id: String, service: RecordingService, owner: String): Boolean {
            if (Session.activeId == id) {
                val settings = AppSettings(service)
                if (settings.saveTestRecordings && settings.recordingLibraryOwner == owner && AppEntry.allowed(settings)) return true
            }
            return false
        }
    }
}
