/*
 * Marks a recording as started, but only while its id matches both the session and the service
 * run. It records a timing mark, moves the session to the recording stage and refreshes
 * notification 1.
 */
package org.belvotro.app

import android.app.NotificationManager
import java.util.concurrent.CancellationException

class RecordingStartedUpdate(
    private val id: String,
    private val service: RecordingService,
    private val recording: WavRecorder,
) {
    operator fun invoke() {
        // A superseded start is signalled as cancellation rather than as an error.
        if (Session.activeId != id || service.runId != id) throw CancellationException("Recording cancelled")
        DictationDiagnostics.mark("button_to_mic", recording.startedAt)
        Session.update(
            Session.state.value.copy(
                Stage.RECORDING,
                appText(R.string.ui_listening_up_to_60_seconds_f57d),
                recordingStartedAt = recording.startedAt,
            ),
        )
        service.getSystemService(NotificationManager::class.java).notify(1, service.notification(true))
    }
}
