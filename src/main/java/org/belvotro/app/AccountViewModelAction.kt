/*
 * Runs an account operation so that cancellation passes through, while other failures are logged
 * and shown only if the action is still current. The busy flag is cleared only by the action
 * holding the latest ticket.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Runs one account operation and keeps the shared running/error lifecycle consistent. */
internal suspend fun AccountViewModel.runAction(
    block: suspend () -> Unit,
    ticket: Int,
    origin: AccountViewModel.Connection,
) {
    try {
        block()
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is never reported as a user-facing error.
        throw cause
    } catch (cause: Exception) {
        // Only report the failure if no newer action or connection has replaced this one.
        if (ticket == generation && origin == connection()) {
            AppEntry.failure(settings, cause)
            // A consent_required failure also fetches the policies without authorization; if that
            // fetch fails, the policies are cleared rather than left stale.
            if (cause is ApiFailure && cause.code == "consent_required") {
                try {
                    val policies =
                        request(ApiClient(settings), "/v1/policies", authorized = false)
                            as JSONObject
                    update { it.copy(policies = policies) }
                } catch (inner: CancellationException) {
                    throw inner
                } catch (_: Exception) {
                    update { it.copy(policies = null) }
                }
            }
            update { it.copy(error = friendlyError(cause)) }
        }
    } finally {
        // An older action that finishes late must not clear the busy flag of a newer one.
        if (ticket == generation) {
            actionConnection = null
            update { it.copy(busy = false) }
        }
    }
}
