package org.belvotro.app

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.belvotro.app.stubs.StubGoogleCredentials
import org.belvotro.app.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The stand-ins answer the app's real host names over trusted TLS, with state behind them. */
@RunWith(RobolectricTestRunner::class)
class StubsWiringTest {
    // As the app calls its API: java.net.HttpURLConnection with default settings.
    private fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(StubServer.API + path).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() }).put("http", connection.responseCode)
    }

    @After fun stop() = StubServer.stop()

    @Test fun hostNamesTlsAndSignInReachTheStandIns() {
        StubServer.start()
        assertEquals("stable", call("/v1/deployment").getString("channel"))
        // OkHttp with default settings (the app's WebSocket and Calendar client) trusts the stand-ins too.
        OkHttpClient().newCall(Request.Builder().url(StubServer.UPDATES + "/v1/deployment").build()).execute()
            .use { assertEquals(200, it.code) }

        val challenge = call("/v1/auth/google/challenge", JSONObject().put("purpose", "login"))
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val idToken = runBlocking {
            StubGoogleCredentials("ada@example.com").signIn(activity, challenge.getString("client_id"), challenge.getString("nonce"))
        }
        val signIn = JSONObject().put("challenge_id", challenge.getString("challenge_id"))
            .put("challenge_secret", challenge.getString("challenge_secret")).put("id_token", idToken)
        val token = call("/v1/auth/google", signIn).getString("access_token")
        val account = call("/v1/account", token = token)
        assertEquals("ada@example.com", account.getString("email"))
        assertEquals(true, account.getBoolean("consent_required"))
        // The challenge is used up, and an unknown token is refused as the app expects.
        assertEquals("google_challenge_invalid", call("/v1/auth/google", signIn).getString("error_code"))
        assertEquals(401, call("/v1/account", token = "tok_unknown").getInt("http"))
    }
}
