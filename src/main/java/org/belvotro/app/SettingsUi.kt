/*
 * Supplies the shared pieces of the settings screens: a section puts a title over its cards, a
 * card stacks rows and dividers, and rows come as tappable rows, switch rows, radio lists and tone
 * chips. Every row kind dims its title to the muted colour when disabled, and enabled also blocks
 * its input. ToneStrengthChips writes the chosen strength straight into AppSettings. languageName
 * turns language codes into display names, and writingLanguageName uses it only when translation
 * is on.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A white rounded card that stacks settings rows. */
@Composable
fun QuietCard(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card always fills the width. The caller's modifier goes to the inner Column, so any
    // padding passed in lands inside the border, not around the card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = androidx.compose.foundation.BorderStroke(1.dp, QuietColors.line),
    ) {
        Column(modifier, verticalArrangement = verticalArrangement, content = content)
    }
}

/** A titled group of settings cards. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppSectionTitle(title)
        content()
    }
}

@Composable
fun SettingsDivider() {
    // The 16 dp inset matches the rows' horizontal padding, so the line starts and ends where the
    // row text does.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = QuietColors.line)
}

/** A tappable row with a title, an optional detail line, a value and a chevron. */
@Composable
fun SettingsRow(
    title: String,
    value: String,
    enabled: Boolean = true,
    detail: String? = null,
    accent: Color = QuietColors.muted,
    onClick: () -> Unit,
) {
    // The whole row is one click target. When enabled is false the Surface ignores taps, and the
    // transparent colour lets the card's white show through.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled, color = Color.Transparent) {
        Row(
            Modifier.heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the title column all the space left after the value and chevron,
            // which keeps those two at the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = if (enabled) QuietColors.ink else QuietColors.muted, style = MaterialTheme.typography.bodyLarge)
                // A null or empty detail leaves no empty line behind, so the row keeps its
                // single-line height.
                if (!detail.isNullOrEmpty()) Text(detail, color = QuietColors.muted, fontSize = 12.sp)
            }
            // An empty value is left out but the chevron still shows. The 160 dp cap makes a long
            // value wrap instead of squeezing the title.
            if (value.isNotEmpty()) Text(value, Modifier.widthIn(max = 160.dp), color = accent, style = MaterialTheme.typography.bodySmall)
            Text("›", color = QuietColors.muted, fontSize = 22.sp)
        }
    }
}

/** A row with a title, a detail line and a switch; the switch is the only input. */
@Composable
fun SettingsToggle(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) QuietColors.ink else QuietColors.muted, style = MaterialTheme.typography.bodyLarge)
            if (detail.isNotEmpty()) Text(detail, color = QuietColors.muted, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** A single-choice radio list of (key, label) pairs. */
@Composable
fun ChoiceList(
    choices: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Selection is a plain key comparison. If no key equals selected, no button is marked, and
        // repeated keys would all show as selected.
        for ((key, label) in choices) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .selectable(selected = key == selected, enabled = enabled, role = Role.RadioButton) { onSelect(key) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onClick null the button takes no taps of its own. Every tap goes through
                // the row's selectable, so the row is a single radio target.
                RadioButton(selected = key == selected, onClick = null, enabled = enabled)
                Text(label, Modifier.padding(start = 8.dp), color = if (enabled) QuietColors.ink else QuietColors.muted)
            }
        }
    }
}

/** Tone strength chips: light (1), balanced (2) and strong (3). */
@Composable
fun ToneStrengthChips(settings: AppSettings, enabled: Boolean) {
    // Held as state: the preference alone is not observed, so the chips would keep the old choice.
    var selected by remember { mutableIntStateOf(settings.toneStrength) }
    // remember has no key, so settings.toneStrength is read only on the first composition. After
    // that the local selected value decides which chip is marked.
    for ((strength, label) in listOf(1 to R.string.writing_light, 2 to R.string.writing_balanced, 3 to R.string.writing_strong)) {
        // A tap on strong stores 3 in settings.toneStrength and sets selected to 3, so only that
        // chip redraws as selected. The extra enabled check keeps the preference unchanged when
        // the chips are disabled.
        FilterChip(
            selected = selected == strength,
            onClick = { if (enabled) { settings.toneStrength = strength; selected = strength } },
            label = { Text(appText(label)) },
            enabled = enabled,
        )
    }
}

/** Text for a picker menu item; compact items use a smaller font. */
@Composable
fun PickerItemText(text: String, compact: Boolean = false) {
    Text(text, fontSize = if (compact) 13.sp else 15.sp)
}

/** Display name of a speaking or writing language code ("ko", "ko-KR", "auto", …). */
fun languageName(code: String?): String = when (code?.substringBefore('-')) {
    // Only the part before '-' is matched. So "ko-KR" becomes "ko" and shows 한국어, and "" and
    // "auto" both show the automatic detection label. An unknown code such as "fr-FR" falls to
    // else and is shown whole, not as its prefix.
    null, "", "auto" -> appText(R.string.ui_detect_language_automatically_d1d2)
    "ko" -> "한국어"
    "en" -> "English"
    "ja" -> "日本語"
    else -> code
}

/** The writing language's name, or the keep-original label when translation is off. */
fun writingLanguageName(code: String, translate: Boolean): String =
    if (translate) languageName(code) else appText(R.string.ui_keep_original_language_f429)
