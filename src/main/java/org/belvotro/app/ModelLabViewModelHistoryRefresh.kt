/*
 * Loads the summary and one history page, then appends or replaces depending on more. It rechecks
 * currency after each network call so stale results are dropped. Only the request whose client is
 * still monitorClient clears the loading flag.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

private suspend fun ModelLabViewModel.refreshHistoryRequest(
  client: ApiClient,
  language: String,
  offset: Int,
  ticket: Int,
  origin: List<String>,
  more: Boolean,
) {
  try {
    val summary = client.summary()
    if (!isHistoryCurrent(ticket, origin, client)) return
    val items = client.history(language, offset)
    if (!isHistoryCurrent(ticket, origin, client)) return
    // moreHistory assumes pages of 20 items, so a full page means more may follow.
    update {
      it.copy(
        summary = summary,
        history = if (more) it.history + items else items,
        moreHistory = items.size == 20,
      )
    }
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    if (isHistoryCurrent(ticket, origin, client)) update {
      it.copy(
        historyMessage = appText(R.string.ui_could_not_load_history_voice_input_is_still_availabl_f6f8),
      )
    }
  } finally {
    finishHistoryRefresh(client)
  }
}

private fun ModelLabViewModel.finishHistoryRefresh(client: ApiClient) {
  if (monitorClient === client) {
    monitorClient = null
    update { it.copy(loadingHistory = false) }
  }
}
