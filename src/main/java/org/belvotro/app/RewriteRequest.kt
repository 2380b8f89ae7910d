/*
 * Runs one rewrite call through ApiClient and writes its result or error into Compose state, but
 * only while the caller's generation still equals rewriteGeneration. Raising rewriteGeneration
 * supersedes a request, so a stale request writes nothing and leaves busy and rewriteJob to the
 * newer one.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun rewriteRequest(
    settings: AppSettings,
    input: String,
    generation: Int,
    origin: List<String>,
    rewriteGeneration: MutableIntState,
    rewritten: MutableState<VoiceResult?>,
    rewriteError: MutableState<String?>,
    busy: MutableState<Boolean>,
    rewriteJob: MutableState<Job?>
) {
    try {
        ApiClient(settings).rewrite(input).also { value ->
            // Apply only if this request is still current, the connection settings are unchanged
            // and no voice session is running.
            if (generation == rewriteGeneration.intValue && AppEntry.allowed(settings) &&
                listOf(settings.server, settings.token, settings.authMode, settings.accountId) == origin &&
                Session.activeId == null &&
                Session.state.value.stage !in listOf(
                    Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING
                )
            ) rewritten.value = value
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failed
        // rewrite.
        throw e
    } catch (error: Exception) {
        // Errors skip the session checks, so a failure still shows during voice capture if the
        // generation and settings match.
        if (generation == rewriteGeneration.intValue && AppEntry.allowed(settings) &&
            listOf(settings.server, settings.token, settings.authMode, settings.accountId) == origin
        ) rewriteError.value = friendlyError(error)
    } finally {
        // A generation-3 request ending after rewriteGeneration became 4 leaves busy and
        // rewriteJob to request 4.
        if (generation == rewriteGeneration.intValue) {
            busy.value = false
            rewriteJob.value = null
        }
    }
}
