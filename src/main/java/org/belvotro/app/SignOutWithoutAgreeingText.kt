/*
 * Composable lambda typed for RowScope slots, which shows one Text with the string appText gives
 * for its resource.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val SignOutWithoutAgreeingText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_sign_out_without_agreeing_7136)) }
