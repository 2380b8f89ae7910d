package org.belvotro.app

import android.os.SystemClock

/**
 * The short tail a recorder keeps reading after the stop press, so the last word is not clipped.
 * finish agrees only once, so only one delayed stop is scheduled; canRead stays true until 600 ms
 * after that first finish.
 */
class RecordingTail(private val tailMs: Long = 600L) {
    @Volatile private var finishAt = 0L

    @Synchronized
    fun finish(): Boolean {
        if (finishAt != 0L) return false
        finishAt = SystemClock.elapsedRealtime().coerceAtLeast(1L)
        return true
    }

    fun canRead(): Boolean {
        val at = finishAt
        return at == 0L || SystemClock.elapsedRealtime() - at < tailMs
    }
}
