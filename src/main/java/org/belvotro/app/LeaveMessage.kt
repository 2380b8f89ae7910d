package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Title of the dialog shown before unsaved policy edits are dropped. */
@Composable
internal fun LeaveMessage() {
    Text(appText(R.string.policy_discard))
}
