/*
 * Reads fixed 20 ms audio frames, encodes them as little-endian 16-bit PCM and streams them
 * through a bounded channel to an upload coroutine, returning the bytes uploaded, or 0 when the
 * capture is too short. In manual mode the upload opens at once and every frame is queued.
 * Otherwise frames wait in a pre-roll until one is loud enough, and a segmenter then decides
 * whether speech counts and when it ends. After shouldFinish turns true, a fixed tail of frames is
 * still recorded before the channel is closed and the upload awaited.
 */
package org.belvotro.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

class ConversationLiveFrames {
    suspend fun capture(
        manual: Boolean,
        read: suspend () -> ShortArray?,
        shouldFinish: () -> Boolean,
        open: suspend () -> Unit,
        send: suspend (ByteArray) -> Unit,
        captureFinished: () -> Unit = {}
    ): Int = coroutineScope {
        val sampleRate = 24000
        val segmenter = ConversationSegmenter(sampleRate = sampleRate)
        val preRoll = ArrayDeque<ByteArray>()
        val startPadding = 15
        val tailPadding = 15
        // Capacity is in frames: 1,000 is 20 s and 100 is 2 s of audio that can wait on a slow
        // upload.
        val outgoing = Channel<ByteArray>(if (manual) 1_000 else 100)
        var started = manual
        var speechStarted = manual
        var sender: Deferred<Int>? = null
        var noiseFloor = 80.0
        var tailRemaining: Int? = null
        var speechBytesAtFinish: Int? = null
        var totalBytes = 0

        // Opens the connection, then forwards queued frames; yields the number of bytes sent.
        fun startSending(): Deferred<Int> = async {
            open()
            var uploaded = 0
            for (frame in outgoing) {
                send(frame)
                uploaded += frame.size
            }
            uploaded
        }

        fun enqueue(frame: ByteArray) {
            // trySend never suspends, so a full buffer fails the capture instead of stalling the
            // read loop.
            if (!outgoing.trySend(frame).isSuccess) throw ApiFailure("realtime_backpressure")
        }

        try {
            if (manual && !shouldFinish()) sender = startSending()
            // At most 40 seconds of 16-bit audio.
            while (totalBytes < sampleRate * 2 * 40) {
                ensureActive()
                if (shouldFinish()) {
                    // A finish request that arrives before any audio is queued ends the capture at
                    // once, with no tail, and the result is 0.
                    if (totalBytes == 0) break
                    if (tailRemaining == null) {
                        tailRemaining = tailPadding
                        // The 600 ms check uses this count, so the tail padding cannot lift a
                        // short utterance past it.
                        speechBytesAtFinish = totalBytes
                    }
                }
                if (tailRemaining == 0) break
                val samples = read() ?: break
                // Each read must return exactly 480 samples (20 ms), giving 960-byte frames.
                require(samples.size == sampleRate / 50)
                tailRemaining = tailRemaining?.minus(1)
                val frame = ByteBuffer.allocate(samples.size * 2)
                    .order(ByteOrder.LITTLE_ENDIAN)
                samples.forEach { frame.putShort(it) }
                val bytes = frame.array()

                if (!speechStarted) {
                    // Wait for a frame clearly louder than the adaptive noise floor, keeping a short pre-roll.
                    val rms = sqrt(samples.sumOf { it * it.toDouble() } / samples.size)
                    // With the initial floor of 80 the threshold is max(300, 256) = 300. The clamp
                    // on the floor caps the threshold at 800 × 3.2 = 2,560.
                    val loud = rms >= max(300.0, noiseFloor * 3.2)
                    if (!loud) noiseFloor = (noiseFloor * 0.98 + rms * 0.02).coerceIn(40.0, 800.0)
                    preRoll.addLast(bytes)
                    while (preRoll.size > startPadding) preRoll.removeFirst()
                    segmenter.accept(samples)
                    if (loud) {
                        sender = startSending()
                        while (preRoll.isNotEmpty()) {
                            val queued = preRoll.removeFirst()
                            enqueue(queued)
                            totalBytes += queued.size
                        }
                        speechStarted = true
                    }
                } else {
                    enqueue(bytes)
                    totalBytes += bytes.size
                    if (!manual && (segmenter.accept(samples) != null || segmenter.speechReady)) started = true
                }
                if (!manual && speechStarted && !segmenter.speechStarted) break
            }
            ensureActive()
            captureFinished()
            outgoing.close()
            val audioBytes = sender?.await() ?: 0
            val spokenBytes = speechBytesAtFinish ?: audioBytes
            // Discard captures shorter than 600 ms.
            if (!started || spokenBytes < sampleRate * 2 * 600 / 1000) 0 else audioBytes
        } finally {
            // After normal completion these do nothing. On an error or cancellation they drop
            // queued frames and stop the upload.
            outgoing.cancel()
            sender?.cancel()
        }
    }
}
