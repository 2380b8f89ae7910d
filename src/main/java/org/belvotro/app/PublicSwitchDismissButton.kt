package org.belvotro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PublicSwitchDismissButton(confirmPublicSwitch: MutableState<Boolean>) {
    // Dismissing only hides the confirmation; the connection is left unchanged.
    TextButton({ confirmPublicSwitch.value = false }, content = ComposableSingletonsMainActivityKt.lambda928499239)
}
