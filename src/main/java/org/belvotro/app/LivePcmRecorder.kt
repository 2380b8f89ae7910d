/*
 * Records 24 kHz mono 16-bit microphone audio for realtime dictation. record runs on the IO
 * dispatcher and hands each chunk of at most 100 ms to onChunk while also keeping a WAV copy in
 * file (for the recording library); it ends on stop, after the finish tail, or at the limit the
 * live session allows, and returns the recorded duration in milliseconds. stop and finish behave
 * as in WavRecorder.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LivePcmRecorder(private val file: File) {
    @Volatile private var audio: AudioRecord? = null
    @Volatile private var finishGuard: Job? = null
    private val recording = AtomicBoolean(false)
    private val stopRequested = AtomicBoolean(false)
    private val tail = RecordingTail()
    @Volatile var startedAt: Long = 0L
        private set

    suspend fun record(
        maxSeconds: () -> Int,
        onStarted: suspend () -> Unit,
        onChunk: (ByteArray) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        if (stopRequested.get()) return@withContext 0
        val rate = 24_000
        val bytesPerSecond = rate * 2
        val minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0)
        val capture = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minimum * 2, 4096))
        audio = capture
        var data = 0
        try {
            check(capture.state == AudioRecord.STATE_INITIALIZED)
            recording.set(!stopRequested.get())
            RandomAccessFile(file, "rw").use { output ->
                // Reserve space for the WAV header, filled in once the data size is known.
                output.setLength(0); output.write(ByteArray(44))
                if (!stopRequested.get()) {
                    capture.startRecording()
                    check(capture.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                    startedAt = SystemClock.elapsedRealtime()
                    onStarted()
                    // 100 ms chunks: 4800 bytes, within the 2 to 24000 bytes a live chunk may hold.
                    val buffer = ByteArray(bytesPerSecond / 10)
                    while (recording.get() && tail.canRead()) {
                        coroutineContext.ensureActive()
                        val maxData = bytesPerSecond * maxSeconds()
                        if (data >= maxData || SystemClock.elapsedRealtime() - startedAt >= maxSeconds() * 1_000L) break
                        // Whole samples only, so every chunk has an even size.
                        val read = capture.read(buffer, 0, min(buffer.size, maxData - data) and 1.inv())
                        if (read < 0) { if (recording.get()) throw IllegalStateException("audio_read_failed"); break }
                        if (read < 2) continue
                        val chunk = buffer.copyOf(read and 1.inv())
                        onChunk(chunk)
                        output.write(chunk); data += chunk.size
                        // Keep the audio from running ahead of real time.
                        val wait = data * 1_000L / bytesPerSecond - (SystemClock.elapsedRealtime() - startedAt)
                        if (wait > 0) delay(wait)
                    }
                    output.seek(0); output.write(header(data, rate))
                }
            }
        } finally {
            finishGuard?.cancel(); finishGuard = null
            recording.set(false)
            runCatching { capture.stop() }
            capture.release()
            audio = null
        }
        (data * 1_000L / bytesPerSecond).toInt()
    }

    fun finish() { if (tail.finish()) finishGuard = DictationCancellation.scope.launch { delay(600); stop() } }
    fun stop() { stopRequested.set(true); recording.set(false); finishGuard?.cancel(); runCatching { audio?.stop() } }

    private fun header(data: Int, rate: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1)
            putShort(1); putInt(rate); putInt(rate * 2)
            putShort(2); putShort(16); put("data".toByteArray()); putInt(data)
        }.array()
}
