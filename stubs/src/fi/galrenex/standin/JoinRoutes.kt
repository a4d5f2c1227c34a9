// Plain stand-in for the competition server and the venue relay: the join part (event check,
// join requests with their Join proof, approval by an admin call, confirmation, cancel, the
// read-only device's own result, and admin calls that close a context, expire a request or limit
// new requests).
package fi.galrenex.standin

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private val random = SecureRandom()

private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    .joinToString("") { "%02x".format(it) }

private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

private val roleLabels = mapOf(
    "declaration" to "Korotuslappu", "judge_left" to "Tuomari vasen", "judge_main" to "Paatuomari",
    "judge_right" to "Tuomari oikea", "jury" to "Jury", "camera" to "Kamera", "speaker" to "Kuuluttaja",
    "developer" to "Kehittaja",
)

fun StandIn.context(contextId: String): JSONObject? =
    state.optJSONArray("contexts").objects().firstOrNull { it.optString("context_id") == contextId }

fun StandIn.competition(id: String): JSONObject? =
    state.optJSONArray("competitions").objects().firstOrNull { it.optString("id") == id }

/** The competition as the join protocol shows it: id, name, date. */
fun StandIn.competitionSummary(id: String): JSONObject = competition(id)!!.let {
    JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("date", it.optString("date"))
}

fun StandIn.connectionJson(): JSONObject = JSONObject()
    .put("backend_url", backend).put("relay_url", relayUrl).put("certificate_sha256", pin)

/** The join link of a context, as printed at start. */
fun StandIn.joinLink(contextId: String): String {
    val context = context(contextId)!!
    return "galrenex://join?backend=$backend&relay=$relayUrl&context_id=$contextId" +
        "&sport=${context.getString("sport")}&cert_sha256=$pin"
}

fun StandIn.joinRequests(): JSONArray = state.optJSONArray("join_requests") ?: JSONArray().also { state.put("join_requests", it) }

fun StandIn.joinRequestByCode(code: String): JSONObject? = joinRequests().objects().firstOrNull { it.optString("code") == code }

/** Pairs a device directly, as an approved and confirmed join would; returns the device. */
fun StandIn.addDevice(
    contextId: String, roles: List<String>, subjectId: String = "", actorKind: String = "athlete",
    deviceName: String = "Puhelin", userName: String = "Kayttaja",
): JSONObject = change {
    val context = context(contextId)!!
    val device = JSONObject()
        .put("device_id", "dev-" + hex(6)).put("token", hex(32))
        .put("context_id", contextId).put("competition_id", context.getString("competition"))
        .put("read_only", context.getBoolean("read_only"))
        .put("role", roles.first()).put("roles", JSONArray(roles))
        .put("subject_id", subjectId).put("subject_name", subjectName(subjectId))
        .put("actor_kind", actorKind).put("device_name", deviceName).put("user_name", userName)
    devices().put(device)
    device
}

/** The name of an athlete or official by id; "" for none. */
fun StandIn.subjectName(subjectId: String): String = if (subjectId.isEmpty()) "" else
    (state.optJSONArray("athletes").objects() + state.optJSONArray("officials").objects())
        .first { it.getString("id") == subjectId }.getString("name")

/** The device's grant as the join protocol reads it. */
fun grantJson(device: JSONObject): JSONObject {
    val roles = device.getJSONArray("roles").strings()
    return JSONObject().put("role", device.getString("role")).put("roles", JSONArray(roles))
        .put("role_labels", JSONObject(roles.associateWith { roleLabels.getValue(it) }))
}

private fun StandIn.statusJson(request: JSONObject): JSONObject {
    val json = JSONObject()
        .put("request_id", request.getString("request_id")).put("context_id", request.getString("context_id"))
        .put("actor_kind", request.getString("actor_kind")).put("state", request.getString("state"))
        .put("code", request.getString("code")).put("expires_at", request.getLong("expires_at"))
    request.optJSONObject("approval")?.let { approval ->
        json.put("approval_id", approval.getString("approval_id")).put("assignment", approval.getJSONObject("assignment"))
    }
    return json
}

/** Approves a waiting request by its code: roles, subject, and optionally the device it replaces. */
fun StandIn.approveJoin(code: String, roles: List<String>, subjectId: String = "", replaceDeviceId: String = ""): JSONObject = change {
    val request = requireNotNull(joinRequestByCode(code)) { "unknown code" }
    require(request.getString("state") in setOf("waiting", "approved")) { "request is ${request.getString("state")}" }
    val context = context(request.getString("context_id"))!!
    val replacement = if (replaceDeviceId.isEmpty()) JSONObject.NULL else
        devices().objects().first { it.getString("device_id") == replaceDeviceId }.let {
            JSONObject().put("device_id", it.getString("device_id")).put("device_name", it.optString("device_name"))
                .put("user_name", it.optString("user_name"))
        }
    val grant = JSONObject().put("role", roles.first()).put("roles", JSONArray(roles))
    val assignment = JSONObject()
        .put("subject_id", subjectId).put("subject_name", subjectName(subjectId))
        .put("actor_kind", request.getString("actor_kind"))
        .put("competition", competitionSummary(context.getString("competition")))
        .put("sport", context.getString("sport")).put("read_only", context.getBoolean("read_only"))
        .put("device", grantJson(grant)).put("replacement", replacement)
    request.put("state", "approved").put("approval", JSONObject().put("approval_id", "appr-" + hex(8)).put("assignment", assignment))
    request
}

fun StandIn.rejectJoin(code: String): JSONObject = change {
    requireNotNull(joinRequestByCode(code)) { "unknown code" }.put("state", "rejected")
}

/** Lets a waiting or approved request run out: it answers 410 from now on. */
fun StandIn.expireJoin(code: String): JSONObject = change {
    requireNotNull(joinRequestByCode(code)) { "unknown code" }.put("state", "expired")
}

/** Closes a context: its event check and its requests answer 409 from now on. */
fun StandIn.closeContext(contextId: String): JSONObject = change { context(contextId)!!.put("closed", true) }

/** Lets at most [limit] join requests exist (null: no limit); a new one past it answers 429. */
fun StandIn.limitJoinRequests(limit: Int?) {
    change { state.put("join_rate_limit", limit) }
}

/** GET /api/companion/join/me: the read-only device's own result, by its subject. */
private fun StandIn.readOnlyMe(device: JSONObject): JSONObject {
    val competition = competition(device.getString("competition_id"))!!
    val me = JSONObject().put("read_only", true).put("sport", context(device.getString("context_id"))!!.getString("sport"))
        .put("competition", JSONObject(competition, arrayOf("id", "name", "date", "discipline", "phase")))
        .put("device", grantJson(device).put("device_id", device.getString("device_id"))
            .put("subject_id", device.getString("subject_id")).put("subject_name", device.getString("subject_name")))
        .put("capabilities", JSONObject().put("declarations", false).put("official", false).put("relay", false))
    state.optJSONArray("athletes").objects().firstOrNull { it.getString("id") == device.getString("subject_id") }?.let {
        me.put("athlete", JSONObject(it, arrayOf("name", "club", "hometown", "category", "result", "rank", "status", "attempts"))
            .put("athlete_id", it.getString("id")))
    }
    return me
}

internal fun StandIn.joinRoutes() {
    links["Liittymislinkki"] = { joinLink(state.getJSONArray("contexts").getJSONObject(0).getString("context_id")) }
    links["Vain luku -liittymislinkki"] = { joinLink(state.getJSONArray("contexts").getJSONObject(1).getString("context_id")) }

    route("GET", "/api/companion/join/event") { exchange ->
        // Without a context (the saved server, or an https link without one) the server's first one.
        val context = exchange.query("context_id").let { if (it == null) state.getJSONArray("contexts").getJSONObject(0) else context(it) }
            ?: return@route error(404, "unknown_context")
        if (context.optBoolean("closed")) return@route error(409, "context_changed")
        json(
            JSONObject().put("context_id", context.getString("context_id")).put("sport", context.getString("sport"))
                .put("read_only", context.getBoolean("read_only")).put("connection", connectionJson())
                .put("competition", competitionSummary(context.getString("competition"))),
        )
    }

    route("POST", "/api/companion/join/requests") { exchange ->
        val body = exchange.body
        val requestId = body.getString("request_id")
        joinRequests().objects().firstOrNull { it.getString("request_id") == requestId }?.let {
            return@route if (it.getString("proof_hash") == body.getString("proof_hash")) json(statusJson(it), 201)
            else error(409, "request_id_taken")
        }
        val context = context(body.getString("context_id")) ?: return@route error(409, "context_changed")
        if (context.optBoolean("closed")) return@route error(409, "context_changed")
        val limit = state.optInt("join_rate_limit", Int.MAX_VALUE)
        if (joinRequests().length() >= limit) {
            return@route error(429, "too_many_requests").setHeader("Retry-After", "30")
        }
        require(body.getString("actor_kind") in setOf("athlete", "coach"))
        val code = (1..16).joinToString("") { random.nextInt(10).toString() }
        val request = JSONObject()
            .put("request_id", requestId).put("proof_hash", body.getString("proof_hash"))
            .put("context_id", context.getString("context_id")).put("actor_kind", body.getString("actor_kind"))
            .put("device_name", body.getString("device_name")).put("user_name", body.getString("user_name"))
            .put("athlete_hint", body.optJSONObject("athlete_hint") ?: JSONObject.NULL)
            .put("state", "waiting").put("code", code)
            .put("expires_at", System.currentTimeMillis() / 1000L + 900L)
        joinRequests().put(request)
        json(statusJson(request), 201)
    }

    fun proven(exchange: Exchange): Pair<JSONObject?, MockResponse?> {
        val request = joinRequests().objects().firstOrNull { it.getString("request_id") == exchange.groups[0] }
            ?: return null to error(404, "unknown_request")
        val proof = exchange.request.getHeader("Authorization").orEmpty().removePrefix("Join ")
        if (sha256(proof) != request.getString("proof_hash")) return null to error(401, "bad_proof")
        if (request.getString("state") == "expired") return null to error(410, "expired")
        val context = context(request.getString("context_id"))!!
        if (context.optBoolean("closed")) return null to error(409, "context_changed")
        return request to null
    }

    route("GET", "/api/companion/join/requests/([0-9a-f]{32})") { exchange ->
        val (request, failure) = proven(exchange)
        failure ?: json(statusJson(request!!))
    }

    route("POST", "/api/companion/join/requests/([0-9a-f]{32})/cancel") { exchange ->
        val (request, failure) = proven(exchange)
        if (failure != null) return@route failure
        if (request!!.getString("state") != "complete") request.put("state", "cancelled")
        json(statusJson(request))
    }

    route("POST", "/api/companion/join/requests/([0-9a-f]{32})/confirm") { exchange ->
        val (request, failure) = proven(exchange)
        if (failure != null) return@route failure
        val approval = request!!.optJSONObject("approval") ?: return@route error(409, "not_approved")
        if (exchange.body.optString("approval_id") != approval.getString("approval_id") ||
            !exchange.body.optBoolean("confirm")
        ) return@route error(409, "approval_changed")
        val assignment = approval.getJSONObject("assignment")
        val device = request.optString("device_id").takeIf { it.isNotEmpty() }
            ?.let { id -> devices().objects().first { it.getString("device_id") == id } }
            ?: run {
                assignment.optJSONObject("replacement")?.let { old ->
                    devices().objects().first { it.getString("device_id") == old.getString("device_id") }.let {
                        push("pairing_revoked", JSONObject().put("device_id", it.getString("device_id"))) { d -> d === it }
                        it.put("revoked", true)
                    }
                }
                val grant = assignment.getJSONObject("device")
                addDevice(
                    request.getString("context_id"), grant.getJSONArray("roles").strings(),
                    assignment.getString("subject_id"), request.getString("actor_kind"),
                    request.getString("device_name"), request.getString("user_name"),
                ).also { request.put("device_id", it.getString("device_id")).put("state", "complete") }
            }
        val readOnly = device.getBoolean("read_only")
        json(
            JSONObject().put("device_token", device.getString("token"))
                .put("device", grantJson(device).put("device_id", device.getString("device_id"))
                    .put("subject_id", device.getString("subject_id")).put("subject_name", device.getString("subject_name"))
                    .put("actor_kind", device.getString("actor_kind")))
                .put("connection", connectionJson())
                .put("competition", assignment.getJSONObject("competition"))
                .put("read_only", readOnly)
                .put("me_url", if (readOnly) "/api/companion/join/me" else "/api/companion/me"),
        )
    }

    route("POST", "/stub/join/approve") { exchange ->
        val request = approveJoin(
            exchange.query("code").orEmpty(),
            exchange.query("roles").orEmpty().split(',').filter(String::isNotBlank).ifEmpty { listOf("declaration") },
            exchange.query("subject").orEmpty(), exchange.query("replace").orEmpty(),
        )
        json(statusJson(request))
    }

    route("GET", "/api/companion/join/me") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if (!device.getBoolean("read_only")) return@route error(403, "not_read_only")
        json(readOnlyMe(device))
    }

    route("POST", "/stub/join/reject") { exchange -> json(statusJson(rejectJoin(exchange.query("code").orEmpty()))) }

    route("POST", "/stub/join/expire") { exchange -> json(statusJson(expireJoin(exchange.query("code").orEmpty()))) }

    route("POST", "/stub/join/close") { exchange -> json(closeContext(exchange.query("context").orEmpty())) }

    route("POST", "/stub/join/rate_limit") { exchange ->
        val limit = exchange.query("limit")?.toInt()
        limitJoinRequests(limit)
        json(JSONObject().put("join_rate_limit", limit ?: JSONObject.NULL))
    }

    route("GET", "/stub/join/requests") { json(JSONObject().put("join_requests", JSONArray(joinRequests().objects().map(::statusJsonPublic)))) }
}

private fun statusJsonPublic(request: JSONObject): JSONObject = JSONObject()
    .put("code", request.getString("code")).put("state", request.getString("state"))
    .put("user_name", request.getString("user_name")).put("device_name", request.getString("device_name"))
    .put("athlete_hint", request.opt("athlete_hint"))
