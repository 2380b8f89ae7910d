/*
 * On the main thread, stops with CancellationException unless id matches both the active session
 * and runId; otherwise logs the mic start, moves the session to RECORDING and reposts notification
 * 1.
 */
package org.belvotro.app

import android.app.NotificationManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RecordingService.startRecordingOnMain(id: String, recording: LivePcmRecorder) { withContext(Dispatchers.Main.immediate) { if (Session.activeId != id || runId != id) throw CancellationException("Recording cancelled"); DictationDiagnostics.mark("button_to_mic", recording.startedAt); Session.update(Session.state.value.copy(stage = Stage.RECORDING, recordingStartedAt = recording.startedAt, message = appText(R.string.dictation_live_listening))); getSystemService(NotificationManager::class.java).notify(1, notification(true)) } }
