/*
 * Single-argument callback for choosing a page. The captured activity, settings, connection flag
 * and seven state objects, one of them read-only, are passed to openPage together with the string
 * received at call time.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * canChangeConnection is a plain Boolean captured once, so a later change needs a new
 * OpenPageAction instance.
 */
class OpenPageAction(
    private val activity: MainActivity,
    private val canChangeConnection: Boolean,
    private val settings: AppSettings,
    private val policyPage: MutableState<String?>,
    private val confirmPublicSwitch: MutableState<Boolean>,
    private val microphoneGuide: MutableState<Boolean>,
    private val appPage: MutableState<String?>,
    private val about: MutableState<Boolean>,
    private val lab: State<ModelLabState>,
    private val supportPage: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * The call-time string goes last, after every captured value.
     */
    override fun invoke(arg: String) {
        openPage(
            activity,
            canChangeConnection,
            settings,
            policyPage,
            confirmPublicSwitch,
            microphoneGuide,
            appPage,
            about,
            lab,
            supportPage,
            arg,
        )
    }
}
