/*
 * Sends a comparison request and stores its result or a friendly error only while the ticket
 * matches generation and the connection is unchanged; cleanup runs in finally.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

internal suspend fun ModelLabViewModel.requestCompare(
  client: ApiClient,
  text: String,
  selectedModels: List<String>,
  id: String,
  ticket: Int,
  origin: List<String>,
) {
  try {
    val result = client.compare(text, selectedModels, id)
    if (ticket == generation && origin == connection()) {
      update {
        it.copy(
          comparison = result,
          comparisonMessage = if (result.runId == null) appText(R.string.ui_history_is_off_this_rating_will_not_be_saved_72e2) else appText(R.string.ui_choose_a_result_to_record_your_preference_f3d1),
        )
      }
    }
  } catch (error: CancellationException) {
    // Cancellation is rethrown so it is never shown as an error message.
    throw error
  } catch (error: Exception) {
    if (ticket == generation && origin == connection()) update { it.copy(comparisonMessage = friendlyError(error)) }
  } finally {
    finishCompare(ticket)
  }
}

private fun ModelLabViewModel.finishCompare(ticket: Int) {
  // An older request finishing late must not clear fields that belong to a newer one.
  if (ticket != generation) return
  compareClient = null
  compareRequestId = null
  compareIdentity = null
  update { it.copy(comparing = false) }
}
