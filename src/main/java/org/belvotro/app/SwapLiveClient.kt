/*
 * Puts a replacement live client into the shared reference, the fresh-client reference and the
 * model. It does this only when both tickets still equal the model's current generations.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal fun swapLiveClient(
    ticket: Int,
    model: ConversationViewModel,
    captureTicket: Int,
    live: Ref.ObjectRef<LiveConversationClient>,
    replacement: LiveConversationClient,
    freshLive: Ref.ObjectRef<LiveConversationClient?>,
) {
    // On a mismatch it throws CancellationException, so the calling coroutine ends as cancelled
    // and the stale client is never installed.
    if (ticket != model.generation || captureTicket != model.captureGeneration) {
        throw CancellationException()
    }
    live.element = replacement
    freshLive.element = replacement
    model.captureLive = replacement
}
