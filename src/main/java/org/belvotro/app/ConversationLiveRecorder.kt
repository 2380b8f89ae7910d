/*
 * Records 24 kHz mono 16-bit microphone audio on the IO dispatcher and feeds it, one 20 ms frame
 * at a time, to ConversationLiveFrames along with the open and send callbacks. capture owns one
 * AudioRecord per call, while stop and finish may be called from other threads. The lock guards
 * the current record; the two flags are never cleared, so once stop has run every later capture is
 * cancelled immediately.
 */
package org.belvotro.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ConversationLiveRecorder {
    private var audio: AudioRecord? = null
    private val stopped = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val lock = Any()

    /**
     * Returns the frame loop's result; setup and read errors surface as IllegalStateException, and
     * stopping surfaces as CancellationException.
     */
    suspend fun capture(
        manual: Boolean,
        open: suspend () -> Unit,
        send: suspend (ByteArray) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        coroutineScope {
            ensureActive()
            if (stopped.get()) throw CancellationException()
            // 24 kHz mono 16-bit PCM from the microphone
            val capacity = AudioRecord.getMinBufferSize(
                24000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (capacity <= 0) throw IllegalStateException("audio_init_failed")
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                24000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(capacity * 2, 4800),
            )
            // Reads one 20 ms frame, waiting briefly whenever the device has nothing yet
            val read = suspend {
                // A frame is 480 samples, or 20 ms at 24 kHz; short reads are appended until it is
                // full, so a partial frame is never returned.
                val frame = ShortArray(24000 / 50)
                var offset = 0
                while (offset < frame.size) {
                    currentCoroutineContext().ensureActive()
                    if (stopped.get()) throw CancellationException()
                    val count = record.read(frame, offset, frame.size - offset, AudioRecord.READ_BLOCKING)
                    when {
                        count < 0 ->
                            throw if (stopped.get()) CancellationException() else IllegalStateException("audio_read_failed")

                        count == 0 ->
                            delay(10)

                        else ->
                            offset += count
                    }
                }
                frame
            }
            val stopCapture: () -> Unit = { synchronized(lock) { runCatching { record.stop() } } }
            try {
                if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("audio_init_failed")
                // Checking stopped and publishing audio under stop()'s lock means a racing stop is
                // either seen here or finds this record and stops it.
                synchronized(lock) {
                    if (stopped.get()) throw CancellationException()
                    audio = record
                    record.startRecording()
                }
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("audio_start_failed")
                ConversationLiveFrames().capture(manual, read, { manual && finished.get() }, open, send, stopCapture)
            } finally {
                // This only clears audio while it still holds this record; stopping and releasing
                // under the lock keeps stop() away from a released record.
                synchronized(lock) {
                    if (audio === record) audio = null
                    runCatching { record.stop() }
                    record.release()
                }
            }
        }
    }

    /**
     * This matters only when capture was started with manual set.
     */
    fun finish() {
        finished.set(true)
    }

    fun stop() {
        stopped.set(true)
        synchronized(lock) { runCatching { audio?.stop() } }
    }
}
