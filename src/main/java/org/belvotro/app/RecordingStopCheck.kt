/*
 * Stops recording only while the service's current run is still this id.
 */
package org.belvotro.app

class RecordingStopCheck(
    private val service: RecordingService,
    private val id: String,
) {
    operator fun invoke() {
        if (service.runId == id) service.stopRecording()
    }
}
