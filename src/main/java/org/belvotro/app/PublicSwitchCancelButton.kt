/*
 * Renders a cancel button for the public-service switch confirmation. A click only writes false to
 * the confirm flag and leaves the connection unchanged.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
private fun PublicSwitchCancelButton(confirmPublicSwitch: MutableState<Boolean>) {
    TextButton(
        { confirmPublicSwitch.value = false },
        content = { Text(stringResource(android.R.string.cancel)) }
    )
}
