/*
 * Runs the recording confirmation on the main dispatcher, inline when already on main.
 */
package org.belvotro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModelLabViewModel.startAudioOnMain(
  ticket: Int,
  origin: List<String>,
) {
  withContext(Dispatchers.Main.immediate) { confirmAudioRecording(ticket, origin) }
}
