/*
 * Turns an update failure into a message for the user, chosen by the failure's reason code.
 */
package org.belvotro.app

/**
 * Any error that is not an UpdateFailure, and any unknown reason, gets the network message;
 * invalid_release, wrong_signer and invalid_apk share one verification message.
 */
fun updateError(error: Throwable): String {
    val reason = (error as? UpdateFailure)?.reason ?: return appText(R.string.ui_could_not_reach_the_update_server_check_your_network_0948)
    return when (reason) {
        "invalid_release" -> appText(R.string.ui_the_update_could_not_be_verified_so_it_was_not_insta_68e2)
        "not_newer" -> appText(R.string.ui_you_already_have_this_version_or_a_newer_one_check_f_86f2)
        "release_changed" -> appText(R.string.ui_the_update_file_changed_or_the_download_is_incomplet_7fba)
        "wrong_signer", "invalid_apk" -> appText(R.string.ui_the_update_could_not_be_verified_so_it_was_not_insta_68e2)
        "preview_not_configured" -> appText(R.string.preview_not_configured)
        "deployment_mismatch" -> appText(R.string.deployment_mismatch)
        else -> appText(R.string.ui_could_not_reach_the_update_server_check_your_network_0948)
    }
}
