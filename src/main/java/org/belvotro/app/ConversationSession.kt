/*
 * Holds a process-wide single-owner flag. Acquire succeeds when the flag is free or already held
 * by the same token, and release succeeds only for the owner. Both run under one lock, and state
 * publishes whether anyone holds the flag.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object ConversationSession {
    private val lock = Any()
    private val activeState = MutableStateFlow(false)
    val state = activeState.asStateFlow()
    private var owner: Any? = null
    fun isActive(): Boolean = activeState.value

    internal fun acquire(token: Any): Boolean = synchronized(lock) {
        val current = owner
        if (current != null && current !== token) return false
        owner = token
        activeState.value = true
        true
    }

    internal fun release(token: Any): Boolean = synchronized(lock) {
        if (owner !== token) return false
        owner = null
        activeState.value = false
        true
    }
}
