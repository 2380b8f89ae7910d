/*
 * One translated utterance, holding its transcript, source and final text, language pair, review
 * flags, recognition details and a status that defaults to "ready".
 */
package org.belvotro.app

data class ConversationTurn(
  val requestId: String,
  val transcript: String,
  val sourceText: String,
  val finalText: String,
  val sourceLanguage: String,
  val targetLanguage: String,
  val requiresReview: Boolean = false,
  val reviewReasons: List<String> = emptyList(),
  val recognitionMode: String = "whisper",
  val recognitionModel: String = "",
  val modelId: String = "",
  val status: String = "ready",
  val error: String? = null
)
