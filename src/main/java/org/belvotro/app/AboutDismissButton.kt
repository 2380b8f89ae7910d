/*
 * Renders a text button labelled with the platform OK string; a click writes false into the about
 * state that the caller holds.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
private fun AboutDismissButton(about: MutableState<Boolean>) {
    TextButton({ about.value = false }, content = { Text(stringResource(android.R.string.ok)) })
}
