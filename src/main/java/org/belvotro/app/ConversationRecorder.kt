/*
 * Records 16 kHz mono 16-bit microphone audio on the IO dispatcher until one segment is ready,
 * then writes it as a WAV temp file in the cache directory. In automatic mode a
 * ConversationSegmenter decides when capture ends; in manual mode a ConversationManualBuffer
 * collects audio until it is full or finish() is called. stop() may run on another thread: it sets
 * a flag and stops the current AudioRecord, and capture then throws CancellationException and
 * deletes any file it wrote. The lock keeps stop() and capture's startup and cleanup from racing
 * over the audio field.
 */
package org.belvotro.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class ConversationRecorder(private val cache: File) {
    private var audio: AudioRecord? = null
    /**
     * Nothing resets this flag, so once stop() runs every later capture throws at once.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Only manual captures read this flag; a manual capture started after finish() returns null.
     */
    private val finished = AtomicBoolean(false)
    private val lock = Any()

    suspend fun capture(manual: Boolean = false): File? = withContext(Dispatchers.IO) {
        var micFile: File? = null
        var record: AudioRecord? = null
        try {
            currentCoroutineContext().ensureActive()
            if (stopped.get()) throw CancellationException()
            if (manual && finished.get()) return@withContext null
            val minimum = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimum > 0) { "audio_init_failed" }
            // The buffer is twice the platform minimum but at least 4096 bytes; a minimum of 1280
            // gives 4096.
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minimum * 2, 4096),
            )
            val activeRecord = record
            check(activeRecord.state == AudioRecord.STATE_INITIALIZED) { "audio_init_failed" }
            // Checking stopped inside the lock means a racing stop() is either seen here or finds
            // audio set and stops this record.
            synchronized(lock) {
                if (stopped.get()) throw CancellationException()
                audio = activeRecord
                activeRecord.startRecording()
            }
            check(activeRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "audio_start_failed" }

            val segmenter = ConversationSegmenter()
            val manualSegment = ConversationManualBuffer()
            // 320 samples at 16 kHz is a 20 ms frame.
            val buffer = ShortArray(320)
            var segment: ByteArray? = null
            var offset = 0
            while (!stopped.get() && !(manual && finished.get())) {
                currentCoroutineContext().ensureActive()
                // A read can return fewer samples than asked; offset accumulates them so the
                // segmenter and buffer only ever see full 320-sample frames.
                val count = activeRecord.read(buffer, offset, buffer.size - offset, AudioRecord.READ_BLOCKING)
                // A negative count after stop() comes from the stopped record, so it is reported
                // as cancellation rather than a read failure.
                if (count < 0) {
                    if (stopped.get()) throw CancellationException()
                    error("audio_read_failed")
                }
                if (count == 0) {
                    delay(10)
                    continue
                }
                offset += count
                if (offset == buffer.size) {
                    if (manual) {
                        manualSegment.accept(buffer)
                        if (manualSegment.full) break
                    } else {
                        segment = segmenter.accept(buffer)
                        if (segment != null) break
                    }
                    offset = 0
                }
            }
            currentCoroutineContext().ensureActive()
            if (stopped.get()) throw CancellationException()
            val finalSegment = if (manual) manualSegment.complete() else segment
            // A null segment, possible when complete() has nothing to return, ends capture without
            // creating a file.
            finalSegment ?: return@withContext null

            val file = File.createTempFile("belvotro-conversation-", ".wav", cache)
            micFile = file
            FileOutputStream(file).use { output ->
                output.write(wavHeader(finalSegment.size))
                output.write(finalSegment)
            }
            currentCoroutineContext().ensureActive()
            if (stopped.get()) throw CancellationException()
            // Clearing micFile hands ownership to the caller, so neither the catch nor the finally
            // block deletes the returned file.
            micFile = null
            file
        } catch (error: Throwable) {
            micFile?.delete()
            throw error
        } finally {
            // A stop requested while writing discards the recorded file.
            if (stopped.get()) micFile?.delete()
            // audio is cleared only if it still refers to this call's record, so another capture's
            // record is left in place.
            synchronized(lock) {
                if (audio === record) audio = null
                if (record != null) {
                    runCatching { record.stop() }
                    record.release()
                }
            }
        }
    }

    fun finish() {
        finished.set(true)
    }

    fun stop() {
        stopped.set(true)
        // Stopping the record under the lock ends a blocking read in capture; any exception from
        // stop() is ignored.
        synchronized(lock) { runCatching { audio?.stop() } }
    }

    // 44-byte PCM WAV header: mono, 16 kHz, 16-bit.
    private fun wavHeader(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        // 16000 samples per second times 2 bytes per mono sample.
        val byteRate = 32000
        put("RIFF".toByteArray())
        // The RIFF size excludes the first 8 bytes: 64000 data bytes give 64036.
        putInt(dataSize + 36)
        put("WAVEfmt ".toByteArray())
        putInt(16)
        putShort(1)
        putShort(1)
        putInt(16000)
        putInt(byteRate)
        // Block align is 2 bytes, one 16-bit sample per frame.
        putShort(2)
        putShort(16)
        put("data".toByteArray())
        putInt(dataSize)
    }.array()
}
