/*
 * A saved recording with its JSON metadata, audio size, sent id, pending-upload flag and feedback.
 */
package org.belvotro.app

import org.json.JSONObject

data class StoredRecording(
  val id: String,
  val createdAt: Long,
  val metadata: JSONObject,
  val audioBytes: Long,
  val sentId: String?,
  val pendingUpload: Boolean = false,
  val feedback: String = ""
) {
  /**
   * Round-trips metadata through a string so adding tester_feedback leaves the stored object
   * untouched; empty feedback adds nothing.
   */
  fun uploadMetadata(): JSONObject =
    JSONObject(metadata.toString()).apply {
      if (feedback.isNotEmpty()) put("tester_feedback", feedback)
    }
}
