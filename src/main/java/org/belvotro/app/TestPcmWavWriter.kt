/*
 * Writes 16-bit mono PCM audio into a WAV file. The constructor reserves a 44-byte header, append
 * adds samples after it up to a byte cap, and finish goes back to fill in the header, syncs and
 * closes the file. discard closes and deletes the file instead. Every public method is
 * synchronized. After finish or discard, append is refused, and a failed finish counts as a
 * discard.
 */
package org.belvotro.app

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

internal class TestPcmWavWriter(
    private val file: File,
    private val rate: Int = 24_000
) {
    // At most 300 seconds of 16-bit mono audio, capped at 16 MiB.
    private val maxBytes = (rate.toLong() * 2L * 300L).coerceAtMost(
        16_777_216L
    )
    private var output: RandomAccessFile? = null
    private var bytes = 0L
    private var finished = false
    private var discarded = false

    init {
        require(rate in 8_000..96_000)
        // A non-empty file is refused because "rw" does not truncate, so old bytes could remain
        // after the data.
        if (file.exists() && file.length() != 0L) {
            throw IllegalArgumentException("recording_file_not_empty")
        }
        val opened = RandomAccessFile(file, "rw")
        try {
            // Reserve room for the WAV header, written in finish().
            opened.write(ByteArray(44))
            output = opened
        } catch (e: Exception) {
            runCatching { opened.close() }
            file.delete()
            throw e
        }
    }

    @Synchronized
    fun append(pcm: ByteArray) {
        check(!finished && !discarded) { "recording_writer_closed" }
        require(pcm.size % 2 == 0) { "recording_pcm_unaligned" }
        // Checking against maxBytes - bytes cannot overflow, because bytes never exceeds maxBytes.
        if (pcm.size > maxBytes - bytes) throw IOException("recording_capture_limit")
        checkNotNull(output).write(pcm)
        bytes += pcm.size
    }

    @Synchronized
    fun finish(): File {
        check(!discarded) { "recording_writer_discarded" }
        if (finished) return file
        val opened = checkNotNull(output)
        try {
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is the file length minus 8. toInt is exact because bytes stays within
            // 16 MiB.
            header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt((36 + bytes).toInt())
            header.put("WAVE".toByteArray(Charsets.US_ASCII))
            header.put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
                .putShort(2).putShort(16)
            header.put("data".toByteArray(Charsets.US_ASCII)).putInt(bytes.toInt())
            opened.seek(0)
            opened.write(header.array())
            opened.fd.sync()
            opened.close()
            output = null
            finished = true
            return file
        } catch (e: Exception) {
            runCatching { opened.close() }.onFailure { e.addSuppressed(it) }
            output = null
            discarded = true
            file.delete()
            throw e
        }
    }

    @Synchronized
    fun discard() {
        val opened = output
        output = null
        discarded = true
        try {
            opened?.close()
        } finally {
            // The finally block deletes the file even when close throws, and a file that cannot be
            // deleted raises IOException.
            if (file.exists() && !file.delete()) throw IOException("recording_discard_failed")
        }
    }
}
