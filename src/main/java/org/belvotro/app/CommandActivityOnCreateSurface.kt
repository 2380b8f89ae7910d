/*
 * Wraps the activity's Content composable in a material Surface so it can be passed around as a
 * plain composable lambda.
 */
package org.belvotro.app

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal class CommandActivityOnCreateSurface(
    private val activity: CommandActivity
) : @Composable() (() -> Unit) {
    @Composable
    operator override fun invoke() {
        Surface(content = {
      activity.Content()
    })
    }
}
