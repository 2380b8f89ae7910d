package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the button that puts the draft back to the loaded policies. */
@Composable
internal fun ResetLabel() {
    Text(appText(R.string.policy_reset))
}
