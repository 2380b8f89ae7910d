/*
 * Runs dictation preparation under a 15-second limit and turns a timeout or cancellation into an
 * ApiFailure code.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal suspend fun CoroutineScope.preparationWithTimeout(client: ApiClient) {
    val deadlineExceeded = AtomicBoolean(false)
    // The watchdog sets the flag and cancels the client at the same deadline, so a cancellation it
    // causes is reported as provider_timeout.
    val watchdog = launch {
        delay(15_000L)
        deadlineExceeded.set(true)
        client.cancel()
    }
    try {
        withTimeout(15_000L) { client.prepareDictation() }
    } catch (_: TimeoutCancellationException) {
        throw ApiFailure("provider_timeout")
    } catch (_: CancellationException) {
        // If the calling scope itself was cancelled, this rethrows, so only other cancellations
        // become ApiFailure.
        ensureActive()
        throw ApiFailure(
            if (deadlineExceeded.get()) "provider_timeout" else "request_cancelled",
        )
    } finally {
        watchdog.cancel()
    }
}
