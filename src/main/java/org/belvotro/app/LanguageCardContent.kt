/*
 * Builds the languages-and-text settings card. Language rows open a picker by writing a
 * SettingsSheet value into the caller's shared sheet state. The toggle writes settings.translate,
 * while the card's colours and texts follow the translate flag passed in, not the settings object.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

 internal class LanguageCardContent(
    private val locale: String,
    private val writing: String,
    val enabled: Boolean,
    val sheet: androidx.compose.runtime.MutableState<SettingsSheet>,
    val translate: Boolean,
    val settings: AppSettings,
    val lab: ModelLabState,
    val connected: Boolean,
    val reloadModels: () -> Unit,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        SettingsSection(appText(R.string.ui_languages_and_text_cb96)) {
            QuietCard {
                // Only switches the shared sheet state to INPUT; the caller decides what to show
                // for it.
                SettingsRow(
                    appText(R.string.ui_recognition_language_3820),
                    languageName(locale),
                    enabled = enabled,
                    onClick = { sheet.value = SettingsSheet.INPUT },
                )
                SettingsDivider()
                // The onChange lambda checks enabled itself, so a disabled card never writes
                // settings.translate from here.
                SettingsToggle(
                    title = appText(R.string.ui_write_in_another_language_053e),
                    detail = appText(R.string.ui_choose_speaking_and_writing_languages_separately_7d77),
                    checked = translate,
                    enabled = enabled,
                    onChange = { if (enabled) settings.translate = it },
                )
                // Tints the writing-language row soft while translate is on, and blends it into
                // the background when translate is off.
                Surface(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = if (translate) QuietColors.soft else QuietColors.background
                ) {
                    // When translate is off, the value reads keep-original, but the click lambda
                    // still sets WRITING without checking translate.
                    SettingsRow(
                        title = appText(R.string.ui_writing_language_ee0b),
                        value = if (translate) languageName(writing) else appText(R.string.ui_keep_original_language_f429),
                        enabled = enabled,
                        accent = if (translate) QuietColors.blue else QuietColors.muted,
                        onClick = { sheet.value = SettingsSheet.WRITING },
                    )
                }
                // Shares the card's enabled and connected flags and passes the reload callback
                // through unchanged.
                PreviewModelPickerRows(
                    settings = settings,
                    lab = lab,
                    enabled = enabled,
                    connected = connected,
                    reloadModels = reloadModels,
                )
            }
        }
    }
}
