package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the leave dialog's button that drops the unsaved edits and goes on. */
@Composable
internal fun LeaveLabel() {
    Text(appText(R.string.policy_discard_action))
}
