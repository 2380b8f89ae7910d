/*
 * Logs dictation latency phases and failure summaries to logcat. begin resets all timestamps and
 * stamps the button press, and beginStop keeps only the first stop. resultReceived stamps the
 * result and logs stop-to-result. mark measures a phase from the timestamp it names and skips it
 * while that timestamp is zero.
 */
package org.belvotro.app

import android.os.SystemClock
import android.util.Log

import org.json.JSONObject

object DictationDiagnostics {
    private var buttonAt = 0L
    private var stopAt = 0L
    private var resultAt = 0L
    private val safeCodes = setOf("insufficient_credits", "busy", "rate_limited", "provider_rate_limited", "usage_limit_reached", "auth_rate_limited", "dictation_update_required", "provider_timeout", "provider_unavailable", "realtime_unavailable", "realtime_backpressure", "plan_required", "unauthorized", "request_cancelled", "processing_timeout", "deployment_mismatch", "invalid_rewrite", "provider_error")

    @Synchronized fun begin() { buttonAt = SystemClock.elapsedRealtime(); stopAt = 0L; resultAt = 0L }
    /**
     * begin clears stopAt, so only the first beginStop after each begin counts.
     */
    @Synchronized fun beginStop() { if (stopAt == 0L) stopAt = SystemClock.elapsedRealtime() }
    @Synchronized fun resultReceived() { resultAt = SystemClock.elapsedRealtime(); if (stopAt > 0L) Log.i("BelvotroLatency", "phase=stop_to_result duration_ms=${resultAt - stopAt}") }

    fun serverTimings(body: JSONObject) {
        val timings = body.optJSONObject("timings") ?: return
        for ((field, phase) in listOf("stt_seconds" to "server_stt", "llm_seconds" to "server_llm")) {
            val seconds = timings.optDouble(field, Double.NaN)
            // Missing, non-finite or out-of-range values are skipped; 1.25 seconds logs 1250 ms.
            if (seconds.isFinite() && seconds in 0.0..300.0) Log.i("BelvotroLatency", "phase=$phase duration_ms=${(seconds * 1_000).toLong()}")
        }
    }

    @Synchronized fun mark(phase: String, at: Long = SystemClock.elapsedRealtime()) {
        // Unknown phase names return without logging.
        val origin = when (phase) { "button_to_mic" -> buttonAt; "stop_to_stt" -> stopAt; "result_to_input" -> resultAt; else -> return }
        if (origin > 0L) Log.i("BelvotroLatency", "phase=$phase duration_ms=${at - origin}")
    }

    /**
     * Non-ApiFailure errors and unlisted codes both log as "unknown".
     */
    internal fun safeCode(error: Exception): String = (error as? ApiFailure)?.code?.takeIf(safeCodes::contains) ?: "unknown"

    fun failure(stage: Stage, error: Exception) {
        val frames = error.stackTrace.take(8).joinToString("\n") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        Log.e("BelvotroDictation", "version=${BuildConfig.VERSION_NAME} phase=${stage.name} code=${safeCode(error)} exception=${error::class.java.name}\n$frames")
    }
}
