// Stands in for Google sign-in: Credential Manager with "Sign in with Google" (AndroidGoogleCredentials) and
// the Google ID tokens it returns. A local user gets a JWT-shaped token (email, aud = client id, the
// challenge nonce) signed with an HMAC key that the API stand-in (VoiceApiStub) checks through StubGoogle.
// Install it with: activity.account.googleCredentials = StubGoogleCredentials("someone@example.com")
package org.belvotro.app.stubs

import android.app.Activity
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.belvotro.app.ApiFailure
import org.belvotro.app.GoogleCredentialProvider
import org.json.JSONObject

class StubGoogleCredentials(var email: String = "user@example.com", var name: String = "Stub User") : GoogleCredentialProvider {
    /** When set, signIn fails with this code as the real provider would (e.g. "google_login_cancelled"). */
    var failure: String? = null
    var signIns = 0
    var clears = 0

    override suspend fun signIn(activity: Activity, clientId: String, nonce: String): String {
        failure?.let { throw ApiFailure(it) }
        signIns++
        return StubGoogle.idToken(email, name, clientId, nonce)
    }

    override suspend fun clear() { clears++ }
}

/** Issues and checks the stand-in Google ID tokens (HS256 JWTs with a key only the stand-ins know). */
object StubGoogle {
    private val key = SecretKeySpec("belvotro stand-in google id token key".toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String) = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray())

    fun idToken(email: String, name: String, audience: String, nonce: String, lifetimeSeconds: Long = 3600): String {
        val now = System.currentTimeMillis() / 1000
        val sub = MessageDigest.getInstance("SHA-256").digest(email.toByteArray()).take(10).joinToString("") { "%02x".format(it) }
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("sub", sub)
            .put("email", email).put("email_verified", true).put("name", name).put("nonce", nonce)
            .put("iat", now).put("exp", now + lifetimeSeconds)
        val body = listOf(JSONObject().put("alg", "HS256").put("typ", "JWT"), claims)
            .joinToString(".") { encoder.encodeToString(it.toString().toByteArray()) }
        return body + "." + encoder.encodeToString(sign(body))
    }

    /** The claims of [token] if it is signed by the stand-in, unexpired, for [audience] and [nonce]; else null. */
    fun verify(token: String, audience: String, nonce: String): JSONObject? = runCatching {
        val parts = token.split('.')
        require(parts.size == 3 && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2])))
        JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).takeIf {
            it.optString("aud") == audience && it.optString("nonce") == nonce &&
                it.optLong("exp") > System.currentTimeMillis() / 1000 && it.optBoolean("email_verified")
        }
    }.getOrNull()
}
