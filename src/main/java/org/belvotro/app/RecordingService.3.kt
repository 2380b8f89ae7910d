package org.belvotro.app

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.os.SystemClock
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class RecordingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recorder: WavRecorder? = null
    private var liveRecorder: LivePcmRecorder? = null
    private var file: File? = null
    private var runId: String? = null
    private var api: ApiClient? = null
    private var live: LiveDictationClient? = null
    private var firstStop: Pair<String, Long>? = null
    private lateinit var identityListener: SharedPreferences.OnSharedPreferenceChangeListener

    private suspend fun discardArchivedRecording(id: String, options: RecordingOptions) {
        val owner = options.recordingLibraryOwner ?: return
        if (!options.saveTestRecording) return
        // NonCancellable keeps the delete running even when the scope is cancelled in onDestroy;
        // failures are swallowed.
        withContext(NonCancellable + Dispatchers.IO) {
            runCatching { RecordingLibraryStore.delete(this@RecordingService, owner, setOf(id)) }
        }
    }

    private fun archiveFailure(id: String) {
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
        if (!options.saveTestRecording) return
        val owner = options.recordingLibraryOwner ?: return

        // Whether this recording still belongs to the active session and library owner.
        fun current(): Boolean {
            // The save is checked against live settings, so a changed owner, disabled saving or a
            // newer session makes the recording no longer current.
            if (Session.activeId == id) {
                val settings = AppSettings(this)
                if (settings.saveTestRecordings && settings.recordingLibraryOwner == owner && AppEntry.allowed(settings)) return true
            }
            return false
        }

        // Failure of the save is only reported, never rethrown, and the toast appears only while
        // this run is still the active session.
        val failed = withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                RecordingLibraryStore.save(this@RecordingService, owner, id, source, options, result, edit, transcript, errorCode, ::current)
            }.isFailure
        }
        if (failed) archiveFailure(id)
    }

    // A stop within 250 ms of the recording start counts as an immediate stop.
    private fun stoppedImmediately(id: String): Boolean {
        val stopped = firstStop ?: return false
        val startedAt = Session.state.value.recordingStartedAt
        return stopped.first == id && runId == id && Session.activeId == id && startedAt > 0L &&
            stopped.second - startedAt in 0L until 250L
    }

    private fun stopRecording() {
        val id = runId ?: return
        if (Session.activeId != id || Session.state.value.stage != Stage.RECORDING) return
        // Only the first stop per run is timestamped, so repeated stop requests keep the original
        // stop time for stoppedImmediately.
        if (firstStop?.first != id) {
            firstStop = id to SystemClock.elapsedRealtime()
            DictationDiagnostics.beginStop()
        }
        // Finalization is frozen before the recorders finish, so their completion callbacks see
        // the frozen state.
        Session.freezeFinalization()
        recorder?.finish()
        liveRecorder?.finish()
    }

    override fun onDestroy() {
        // runId is read before teardown so the server-side dictation can be cancelled and the
        // session marked as errored.
        val id = runId
        if (id != null) api?.cancelDictation(id)
        recorder?.stop()
        liveRecorder?.stop()
        live?.cancel()
        api?.cancel()
        scope.cancel()
        // The temporary recording file is deleted after the recorders stop.
        file?.delete()
        getSharedPreferences("settings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(identityListener)
        // Only an unfinished stage of this run is turned into an error; finished or replaced
        // sessions are left alone.
        if (id != null && Session.activeId == id &&
            listOf(Stage.RECORDING, Stage.STARTING, Stage.PROCESSING).contains(Session.state.value.stage)
        ) Session.error(appText(R.string.ui_voice_input_ended_please_start_again_7b0b))
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
