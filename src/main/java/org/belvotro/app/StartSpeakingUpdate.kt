package org.belvotro.app

/**
 * The ticket is compared with the model's generation, so results from an older session are
 * dropped.
 */
internal class StartSpeakingUpdate(
  private val ticket: Int,
  private val model: ConversationViewModel,
  private val id: String,
  private val text: String,
) {
  fun run() {
    // Only apply the text if this session is still the current, active one.
    if (ticket == model.generation && model.mutable.value.active) {
      model.turn(id) { it.copy(transcript = text) }
      // The last spoken text changes only when this id is the turn being captured.
      if (model.captureId == id) model.update { it.copy(partial = text) }
    }
  }
}
