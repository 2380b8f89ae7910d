/*
 * Renders the OK button that confirms a switch to the public service. It is enabled only when the
 * caller allows connection changes.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
private fun PublicSwitchConfirmButton(
    canChangeConnection: Boolean,
    activity: MainActivity,
    confirmPublicSwitch: MutableState<Boolean>
) {
    // onClick repeats the enabled check, so a click that arrives while the button is disallowed
    // neither clears the prompt nor switches.
    TextButton(
        onClick = {
            if (canChangeConnection) {
                // The confirm flag is cleared before the switch is requested.
                confirmPublicSwitch.value = false
                activity.account.switchToPublicService()
            }
        },
        enabled = canChangeConnection,
        content = { Text(stringResource(android.R.string.ok)) }
    )
}
