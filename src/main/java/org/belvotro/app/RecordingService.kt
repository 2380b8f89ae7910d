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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Foreground service that owns one dictation run at a time, keyed by runId; a STOP or CANCEL
 * intent acts only when its requestId matches the current runId.
 */
class RecordingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recorder: WavRecorder? = null
    private var liveRecorder: LivePcmRecorder? = null
    private var api: ApiClient? = null
    private var live: LiveDictationClient? = null
    private var liveIdentity: List<String?>? = null
    private var job: Job? = null
    private var file: java.io.File? = null
    private var runId: String? = null
    private var firstStop: Pair<String, Long>? = null
    private var latestStartId = 0
    private val identityListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in listOf("server", "token_encrypted", "auth_mode", "account_id")) {
            val current = AppSettings(this)
            val captured = liveIdentity
            // The listener compares against the identity captured for the live run; a null capture
            // means nothing to compare, so no run is torn down.
            if (captured != null && captured != listOf(current.server, current.token, current.authMode, current.accountId)) {
                // A change of server, token, auth mode or account ends the live stream and
                // recording, and drops the session only if it still belongs to this run.
                live?.cancel(); liveRecorder?.stop(); job?.cancel()
                if (Session.activeId == runId) Session.cancel()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSharedPreferences("settings", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(identityListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppEntry.initialize(this)
        latestStartId = startId
        val requestId = intent?.getStringExtra("requestId")
        val rejection = when {
            KeyboardPractice.visible && Session.options?.practice != true ->
                appText(R.string.setup_practice_hint)
            !hasMicrophonePermission() -> appText(R.string.ui_allow_microphone_access_in_the_app_cf12)
            !AppEntry.allowed(AppSettings(this)) ->
                appText(R.string.ui_complete_sign_in_and_policy_review_in_the_app_1ba5)
            GoogleLoginSession.isActive() -> appText(R.string.ui_finish_google_sign_in_before_starting_voice_input_6011)
            ModelLabAudioSession.isActive() -> appText(R.string.model_lab_busy)
            ConversationSession.isActive() -> appText(R.string.ui_end_conversation_mode_before_starting_voice_input_386e)
            else -> null
        }
        // STOP and CANCEL skip the start checks so a run can still be ended while, for example,
        // another session has become active.
        if (intent?.action !in listOf("STOP", "CANCEL") && rejection != null) {
            rejectStart(requestId, rejection)
            return START_NOT_STICKY
        }
        when (intent?.action) {
            "STOP" -> {
                if (requestId != null && requestId == runId) stopRecording()
            }
            "CANCEL" -> {
                if (requestId != null && requestId == runId) {
                    if (Session.activeId == requestId) Session.cancel()
                    firstStop = null
                    runId?.let { api?.cancelDictation(it) }
                    api?.cancel(); live?.cancel(); liveRecorder?.stop(); recorder?.stop(); job?.cancel()
                    // The service stops only when no session is active, so a newer session that
                    // already started keeps its foreground state.
                    if (Session.activeId == null) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelfResult(startId)
                    }
                }
            }
            else -> {
                val start = requestId ?: Session.activeId
                // A start is accepted only for the active session, while it is still STARTING and
                // not already running here; a repeated intent for the same run changes nothing.
                if (start != null && Session.activeId == start && Session.state.value.stage == Stage.STARTING && start != runId) {
                    val old = runId
                    // runId is set before promoteMicrophone so the notification's CANCEL intent
                    // carries the new id.
                    runId = start
                    firstStop = null
                    try {
                        promoteMicrophone()
                    } catch (exception: Exception) {
                        DictationDiagnostics.failure(Stage.STARTING, exception)
                        if (Session.activeId == start) {
                            Session.error(appText(R.string.dictation_external_start_unavailable))
                        }
                        // The superseded id is passed so its server dictation is cancelled, not
                        // the new run that never started.
                        releaseResources(old)
                        return START_NOT_STICKY
                    }
                    val previous = job
                    // The old run's server dictation is cancelled by its own id before the shared
                    // clients are cancelled.
                    old?.let { api?.cancelDictation(it) }
                    api?.cancel(); live?.cancel(); liveRecorder?.stop(); recorder?.stop(); previous?.cancel()
                    job = scope.launch {
                        // Let the superseded run wind down before this one takes the microphone.
                        previous?.join()
                        record(start)
                    }
                } else if (job == null) {
                    // No running job and no valid start means the request came too late, so the
                    // session is finished with an error and the service is released.
                    rejectStart(start, appText(R.string.ui_voice_input_ended_please_start_again_7b0b))
                }
            }
        }
        // Passing startId means a newer start command that arrived meanwhile keeps the service
        // alive.
        if (job == null && Session.activeId == null) stopSelfResult(startId)
        return START_NOT_STICKY
    }

    private fun rejectStart(id: String?, message: String) {
        if (Session.activeId == id) Session.finish(message)
        // startForeground is still called while rejecting, since a service started in the
        // foreground must enter the foreground state even when it stops right away.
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
     * The default cancels the current run's server dictation; it also deletes any pending audio
     * file and stops the service.
     */
    private fun releaseResources(cancelId: String? = runId) {
        cancelId?.let { api?.cancelDictation(it) }
        api?.cancel(); live?.cancel(); liveRecorder?.stop(); recorder?.stop(); job?.cancel(); file?.delete()
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    private fun promoteMicrophone() {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("voice", appText(R.string.ui_voice_input_51ae), NotificationManager.IMPORTANCE_LOW))
        // The microphone type is required for capturing audio while in the foreground on newer
        // Android versions.
        startForeground(1, notification(false, true), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    private fun notification(recording: Boolean, preparing: Boolean = false): Notification {
        val intent = Intent(this, RecordingService::class.java)
            .setAction(if (recording) "STOP" else "CANCEL")
            .putExtra("requestId", runId)
        // The fixed request code 1 with FLAG_UPDATE_CURRENT means each new notification replaces
        // the previous intent's action and requestId.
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

}
