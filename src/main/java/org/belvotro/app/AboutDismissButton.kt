package org.belvotro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun AboutDismissButton(about: MutableState<Boolean>) {
    // Only closes the About dialog by clearing its flag.
    TextButton({ about.value = false }, content = ComposableSingletonsMainActivityKt.lambda278693569)
}
