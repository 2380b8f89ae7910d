/*
 * Names the five settings pages as a fixed set of choices.
 */
package org.belvotro.app

internal enum class SettingsPage { INPUT, LANGUAGES, HISTORY, APP, ADVANCED }
