/*
 * Builds an ApiClient from the given settings and returns its dictation mode list.
 */
package org.belvotro.app

suspend fun loadDictationModes(settings: AppSettings): List<DictationModeChoice> =
    ApiClient(settings).dictationModes()
