// Stands in for the app's remote hosts and their TLS: voice-server.example (API), voice-service.example
// (bootstrap), updates.example (releases) and www.googleapis.com (Calendar), all served by one
// MockWebServer on port 443 of the loopback address that stubs/hosts maps the names to with a certificate made at start
// that only this JVM trusts. Used by tests and runs: StubServer.start(), then StubServer.api/updates/calendar.
package org.belvotro.app.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

object StubServer {
    const val API = "https://voice-server.example"
    const val SERVICE = "https://voice-service.example"
    const val UPDATES = "https://updates.example"
    const val GOOGLE_APIS = "https://www.googleapis.com"
    val hosts = listOf(API, SERVICE, UPDATES, GOOGLE_APIS).map { it.removePrefix("https://") }

    var api = VoiceApiStub(); private set
    var updates = UpdatesStub(); private set
    var calendar = CalendarStub(); private set
    /** Requests served since the last reset, as "METHOD host/path". */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Channel answered by GET /v1/deployment per host name; a missing entry answers 404. */
    val channels = hosts.associateWith { "stable" }.toMutableMap()
    private var server: MockWebServer? = null

    /**
     * Starts the stand-ins with fresh state and makes this JVM trust them. Call it before the code under
     * test builds its HTTP clients (an OkHttpClient reads the trust store when it is built). Calling it
     * again only resets the state while this class loader's server is the one listening.
     */
    @Synchronized fun start() {
        reset()
        if (server != null && System.getProperties()[SERVER_KEY] === server) return
        stop()
        // A server started from another class loader (another Robolectric sandbox) still holds the port.
        (System.getProperties()[SERVER_KEY] as? Closeable)?.close()
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Belvotro stand-in root").build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName(hosts[0])
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        trust(root)
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = route(request) }
            start(InetAddress.getByName(hosts[0]), 443)
        }
        System.getProperties()[SERVER_KEY] = server
    }

    @Synchronized fun stop() {
        server?.let { runCatching { it.shutdown() }; System.getProperties().remove(SERVER_KEY, it) }
        server = null
    }

    /** Drops all accounts, tokens, releases and events. */
    @Synchronized fun reset() {
        api = VoiceApiStub(); updates = UpdatesStub(); calendar = CalendarStub()
        hosts.forEach { channels[it] = "stable" }
        log.clear()
    }

    // Clients trust the stand-in root (besides the usual roots) only in this JVM: the SSLContext and
    // HttpsURLConnection defaults (java.net.HttpURLConnection), and a generated default trust store, which
    // TrustManagerFactory.init(null) reads, so OkHttpClients built afterwards trust it too (JDK or Conscrypt).
    private fun trust(root: HeldCertificate) {
        val client = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate)
            .addPlatformTrustedCertificates().build()
        SSLContext.setDefault(client.sslContext())
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory())
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        client.trustManager.acceptedIssuers.forEachIndexed { i, c -> store.setCertificateEntry("ca$i", c) }
        val file = File.createTempFile("belvotro-stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun route(request: RecordedRequest): MockResponse {
        val call = StubCall(request)
        log += "${call.method} ${call.host}${call.path}"
        return try {
            when {
                call.path == "/v1/deployment" -> call.only("GET") {
                    channels[call.host]?.let { jsonResponse(JSONObject().put("channel", it)) } ?: throw StubError(404, "not_found")
                }
                call.host == hosts[0] || call.host == hosts[1] -> api.serve(call)
                call.host == hosts[2] -> updates.serve(call)
                call.host == hosts[3] -> calendar.serve(call)
                else -> throw StubError(421, "unknown_host")
            }
        } catch (e: StubError) {
            e.response ?: jsonResponse(JSONObject().put("error_code", e.code), e.status)
        } catch (e: Exception) {
            // Unreadable JSON or multipart is the client's fault; anything else is a stand-in bug.
            val bad = e is org.json.JSONException || e is java.io.IOException
            jsonResponse(JSONObject().put("error_code", if (bad) "invalid_request" else "server_error").put("message", e.toString()), if (bad) 400 else 500)
        }
    }

    private const val SERVER_KEY = "belvotro.stubs.server"
}

/** An error answer: {"error_code": code} with the status, or a ready-made response. */
class StubError(val status: Int, val code: String, val response: MockResponse? = null) : Exception(code)

/** One request as the stand-ins read it. */
class StubCall(val request: RecordedRequest) {
    val method: String = request.method ?: "GET"
    val host = request.getHeader("Host").orEmpty().substringBefore(':').lowercase()
    val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
    val body: ByteArray by lazy { request.body.readByteArray() }
    val bearer = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    fun json() = JSONObject(body.toString(Charsets.UTF_8).ifBlank { "{}" })
    fun <T> only(vararg methods: String, block: () -> T): T =
        if (method in methods) block() else throw StubError(405, "method_not_allowed")

    /** A multipart form's text fields and its file part (the audio), if any. */
    fun multipart(): Pair<JSONObject, ByteArray?> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(request.getHeader("Content-Type").orEmpty())
            ?.groupValues?.get(1) ?: throw StubError(400, "invalid_request")
        val fields = JSONObject()
        var audio: ByteArray? = null
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if ("filename=" in disposition) audio = part.body.readByteArray()
                else fields.put(Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "", part.body.readUtf8())
            }
        }
        return fields to audio
    }
}

fun jsonResponse(body: Any, status: Int = 200): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
