/*
 * Processes one queued conversation turn through recognition, optional direction resolution and
 * translation, then always cleans up. Without an audio file, recognition runs first and its
 * transcript appears early; with one, recognition runs inside translationLock. Each stage checks
 * the ticket against generation and the active flag, so work from an older or stopped session
 * changes nothing.
 */
package org.belvotro.app

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Deletes the audio and removes id from pendingLive, pendingApis and pendingJobs, cancelling the
 * removed live entry.
 */
private fun ConversationViewModel.cleanupEnqueue(audio: File?, api: ApiClient, id: String) {
    audio?.delete()
    pendingLive.remove(id)?.cancel()
    cancelApi(api)
    pendingApis.remove(id)
    pendingJobs.remove(id)
}

internal suspend fun ConversationViewModel.enqueueRecognition(audio: File?, recognize: suspend () -> ConversationResult, ticket: Int, api: ApiClient, id: String) {
    try {
        var result: ConversationResult? = null
        if (audio == null) result = recognize()
        // A newer session or a stopped conversation makes this request stale.
        if (ticket != generation || !mutable.value.active) return
        result?.let { res -> turn(id) { it.copy(transcript = res.transcript) } }
        translationLock.withLock {
            if (ticket != generation || !mutable.value.active) return@withLock
            turn(id) { it.copy(status = "processing") }
            if (result == null) result = recognize()
            val current = result!!
            val turn = mutable.value.turns.firstOrNull { it.requestId == id } ?: return@withLock
            // Resolves direction from the turn's source language and the conversation's two
            // languages.
            if (current.status == "needs_direction") result = api.conversationDirection(id, turn.sourceLanguage, mutable.value.languageA, mutable.value.languageB)
            val r = result!!
            if (ticket != generation || !mutable.value.active) return@withLock
            // An empty result removes the turn, and any non-ready result or language mismatch
            // becomes a failure.
            if (r.status == "empty") removeTurn(id)
            else if (r.status != "ready" || r.sourceLanguage != turn.sourceLanguage || r.targetLanguage != turn.targetLanguage) throw ApiFailure("invalid_translation")
            else turn(id) { it.copy(transcript = r.transcript, sourceText = r.sourceText, finalText = r.finalText, requiresReview = r.requiresReview, reviewReasons = r.reviewReasons, recognitionMode = r.recognitionMode, recognitionModel = r.recognitionModel, modelId = r.modelId, status = "ready", error = null) }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation never marks the turn as an error.
        throw e
    } catch (e: Exception) {
        api.cancelConversation(id)
        if (ticket == generation && mutable.value.active) turn(id) { it.copy(status = "error", error = friendlyError(e)) }
    } finally {
        cleanupEnqueue(audio, api, id)
    }
}
