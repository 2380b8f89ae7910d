/*
 * Runs one start request for the recording service. It first waits for the previous job, then
 * records only if the session still holds this id in the starting stage. Other failures are
 * reported to the session. Finally, it tears down the service's resources if the service still
 * owns this run.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class StartCommandTask(
    private val previous: Job?,
    private val id: String,
    private val service: RecordingService,
) {
    suspend fun run() {
        try {
            // Waiting here ensures the earlier job's teardown runs before this request records.
            previous?.join()
            if (Session.activeId == id && Session.state.value.stage == Stage.STARTING) service.record(id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DictationDiagnostics.failure(Session.state.value.stage, error)
            if (Session.activeId == id) {
                Session.error(friendlyError(error))
            }
        } finally {
            // A newer run with a different id keeps its resources untouched.
            if (service.runId == id) {
                stopResources()
                finish()
            }
        }
    }

    private fun stopResources() {
        service.recorder?.stop()
        service.liveRecorder?.stop()
        service.live?.cancel()
        service.api?.cancel()
        service.file?.delete()
    }

    /**
     * stopSelfResult with the latest start id stops the service only if no newer start command has
     * arrived.
     */
    private fun finish() {
        service.recorder = null
        service.liveRecorder = null
        service.live = null
        service.api = null
        service.file = null
        service.liveIdentity = null
        service.runId = null
        service.job = null
        service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
        service.stopSelfResult(service.latestStartId)
    }
}
