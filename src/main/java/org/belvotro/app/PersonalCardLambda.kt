/*
 * Builds the personal card of the settings screen with three controls, all greyed out by the same
 * enabled flag. The dictionary row sets the shared sheet state to the dictionary sheet. The
 * history toggle writes through settings. The recordings row hands a page key to openPage.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Personal section of the settings screen: dictionary entry and the history toggle.
internal class PersonalCardLambda(
    private val enabled: Boolean,
    private val sheet: MutableState<SettingsSheet>,
    private val history: Boolean,
    private val settings: AppSettings,
    private val keepAudio: Boolean,
    private val openPage: (String) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        QuietCard {
            val title = appText(R.string.ui_frequently_used_names_a983)
            val subtitle = appText(R.string.ui_recognize_names_and_terms_more_accurately_8220)
            SettingsRow(title, "", enabled, subtitle) {
                // Opening the dictionary only changes the shared sheet state; whatever reads that
                // state shows the sheet.
                sheet.value = SettingsSheet.DICTIONARY
            }
            SettingsDivider()
            SettingsToggle(
                appText(R.string.ui_save_history_for_improvement_947d),
                appText(R.string.ui_when_enabled_transcripts_and_results_are_saved_naudi_dd77),
                history,
                enabled
            ) { checked ->
                // Changes are ignored while the section is disabled.
                if (enabled) {
                    // The toggle shows the history value captured when the class was built, not a
                    // fresh read from settings.
                    settings.setRecordHistory(checked)
                }
            }
            SettingsDivider()
            SettingsRow(appText(R.string.recordings_title), "", enabled, appText(R.string.recordings_device_help)) {
                openRecordingsPage()
            }
        }
    }

    /**
     * The page key "recordings" is passed to the caller's navigation callback.
     */
    private fun openRecordingsPage() = openPage("recordings")
}
