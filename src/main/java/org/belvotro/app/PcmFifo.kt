/*
 * Buffers PCM frames from a producer for one suspending consumer, bounded by a byte capacity.
 * Offer and finish signal a conflated channel, so many signals collapse into one wake-up and drain
 * rereads state under the lock each time. Discard clears everything and makes drain throw
 * CancellationException.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

class PcmFifo(private val capacity: Int = 720_000) {
    private val frames = ArrayDeque<ByteArray>()
    private val changed = Channel<Unit>(Channel.CONFLATED)
    private var bytes = 0
    private var finished = false
    private var discarded = false

    @Synchronized
    fun offer(frame: ByteArray) {
        check(!finished && !discarded)
        // The test is written as capacity minus bytes to avoid overflow: with 719,000 bytes
        // buffered, a 2,000-byte frame throws.
        if (frame.size > capacity - bytes) throw ApiFailure("realtime_backpressure")
        frames.addLast(frame)
        bytes += frame.size
        changed.trySend(Unit)
    }

    @Synchronized
    fun finish() {
        finished = true
        changed.trySend(Unit)
    }

    @Synchronized
    fun discard() {
        discarded = true
        frames.clear()
        bytes = 0
        changed.close()
    }

    @Synchronized
    internal fun bufferedBytes(): Int = bytes

    suspend fun drain(send: suspend (ByteArray) -> Unit) {
        while (true) {
            val next = synchronized(this) {
                if (discarded) throw CancellationException("Capture discarded")
                if (frames.isEmpty() && finished) return
                frames.firstOrNull()
            }
            if (next == null) {
                changed.receiveCatching()
                continue
            }
            // The frame is removed only after send returns, so bytes still counts it while in
            // flight, and a throwing send leaves it at the front.
            send(next)
            synchronized(this) {
                if (discarded) throw CancellationException("Capture discarded")
                frames.removeFirst()
                bytes -= next.size
            }
        }
    }
}
