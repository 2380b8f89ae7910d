/*
 * Splits a stream of 20 ms PCM frames into utterances by energy. Before speech starts, quiet
 * frames adapt a noise floor and fill a short pre-roll buffer. The first loud frame starts
 * recording, beginning with that pre-roll. Recording ends after enough trailing quiet frames or at
 * a frame cap, and then all state resets for the next utterance.
 */
package org.belvotro.app

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.sqrt

class ConversationSegmenter(
    private val silenceFrames: Int = 48,
    private val minimumSpeechFrames: Int = 15,
    private val maximumFrames: Int = 1000,
    private val preRollFrames: Int = 15,
    private val sampleRate: Int = SAMPLE_RATE,
) {
    private val preRoll = ArrayDeque<ShortArray>()
    private var started = false
    private var quietFrames = 0
    private var speechFrames = 0
    private var totalFrames = 0
    private var noise = 80.0
    private var samples = ByteArrayOutputStream()
    val speechStarted get() = started
    val speechReady get() = speechFrames >= minimumSpeechFrames

    // Returns the finished utterance as little-endian 16-bit PCM, or null while still collecting.
    fun accept(frame: ShortArray): ByteArray? {
        require(frame.size == sampleRate / 50)
        val power = frame.sumOf { it.toDouble() * it }
        val level = sqrt(power / frame.size)
        // The threshold is the larger of 300 and 3.2 times the noise floor. For example, a noise
        // floor of 150 gives 480.
        val speech = level >= max(300.0, noise * 3.2)
        if (!started) {
            // Only non-speech frames before a start update the floor, which is clamped to 40–800,
            // so loud frames never raise their own threshold.
            if (!speech) noise = (noise * 0.98 + level * 0.02).coerceIn(40.0, 800.0)
            preRoll += frame.copyOf()
            while (preRoll.size > preRollFrames) preRoll.removeFirst()
            if (!speech) return null
            started = true
            preRoll.forEach(::append)
            // Counting the pre-roll frames toward the total makes the maximumFrames cap include
            // them.
            totalFrames = preRoll.size
            preRoll.clear()
            speechFrames = 1
            return null
        }
        append(frame)
        val total = ++totalFrames
        if (speech) {
            speechFrames++
            quietFrames = 0
        } else {
            quietFrames += 1
        }
        if (quietFrames < silenceFrames && total < maximumFrames) return null
        // Utterances with too few loud frames are dropped, but the state still resets.
        val result = if (speechFrames >= minimumSpeechFrames) samples.toByteArray() else null
        reset()
        return result
    }
    private fun append(frame: ShortArray) = frame.forEach {
        samples.write(it.toInt() and 0xFF)
        samples.write(it.toInt() shr 8 and 0xFF)
    }
    private fun reset() {
        samples = ByteArrayOutputStream()
        started = false
        quietFrames = 0
        speechFrames = 0
        totalFrames = 0
        preRoll.clear()
    }
    companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_SAMPLES = SAMPLE_RATE / 50
    }
}
