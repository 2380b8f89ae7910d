// Stands in for the system's service manager under Robolectric: the intents the app passed to
// startService / startForegroundService for RecordingService are delivered to one running instance,
// in order, as the system would (Robolectric itself only records them).
package org.belvotro.app.stubs

import android.content.Intent
import org.belvotro.app.RecordingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private var recording: ServiceController<RecordingService>? = null
    private var startId = 0

    /** Delivers the RecordingService intents started since the last call; others are dropped. Returns them. */
    fun deliver(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val delivered = mutableListOf<Intent>()
        while (true) {
            val intent = app.nextStartedService ?: return delivered
            if (intent.component?.className != RecordingService::class.java.name) continue
            val controller = recording ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { recording = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            delivered += intent
        }
    }

    /** Ends the running RecordingService, if any (call from @After). */
    fun reset() {
        recording?.let { runCatching { it.destroy() } }
        recording = null
        startId = 0
    }
}
