package org.belvotro.app

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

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
