/*
 * No-argument callback that hands the page, tab, comparison and account state holders to
 * openAccount, which can update them in place.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class OpenAccountAction(
    private val appPage: MutableState<String?>,
    private val tab: MutableIntState,
    private val comparisonPage: MutableState<Boolean>,
    private val accountPage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openAccount(appPage, tab, comparisonPage, accountPage)
    }
}
