/*
 * Opens the partial copy screen only when no session id is set, the stage is idle or error, and no
 * conversation or model lab audio session is active; otherwise it shows a busy toast.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.widget.Toast

internal object PartialCopyTool {
    fun available(): Boolean =
        Session.activeId == null &&
            Session.state.value.stage in listOf(Stage.IDLE, Stage.ERROR) &&
            !ConversationSession.isActive() &&
            !ModelLabAudioSession.isActive()

    fun open(context: Context) {
        if (!available()) {
            Toast.makeText(context, R.string.partial_copy_busy, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // NEW_TASK lets a non-activity context start it; the screen opens in its own task and
            // is left out of recents.
            context.startActivity(
                Intent(context, PartialCopyActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                    ),
            )
        } catch (_: Exception) {
            Toast.makeText(context, R.string.partial_copy_open_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
