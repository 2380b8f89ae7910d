package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the button that closes the review after a conflict so the policies can be reloaded. */
@Composable
internal fun ReloadLabel() {
    Text(appText(R.string.policy_reload))
}
