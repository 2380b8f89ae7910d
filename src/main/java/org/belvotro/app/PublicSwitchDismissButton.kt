/*
 * Renders a cancel button that writes false to the public-switch confirm flag, with the same
 * behaviour as PublicSwitchCancelButton.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
private fun PublicSwitchDismissButton(confirmPublicSwitch: MutableState<Boolean>) {
    TextButton({ confirmPublicSwitch.value = false }, content = { Text(stringResource(android.R.string.cancel)) })
}
