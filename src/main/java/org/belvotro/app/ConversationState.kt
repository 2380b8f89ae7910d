/*
 * Immutable snapshot of a two-language conversation, holding its stage, turns, status text and
 * recognition settings, from which the getters derive the in-flight count and which actions are
 * allowed.
 */
package org.belvotro.app

data class ConversationState(
  val stage: ConversationStage = ConversationStage.IDLE,
  val languageA: String = "en",
  val languageB: String = "ko",
  val turns: List<ConversationTurn> = emptyList(),
  val pending: ConversationResult? = null,
  val status: String = appText(R.string.ui_choose_different_languages_to_start_a_conversation_f8ab),
  val error: String? = null,
  val active: Boolean = false,
  val manualRecording: Boolean = true,
  val recognitionMode: String = "whisper",
  val recognitionModes: List<ConversationRecognitionChoice> = legacyConversationModes(),
  val modesLoading: Boolean = false,
  val partial: String = "",
  val recordingLanguage: String? = null
) {
  /**
   * Turns still in flight, meaning those whose status is "queued" or "processing".
   */
  val pendingCount: Int
    get() = turns.count { it.status == "queued" || it.status == "processing" }

  /**
   * Requires an active conversation, fewer than three in-flight turns, and stage WAITING, PAUSED
   * or ERROR, so three queued turns block speaking.
   */
  val canStartSpeaking: Boolean
    get() = active &&
      pendingCount < 3 &&
      stage in setOf(ConversationStage.WAITING, ConversationStage.PAUSED, ConversationStage.ERROR)

  val busy: Boolean
    get() = stage == ConversationStage.PROCESSING

  val listening: Boolean
    get() = stage == ConversationStage.LISTENING

  /**
   * The latest "ready" turn, or null if there is none.
   */
  val result: ConversationTurn?
    get() = turns.lastOrNull { it.status == "ready" }
}
