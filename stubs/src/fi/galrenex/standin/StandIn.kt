// Plain stand-in for the competition server and the venue relay: not the real server. It serves
// exactly the calls the app makes, from state loaded from stubs/seed.json and changed only by the
// app's requests and the admin calls under /stub/. Listens on 127.0.0.1 only.
package fi.galrenex.standin

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs two loopback MockWebServers over one JSON state: an HTTPS one with a generated localhost
 * certificate and a plain HTTP one for the relay. The init block's route extensions register path
 * regexes, and the dispatcher takes the first route whose regex and method both match. It runs
 * that route under the state lock, turning a thrown exception into a 400 and no match into a 404.
 * /relay upgrades to a WebSocket for a known device token that is not read-only. Each message is
 * logged, passed to its type's handler under the lock and acked; a message that fails to parse, or
 * whose handler throws, gets no answer.
 */
class StandIn(val state: JSONObject = JSONObject(File(System.getProperty("standin.seed", "stubs/seed.json")).readText())) : Closeable {
    private class Route(val method: String, val path: Regex, val handler: (Exchange) -> MockResponse)

    private val routes = CopyOnWriteArrayList<Route>()
    private val relayHandlers = HashMap<String, (JSONObject, JSONObject) -> RelayAnswer>()
    private val sockets = CopyOnWriteArrayList<Pair<WebSocket, String>>()
    private val https = MockWebServer()
    private val relay = MockWebServer()
    private val certificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .build()

    /** SHA-256 of the server certificate, as the join link's cert_sha256. */
    val pin: String = MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded)
        .joinToString("") { "%02x".format(it) }
    val backend: String get() = "https://127.0.0.1:${https.port}"
    val relayUrl: String get() = "http://127.0.0.1:${relay.port}"

    /** Links printed at start, by name; each part adds its own. */
    val links = LinkedHashMap<String, () -> String>()

    /** Every relay message the app sent, in order: {"device_id", "message"}. */
    val relayLog = CopyOnWriteArrayList<JSONObject>()

    init {
        joinRoutes()
        meRoutes()
        replayRoutes()
        declarationRoutes()
        officialRoutes()
        officeRoutes()
        svryRoutes()
    }

    fun route(method: String, path: String, handler: (Exchange) -> MockResponse) {
        routes += Route(method, Regex(path), handler)
    }

    /** Handles one relay message type: (device, message) -> answer. */
    fun onRelay(type: String, handler: (JSONObject, JSONObject) -> RelayAnswer) {
        relayHandlers[type] = handler
    }

    fun start(httpsPort: Int = 0, relayPort: Int = 0): StandIn {
        val loopback = InetAddress.getByName("127.0.0.1")
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        https.useHttps(tls.sslSocketFactory(), false)
        https.dispatcher = dispatcher()
        relay.dispatcher = dispatcher()
        https.start(loopback, httpsPort)
        relay.start(loopback, relayPort)
        return this
    }

    override fun close() {
        sockets.forEach { it.first.close(1001, "stand-in stopped") }
        runCatching { https.shutdown() }
        runCatching { relay.shutdown() }
    }

    /** Runs a change of state under the one lock that every request takes. */
    fun <T> change(block: () -> T): T = synchronized(state) { block() }

    /** Pushes a relay event to every connected device that [to] accepts. */
    fun push(eventType: String, payload: JSONObject, to: (JSONObject) -> Boolean = { true }) {
        val text = JSONObject().put("event_type", eventType).put("payload", payload).toString()
        sockets.forEach { (socket, token) -> deviceByToken(token)?.takeIf(to)?.let { socket.send(text) } }
    }

    /** The number of relay connections open now. */
    val relayConnections: Int get() = sockets.size

    /** Whether a relay connection with this device token is open now. */
    fun isOnline(token: String): Boolean = sockets.any { it.second == token }

    fun devices(): JSONArray = change { state.optJSONArray("devices") ?: JSONArray().also { state.put("devices", it) } }

    fun deviceByToken(token: String): JSONObject? = change {
        devices().objects().firstOrNull { token.isNotEmpty() && it.optString("token") == token && !it.optBoolean("revoked") }
    }

    private fun dispatcher() = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath.orEmpty()
            if (path == "/relay") return relayUpgrade(request)
            for (route in routes) {
                val match = route.path.matchEntire(path) ?: continue
                if (route.method != request.method) continue
                return runCatching { change { route.handler(Exchange(this@StandIn, request, match.groupValues.drop(1))) } }
                    .getOrElse { error(400, it.message ?: it.javaClass.simpleName) }
            }
            return error(404, "not_found")
        }
    }

    private fun relayUpgrade(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        val device = deviceByToken(token) ?: return error(401, "unauthorized")
        if (device.optBoolean("read_only")) return error(403, "read_only")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += webSocket to token
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val answer = runCatching {
                    val envelope = JSONObject(text)
                    val message = envelope.getJSONObject("message")
                    val id = envelope.getString("submission_id")
                    val sender = deviceByToken(token) ?: return@runCatching JSONObject().put("ack", id)
                        .put("accepted", false).put("reason", "unauthorized")
                    relayLog += JSONObject().put("device_id", sender.optString("device_id")).put("message", message)
                    val handler = relayHandlers[message.optString("type")]
                    val result = if (handler == null) RelayAnswer(false, "unsupported_type")
                    else change { handler(sender, message) }
                    JSONObject().put("ack", id).put("accepted", result.accepted).put("reason", result.reason)
                }.getOrNull() ?: return
                webSocket.send(answer.toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.removeIf { it.first == webSocket }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.removeIf { it.first == webSocket }
            }
        })
    }
}

/** The relay's answer to one submission. */
data class RelayAnswer(val accepted: Boolean, val reason: String = "")

/** One HTTP request with its path groups. */
class Exchange(val standIn: StandIn, val request: RecordedRequest, val groups: List<String>) {
    val state: JSONObject get() = standIn.state

    val body: JSONObject by lazy {
        request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    }

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** The device of the Bearer token, or null. */
    fun device(): JSONObject? = request.getHeader("Authorization")
        ?.takeIf { it.startsWith("Bearer ") }
        ?.let { standIn.deviceByToken(it.removePrefix("Bearer ")) }
}

fun json(body: JSONObject, status: Int = 200): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(body.toString())

fun error(status: Int, message: String): MockResponse = json(JSONObject().put("error", message), status)

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
