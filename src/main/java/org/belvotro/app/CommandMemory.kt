/*
 * Keeps at most one CommandResult in a StateFlow, stamped with the settings identity at the moment
 * it was stored. current hands the result back only while that identity still matches, and open
 * can store a result before launching CommandActivity.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CommandMemory {
    data class Pending(val owner: List<String>, val result: CommandResult)
    private val mutable = MutableStateFlow<Pending?>(null)
    val pending = mutable.asStateFlow()
    // A kept result is only handed back to the same server, token, auth mode and account.
    fun identity(context: Context) = AppSettings(context).run { listOf(server, token, authMode, accountId) }
    fun put(context: Context, result: CommandResult) { mutable.value = Pending(identity(context), result) }
    /**
     * A mismatch returns null but keeps the stored value, so switching back to the original
     * settings makes it visible again.
     */
    fun current(context: Context) = mutable.value?.takeIf { it.owner == identity(context) }?.result
    fun clear() { mutable.value = null }
    fun open(context: Context, result: CommandResult? = null) {
        result?.let { put(context, it) }
        // A new-task flag is needed when the context is not an Activity.
        context.startActivity(Intent(context, CommandActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
