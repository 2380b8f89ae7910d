/*
 * Shows and changes the app's own language. appText resolves string resources through
 * AppLanguages.context(), with optional format arguments. AppLanguagePicker reads the current app
 * locale from LocaleManager and shows it as a row or a button. Either one opens a dialog whose
 * choices apply a new locale list. Every control is disabled while the dictation Session,
 * ConversationSession or GoogleLoginSession reports work in progress.
 */
package org.belvotro.app

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

object AppLanguages {
    lateinit var application: Application
    private var localized: Pair<String, Context>? = null
    @Synchronized
    fun context(): Context {
        val languages = application.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()
        // An empty per-app locale list falls back to the application configuration's locales.
        val tags = languages.ifBlank { application.resources.configuration.locales.toLanguageTags() }
        // The cached context is reused only while the language tags are unchanged.
        val cached = localized?.takeIf { it.first == tags }
        if (cached != null) return cached.second
        val configuration = Configuration(application.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags(tags))
        return application.createConfigurationContext(configuration).also { localized = tags to it }
    }
    /**
     * Languages outside ko, en and ja resolve to en.
     */
    fun getLanguage(): String = context().resources.configuration.locales[0].language.let { if (it in setOf("ko", "en", "ja")) it else "en" }
}

/**
 * The formatting overload is called only when arguments are passed; otherwise the plain
 * getString(id) is used.
 */
fun appText(@StringRes id: Int, vararg args: Any): String =
    if (args.isEmpty()) AppLanguages.context().getString(id) else AppLanguages.context().getString(id, *args)

@Composable
fun AppLanguagePicker(enabled: Boolean = true, compact: Boolean = false) {
    val context = LocalContext.current
    val manager = remember(context) { context.getSystemService(LocaleManager::class.java) }
    var open by rememberSaveable { mutableStateOf(false) }
    val state by Session.state.collectAsState()
    val conversationState by ConversationSession.state.collectAsState()
    val workOnGoogleLogin by GoogleLoginSession.state.collectAsState()
    // The language can't be switched while a login, conversation or dictation is in progress.
    val interactive = enabled && !workOnGoogleLogin && !conversationState && Session.activeId == null &&
        state.stage !in listOf(Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING)
    // The first entry is also the fallback label: a current locale of "fr-FR" trims to "fr",
    // matches no choice and shows the system label.
    val choices = listOf("" to appText(R.string.language_system), "ko" to "한국어", "en" to "English", "ja" to "日本語")
    // Only the primary language subtag is compared against the choices.
    val current = manager.applicationLocales.toLanguageTags().substringBefore('-')
    if (compact) AppRow(appText(R.string.app_language), choices.firstOrNull { it.first == current }?.second ?: choices[0].second, interactive) { open = true }
    else TextButton(onClick = { open = true }, enabled = interactive) { Text("${appText(R.string.app_language)} · ${choices.firstOrNull { it.first == current }?.second ?: choices[0].second}") }
    if (open) {
        // The dialog has no confirm button, so picking an entry or dismissing the dialog is what
        // closes it.
        AlertDialog(onDismissRequest = { open = false }, confirmButton = {}, title = { Text(appText(R.string.app_language)) }, text = {
            Column {
                Text(appText(R.string.language_hint))
                // open is cleared before the locale is applied, so the saved dialog state is
                // already closed if the locale change recreates the activity.
                choices.forEach { (tag, label) -> TextButton(onClick = { open = false; manager.setApplicationLocales(LocaleList.forLanguageTags(tag)) }, enabled = interactive) { Text(label) } }
            }
        })
    }
}
