package org.belvotro.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalModelInformationVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

fun mayShowModelInformation(
    role: String?,
    loading: Boolean,
    sameIdentity: Boolean,
): Boolean = !loading && sameIdentity && role in setOf("operator", "tester")

fun ModelLabState.modelInformationVisible(settings: AppSettings): Boolean =
    mayShowModelInformation(policy?.role, loadingModels, catalogIdentity == modelConnection(settings))
