/*
 * Moves the audio lab into the recording stage and stamps a monotonic start time.
 */
package org.belvotro.app

import android.os.SystemClock
import java.util.concurrent.CancellationException

internal suspend fun ModelLabViewModel.confirmAudioRecording(
  ticket: Int,
  origin: List<String>,
) {
  // A stale ticket or changed connection aborts the caller as a cancellation instead of updating
  // state.
  if (ticket != audioGeneration || origin != connection()) throw CancellationException("Connection changed")
  update {
    it.copy(
      audioStage = AudioLabStage.RECORDING,
      recordingStartedAt = SystemClock.elapsedRealtime(),
    )
  }
}
