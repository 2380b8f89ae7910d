/*
 * Defines composable lambda content with a RowScope receiver, fit for slots like a button's
 * content, that shows one Text.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val AccountDeletionHelpText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_account_deletion_help_528b)) }
