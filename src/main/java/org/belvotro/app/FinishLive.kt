/*
 * Finishes the live conversation and signals that finalization is done, even when finishing
 * throws.
 */
package org.belvotro.app

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred

internal suspend fun finishLive(
    live: Ref.ObjectRef<LiveConversationClient>,
    finalized: CompletableDeferred<Unit>,
): ConversationResult {
    try {
        return live.element.finish()
    } finally {
        // Completing in finally means code awaiting this signal cannot hang after a failure.
        finalized.complete(Unit)
    }
}
