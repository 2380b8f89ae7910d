/*
 * Sends a recorded file for conversation processing with the state's language pair and the source
 * language.
 */
package org.belvotro.app

import java.io.File

internal suspend fun requestConversation(
    api: ApiClient, file: File, id: String, current: ConversationState, sourceLanguage: String,
): ConversationResult = api.conversation(file, id, current.languageA, current.languageB, sourceLanguage)
