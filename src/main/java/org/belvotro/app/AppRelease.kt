package org.belvotro.app

import org.json.JSONObject

/** The release that the update server offers: version, and the size and SHA-256 of its APK. */
data class AppRelease(val code: Long, val name: String, val size: Long, val sha256: String) {
    companion object {
        /** A description that is incomplete or malformed is an invalid release. */
        fun parse(o: JSONObject): AppRelease = try {
            AppRelease(o.getLong("version_code"), o.getString("version_name"), o.getLong("size"), o.getString("sha256"))
        } catch (_: Exception) {
            throw UpdateFailure("invalid_release")
        }.also {
            if (it.code <= 0 || it.name.isBlank() || it.size <= 0 || !it.sha256.matches(Regex("[0-9a-f]{64}"))) {
                throw UpdateFailure("invalid_release")
            }
        }
    }
}

/** An update step that failed; updateError turns the reason into the message shown. */
class UpdateFailure(val reason: String) : Exception(reason)

enum class UpdateStage { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, PERMISSION, INSTALLER, ERROR }

data class UpdateState(
    val stage: UpdateStage = UpdateStage.IDLE,
    val message: String = "",
    val release: AppRelease? = null,
    val progress: Int = 0,
)
