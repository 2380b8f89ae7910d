/*
 * Grants the model lab audio session to one id at a time, refusing while any other audio or login
 * session is active.
 */
package org.belvotro.app

/** Tracks the single holder of the model lab audio session. */
object ModelLabAudioSession {
    @Volatile
    private var owner: String? = null

    fun isActive(): Boolean = owner != null

    fun acquire(id: String): Boolean = synchronized(this) {
        if (owner != null || Session.activeId != null || ConversationSession.isActive() ||
            GoogleLoginSession.isActive()
        ) {
            false
        } else {
            owner = id
            true
        }
    }

    @Synchronized
    fun release(id: String) {
        // A stale id leaves the current holder untouched.
        if (owner == id) owner = null
    }
}
