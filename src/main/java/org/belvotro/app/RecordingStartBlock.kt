/*
 * Switches to the main dispatcher, running at once if already on the main thread, and applies the
 * recording-started update there.
 */
package org.belvotro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingStartBlock(private val id: String, private val service: RecordingService, private val recording: WavRecorder) {
    suspend operator fun invoke() {
        withContext(Dispatchers.Main.immediate) {
            RecordingStartedUpdate(id, service, recording).invoke()
        }
    }
}
