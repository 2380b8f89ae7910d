/*
 * Records 16 kHz mono 16-bit microphone audio into a WAV file, capped at one minute. record runs
 * on the IO dispatcher, writes a 44-byte placeholder, streams PCM until stopped or capped, then
 * rewrites the header with the real data size. stop may come from another thread: it clears the
 * loop flag and stops the AudioRecord so a blocked read returns. finish consults the tail object
 * and, if it agrees, schedules stop 600 ms later.
 */
package org.belvotro.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WavRecorder(private val file: File) {
    @Volatile private var audio: AudioRecord? = null
    @Volatile private var finishGuard: Job? = null
    private val recording = AtomicBoolean(false)
    private val stopRequested = AtomicBoolean(false)
    private val tail = RecordingTail()
    @Volatile var startedAt: Long = 0L
        private set

    suspend fun record(onStarted: suspend () -> Unit = {}, onLimit: () -> Unit) = withContext(Dispatchers.IO) {
        if (stopRequested.get()) return@withContext
        val rate = 16_000
        val minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0)
        // The buffer is twice the platform minimum, but never below 4096 bytes.
        val capture = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minimum * 2, 4096))
        audio = capture
        try {
            check(capture.state == AudioRecord.STATE_INITIALIZED)
            // A stop that arrives before this point leaves recording false, so the capture loop
            // never runs.
            recording.set(!stopRequested.get())
            var data = 0
            var timeCapped = false
            RandomAccessFile(file, "rw").use { output ->
                // Reserve space for the WAV header, filled in once the data size is known.
                output.setLength(0); output.write(ByteArray(44))
                if (!stopRequested.get()) {
                    capture.startRecording()
                    check(capture.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                    startedAt = SystemClock.elapsedRealtime()
                    onStarted()
                    val buffer = ByteArray(max(minimum, 4096))
                    val bytesPerSecond = rate * 2
                    // 16000 samples × 2 bytes × 60 s = 1,920,000 bytes, the one-minute cap.
                    val maxData = rate * 2 * 60
                    while (recording.get() && tail.canRead() && data < maxData && SystemClock.elapsedRealtime() - startedAt < 60_000) {
                        coroutineContext.ensureActive()
                        // The requested length is clamped so data never passes maxData.
                        val read = capture.read(buffer, 0, min(buffer.size, maxData - data))
                        // After stop(), audio.stop() can make a blocked read return a negative
                        // code; that is only an error while still recording.
                        if (read < 0) { if (recording.get()) throw IllegalStateException("audio_read_failed"); break }
                        if (read == 0) continue
                        output.write(buffer, 0, read); data += read
                        // Keep the written audio from running ahead of real time.
                        val due = data * 1_000L / bytesPerSecond
                        val wait = due - (SystemClock.elapsedRealtime() - startedAt)
                        if (wait > 0) delay(wait)
                    }
                    timeCapped = SystemClock.elapsedRealtime() - startedAt >= 60_000
                    output.seek(0); output.write(header(data, rate))
                }
            }
            // onLimit fires only when the byte or time cap ended the loop, not when stop did.
            if (recording.get() && (data >= rate * 2 * 60 || timeCapped)) onLimit()
        } finally {
            // Cancels a pending delayed stop from finish so it cannot touch the released recorder.
            finishGuard?.cancel(); finishGuard = null
            recording.set(false)
            runCatching { capture.stop() }
            capture.release()
            audio = null
        }
    }

    fun finish() { if (tail.finish()) finishGuard = DictationCancellation.scope.launch { delay(600); stop() } }
    fun stop() { stopRequested.set(true); recording.set(false); finishGuard?.cancel(); runCatching { audio?.stop() } }

    private fun header(data: Int, rate: Int): ByteArray {
        val channels = 1
        val bits = 16
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is 36 + data, which is the file length minus the first 8 bytes.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1)
            // Byte rate is 16000 × 1 × 16 / 8 = 32000.
            putShort(channels.toShort()); putInt(rate); putInt(rate * channels * bits / 8)
            putShort((channels * bits / 8).toShort()); putShort(bits.toShort()); put("data".toByteArray()); putInt(data)
        }.array()
    }
}
