/*
 * Composable RowScope lambda rendering one Text; its string is whatever appText yields for the
 * given resource id.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ReadTermsOfServiceText: @Composable RowScope.() -> Unit = { Text(appText(R.string.ui_read_terms_of_service_7c44)) }
