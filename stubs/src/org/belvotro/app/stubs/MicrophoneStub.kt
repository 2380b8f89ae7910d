// Stands in for the microphone under Robolectric: every AudioRecord that the app opens reads the sound of a
// 16-bit PCM WAV file (stubs/speech.wav unless given) at the record's sample rate, then silence, paced in
// wall-clock time, so a recording lasts as long as the app keeps it open. Install with MicrophoneStub.install().
package org.belvotro.app.stubs

import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowAudioRecord

object MicrophoneStub {
    val speech: File = listOf(File("stubs/speech.wav"), File("../stubs/speech.wav")).first { it.exists() }

    /** Records opened since install. */
    @Volatile var opened = 0; private set

    /** Robolectric asks the provider on every read: one Source per record keeps its place in the file. */
    fun install(wav: File = speech) {
        val sound = StubAudio.parseWav(wav.readBytes()) ?: error("not a 16-bit PCM WAV: $wav")
        val sources = WeakHashMap<AudioRecord, Source>()
        opened = 0
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { opened++; Source(sound, record) } } }
    }

    private class Source(sound: StubAudio.Wav, val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        /** The file's first channel, taken at the record's rate (nearest sample), as a microphone hears the same sound at any rate. */
        val pcm = ByteArray((sound.pcm.size / 2 / sound.channels * record.sampleRate.toLong() / sound.rate).toInt() * 2).also { out ->
            for (i in 0 until out.size / 2) {
                val at = (i.toLong() * sound.rate / record.sampleRate).toInt() * 2 * sound.channels
                out[2 * i] = sound.pcm[at]; out[2 * i + 1] = sound.pcm[at + 1]
            }
        }
        private var position = 0
        private var started = 0L

        /** Waits until [bytes] more would have been spoken since the first read, then gives them. */
        private fun take(bytes: Int, fill: (Int, Byte) -> Unit): Int {
            val bytesPerSecond = record.sampleRate.coerceAtLeast(1) * 2L
            if (started == 0L) started = System.nanoTime()
            val due = started + (position + bytes) * 1_000_000_000L / bytesPerSecond
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            for (i in 0 until bytes) fill(i, pcm.getOrElse(position + i) { 0 })
            position += bytes
            return bytes
        }

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int =
            take(sizeInBytes and 1.inv()) { i, b -> audioData[offsetInBytes + i] = b }

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val bytes = ByteArray(sizeInShorts * 2)
            take(bytes.size) { i, b -> bytes[i] = b }
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData, offsetInShorts, sizeInShorts)
            return sizeInShorts
        }

        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int =
            take(sizeInBytes and 1.inv()) { _, b -> buffer.put(b) }
    }
}
