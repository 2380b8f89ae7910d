/*
 * Fetches the conversation modes and stores them, then clears the loading flag. Each step runs
 * only while the ticket still equals the model's modes generation.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

internal suspend fun refreshModes(api: ApiClient, ticket: Int, model: ConversationViewModel) {
    try {
        val list = parseConversationModes(api.get("/v1/conversation-modes"))
        // If the generation changed after this call began, the fetched list is dropped.
        if (ticket == model.modesGeneration) {
            model.update { it.copy(recognitionModes = list) }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown, while other failures are swallowed and the existing mode list
        // stays.
        throw error
    } catch (_: Exception) {
    } finally {
        if (ticket == model.modesGeneration) {
            model.update { it.copy(modesLoading = false) }
        }
    }
}
