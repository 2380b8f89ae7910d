package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the leave dialog's button that stays on the page and keeps the edits. */
@Composable
internal fun CancelLabel() {
    Text(appText(R.string.policy_keep))
}
