/*
 * Shared process-wide state for a practice field. open resets focus and the inserted flow. matches
 * recognizes the field by package and private IME option only while it is visible and focused.
 * accepted records completion in onboarding and publishes true. cancel ends a Session marked as
 * practice and asks RecordingService to cancel it.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.view.inputmethod.EditorInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A first-use rehearsal field for the keyboard. */
object KeyboardPractice {
    const val FIELD = "belvotro-keyboard-practice-v1"

    private val mutable = MutableStateFlow(false)
    val inserted: StateFlow<Boolean> = mutable.asStateFlow()
    var focused = false
    var visible = false

    fun open() {
        focused = false
        mutable.value = false
    }

    fun matches(context: Context, info: EditorInfo?) = visible && focused &&
        info?.packageName == context.packageName &&
        info?.privateImeOptions == FIELD &&
        AppEntry.allowed(AppSettings(context))

    fun accepted(context: Context) {
        KeyboardOnboarding(context).practiceCompleted()
        mutable.value = true
    }

    fun cancel(context: Context) {
        focused = false
        val options = Session.options
        // Only practice sessions are cancelled, so other recordings continue.
        if (options != null && options.practice) {
            val id = Session.activeId
            Session.cancel()
            // The service cancel is sent only when the session had an id.
            if (id != null) {
                context.startService(Intent(context, RecordingService::class.java)
                    .setAction("CANCEL")
                    .putExtra("requestId", id))
            }
        }
    }
}
