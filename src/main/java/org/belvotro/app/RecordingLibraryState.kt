/*
 * Immutable snapshot of stored recordings, selection, busy flag, optional notice and playing id;
 * defaults give an empty state.
 */
package org.belvotro.app

data class RecordingLibraryState(
  val recordings: List<StoredRecording> = emptyList(),
  val selected: Set<String> = emptySet(),
  val busy: Boolean = false,
  val notice: String? = null,
  val playingId: String? = null,
  val retention: Boolean = false,
)
