/*
 * Guards a single login session: acquire claims it for one owner, release frees it only for that
 * same owner, and state publishes whether it is held.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GoogleLoginSession {
    private var owner: Any? = null
    private val mutable = MutableStateFlow(false)
    val state: StateFlow<Boolean> = mutable.asStateFlow()
    fun isActive(): Boolean = mutable.value

    // Only one candidate may hold the login session at a time.
    fun acquire(candidate: Any): Boolean = synchronized(this) {
        if (owner != null) return false
        owner = candidate
        mutable.value = true
        true
    }
    @Synchronized fun release(candidate: Any) {
        // Uses an identity check, so an equal but different object cannot release the session held
        // by another owner.
        if (owner !== candidate) return
        owner = null
        mutable.value = false
    }
}
