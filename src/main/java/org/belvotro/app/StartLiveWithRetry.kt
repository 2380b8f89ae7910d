/*
 * Opens a live conversation client once any earlier finalization has finished. While the server
 * answers "busy", it keeps retrying until eight seconds have passed since the start. Each retry
 * cancels the current client and builds a replacement with newLive. The replacement is installed
 * on the main thread by swapLiveClient, which aborts with cancellation if the model's generations
 * have moved on.
 */
package org.belvotro.app

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun startLiveWithRetry(
    previousFinalization: Deferred<Unit>?,
    live: Ref.ObjectRef<LiveConversationClient>,
    scope: CoroutineScope,
    model: ConversationViewModel,
    options: RecordingOptions,
    id: String,
    current: ConversationState,
    sourceLanguage: String,
    ticket: Int,
    captureTicket: Int,
    freshLive: Ref.ObjectRef<LiveConversationClient?>,
    newLive: (ConversationViewModel, RecordingOptions, String, ConversationState, String, Int) -> LiveConversationClient,
) {
    // This keeps a new session from opening until the previous one has completed finalization.
    previousFinalization?.join()
    // The deadline is fixed before the first attempt, so the 8 s budget covers every try.
    val deadlineRealtime = SystemClock.elapsedRealtime() + 8_000
    try {
        live.element.open()
        return
    } catch (error: ApiFailure) {
        var lastError = error
        // While the server reports "busy", replace the client and retry until the deadline passes.
        while (lastError.code == "busy" && SystemClock.elapsedRealtime() < deadlineRealtime) {
            // The failed client is cancelled before its replacement is created.
            live.element.cancel()
            delay(200)
            // This stops here if the scope was cancelled during the 200 ms pause.
            scope.ensureActive()
            val replacement = newLive(model, options, id, current, sourceLanguage, ticket)
            withContext(Dispatchers.Main.immediate) {
                swapLiveClient(ticket, model, captureTicket, live, replacement, freshLive)
            }
            try {
                live.element.open()
                return
            } catch (next: ApiFailure) {
                lastError = next
            }
        }
        // This rethrows any non-busy error, or a busy error seen after the deadline. A busy error
        // at 7.9 s still gets one more attempt, which starts after 8.1 s.
        throw lastError
    }
}
