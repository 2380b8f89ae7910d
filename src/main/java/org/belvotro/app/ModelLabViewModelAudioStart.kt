package org.belvotro.app

import android.os.SystemClock
import java.util.concurrent.CancellationException

private suspend fun ModelLabViewModel.confirmAudioRecording(
  ticket: Int,
  origin: List<String>,
) {
  // Aborts the start if audio restarted or the connection changed in the meantime.
  if (ticket != audioGeneration || origin != connection()) throw CancellationException("Connection changed")
  update {
    copy(
      audioStage = AudioLabStage.RECORDING,
      audioRecordingStartedAt = SystemClock.elapsedRealtime(),
    )
  }
}
