/*
 * Decides whether model details may be shown, and hands that flag to Compose through a composition
 * local that defaults to hidden.
 */
package org.belvotro.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalModelInformationVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * A null role fails the set check.
 */
fun mayShowModelInformation(
    role: String?,
    loading: Boolean,
    sameIdentity: Boolean,
): Boolean = !loading && sameIdentity && role in setOf("operator", "tester")

/**
 * Identity matches only when the catalog belongs to the current settings' connection.
 */
fun modelInformationVisible(state: ModelLabState, settings: AppSettings): Boolean =
    mayShowModelInformation(state.policy?.role, state.loadingModels, state.catalogIdentity == modelConnection(settings))
