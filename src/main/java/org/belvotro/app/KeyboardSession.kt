/*
 * Holds whether the keyboard is shown as a state flow that only show updates.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object KeyboardSession {
    private val mutable = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = mutable.asStateFlow()
    fun show(value: Boolean) { mutable.value = value }
}
