/*
 * Collects 320-sample frames as little-endian 16-bit bytes, capped at exactly 640000 bytes (1000
 * frames), and releases them only when long enough.
 */
package org.belvotro.app

import java.io.ByteArrayOutputStream

class ConversationManualBuffer {
    private val samples = ByteArrayOutputStream()
    val full: Boolean get() = samples.size() >= 640000

    fun accept(frame: ShortArray) {
        require(frame.size == 320)
        if (full) return
        // little-endian 16-bit PCM
        frame.forEach { sample ->
            samples.write(sample.toInt() and 0xff)
            samples.write((sample.toInt() shr 8) and 0xff)
        }
    }

    /**
     * Returns null below 9600 bytes, that is, fewer than 15 frames.
     */
    fun complete(): ByteArray? =
        samples.toByteArray().takeIf { bytes -> bytes.size >= 9600 }
}
