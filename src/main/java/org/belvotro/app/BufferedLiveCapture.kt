/*
 * Streams captured bytes to a connection while capture is still running, buffering them until the
 * connection is ready. Connecting runs in one child coroutine, and sending runs in another that
 * waits for it and then drains a shared FIFO. The caller's coroutine fills that FIFO through
 * capture. After capture returns, the FIFO is finished, and sending gets a bounded time to
 * complete before the captured duration is returned.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

class BufferedLiveCapture(
    private val capacity: Int = 720_000,
    private val readyTimeoutMs: Long = 15_000L,
    private val drainTimeoutMs: Long = 5_000L,
) {
    suspend fun run(
        connect: suspend () -> Unit,
        capture: suspend ((ByteArray) -> Unit) -> Int,
        send: suspend (ByteArray) -> Unit,
        abort: () -> Unit,
        onCaptured: suspend () -> Unit = {},
    ): Int = coroutineScope {
        val queue = PcmFifo(capacity)
        // Both the sender and the final drain wait await this readiness result, so a connect
        // failure surfaces from either one.
        val ready = async {
            val timedOut = AtomicBoolean(false)
            // Aborts the connection attempt if it is not ready in time.
            val watchdog = launch {
                delay(readyTimeoutMs)
                timedOut.set(true)
                abort()
            }
            try {
                withTimeout(readyTimeoutMs) { connect() }
            } catch (error: TimeoutCancellationException) {
                throw ApiFailure("provider_timeout")
            } catch (error: CancellationException) {
                // Rethrows if this coroutine itself was cancelled; otherwise it maps the
                // cancellation, using the watchdog flag to tell a timeout-driven abort from any
                // other cancellation.
                currentCoroutineContext().ensureActive()
                throw ApiFailure(if (timedOut.get()) "provider_timeout" else "request_cancelled")
            } finally {
                watchdog.cancel()
            }
        }
        val sender = launch {
            try {
                ready.await()
                queue.drain(send)
            } catch (error: CancellationException) {
                currentCoroutineContext().ensureActive()
                throw ApiFailure("request_cancelled")
            }
        }
        try {
            // Capture pushes bytes into the queue while the sender may still be waiting on
            // readiness.
            val durationMs = capture(queue::offer)
            onCaptured()
            queue.finish()
            try {
                withTimeout(drainTimeoutMs) {
                    sender.join()
                    ready.await()
                }
            } catch (error: TimeoutCancellationException) {
                throw ApiFailure("realtime_backpressure")
            }
            return@coroutineScope durationMs
        } finally {
            queue.discard()
            // Aborts when either child is unfinished or the scope is no longer active, for example
            // after a drain timeout or an exception from capture.
            if (!sender.isCompleted || !ready.isCompleted || !currentCoroutineContext().isActive) abort()
        }
    }
}
