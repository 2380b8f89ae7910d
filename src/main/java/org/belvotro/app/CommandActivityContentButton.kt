/*
 * Renders a button whose click sets the shared deleting state to false, so every composable that
 * reads that state recomposes with the new value.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CommandActivityContentButton(
    private val deleting: MutableState<Boolean>
) : @Composable() (() -> Unit) {
    @Composable
    operator override fun invoke() {
        // remember keeps one click lambda across recompositions.
        TextButton(
      onClick = remember {
        {
          deleting.value = false
        }
      },
      content = { Text("취소") },
    )
    }
}
