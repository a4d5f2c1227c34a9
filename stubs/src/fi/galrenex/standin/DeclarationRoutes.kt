// Plain stand-in for the competition server and the venue relay: the declaration part (an
// athlete's declaration window, the slip's GET and POST /api/companion/me/declaration, the overlay
// events and the relay's answers to the app's submissions).
package fi.galrenex.standin

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

private val liftLabels = mapOf("squat" to "Jalkakyykky", "bench" to "Penkkipunnerrus", "deadlift" to "Maastanosto")

fun StandIn.declarationWindows(): JSONArray =
    state.optJSONArray("declaration_windows") ?: JSONArray().also { state.put("declaration_windows", it) }

private fun JSONObject.isOpen() = getString("state") == "open" && System.currentTimeMillis() < getLong("end_ts") * 1000L

private fun StandIn.openWindow(athleteId: String): JSONObject? =
    declarationWindows().objects().lastOrNull { it.getString("athlete_id") == athleteId && it.isOpen() }

private fun athleteDevice(athleteId: String): (JSONObject) -> Boolean = { it.optString("subject_id") == athleteId }

private fun windowJson(window: JSONObject): JSONObject = JSONObject()
    .put("windowId", window.getString("windowId")).put("lift_type", window.getString("lift_type"))
    .put("attempt", window.getInt("attempt")).put("end_ts", window.getLong("end_ts"))

/** The window's slip as OverlayPayload JSON. */
private fun StandIn.overlayJson(window: JSONObject): JSONObject {
    val athlete = state.getJSONArray("athletes").objects().first { it.getString("id") == window.getString("athlete_id") }
    val sport = state.getJSONArray("contexts").objects()
        .first { it.getString("competition") == athlete.getString("competition_id") }.getString("sport")
    val deadline = window.getLong("end_ts") * 1000L
    val previous = window.getDouble("previous_kg")
    return JSONObject()
        .put("overlayKind", "declaration").put("correlationId", window.getString("windowId"))
        .put("windowId", window.getString("windowId")).put("deadlineUnixMs", deadline)
        .put("countdownSeconds", ((deadline - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L))
        .put("athleteId", athlete.getString("id")).put("athleteName", athlete.getString("name")).put("sport", sport)
        .put("attemptNumber", window.getInt("attempt")).put("liftLabel", liftLabels[window.getString("lift_type")])
        .put("previousWeightKg", previous).put("wasSuccessful", window.getBoolean("previous_good"))
        .put("stepKg", 2.5).put("recordStepKg", 0.5).put("isRecordAttempt", false)
        .put("suggestedWeightKg", if (window.getBoolean("previous_good")) previous + 2.5 else previous)
        .put("title", "Korotuslappu").put("message", "Valitse seuraavan yrityksen kuormaus.")
}

private fun StandIn.closeWindow(window: JSONObject) {
    window.put("state", "closed")
    val athleteId = window.getString("athlete_id")
    push("state_changed", JSONObject().put("reason", "declaration_window_closed"), athleteDevice(athleteId))
    push(
        "declaration_window_closed",
        JSONObject().put("windowId", window.getString("windowId")).put("athleteId", athleteId)
            .put("attemptNumber", window.getInt("attempt")).put("liftLabel", liftLabels[window.getString("lift_type")]),
        athleteDevice(athleteId),
    )
}

private fun StandIn.declare(window: JSONObject, weightKg: Double) {
    window.put("weight_kg", weightKg)
    closeWindow(window)
}

/**
 * Opens an athlete's declaration window for [seconds] and pushes it to the athlete's device; the
 * same lift and attempt while open is delivered again.
 */
fun StandIn.openDeclarationWindow(
    athleteId: String, liftType: String, attempt: Int, previousKg: Double, previousGood: Boolean = true, seconds: Long = 60L,
): JSONObject = change {
    val window = openWindow(athleteId)?.takeIf { it.getString("lift_type") == liftType && it.getInt("attempt") == attempt }
        ?: JSONObject()
            .put("windowId", "win-${declarationWindows().length() + 1}").put("athlete_id", athleteId)
            .put("lift_type", liftType).put("attempt", attempt).put("previous_kg", previousKg).put("previous_good", previousGood)
            .put("end_ts", System.currentTimeMillis() / 1000L + seconds).put("state", "open")
            .also { declarationWindows().put(it) }
    push("state_changed", JSONObject().put("reason", "declaration_window_opened"), athleteDevice(athleteId))
    push("overlay", overlayJson(window), athleteDevice(athleteId))
    window
}

/** Closes the athlete's open declaration window, if any. */
fun StandIn.closeDeclarationWindow(athleteId: String): JSONObject? = change { openWindow(athleteId)?.also { closeWindow(it) } }

/**
 * Pushes a companion overlay to the devices with [role]: the judge overlay of the active lift, the jury
 * overlay of the open review, or a reminder that counts down a running break. Results and time
 * expiries come from the official part.
 */
fun StandIn.pushOverlay(kind: String, role: String): JSONObject = change {
    val payload = when (kind) {
        "judge" -> judgeOverlay()
        "jury" -> openJuryOverlay()
        "reminder" -> JSONObject().put("overlayKind", kind).put("correlationId", "reminder-${System.currentTimeMillis()}")
            .put("title", "Kilpailu jatkuu pian").put("message", "Siirry valmiiksi paikallesi.").also { reminder ->
                state.getJSONObject("competition_flow").getJSONObject("break_context").optLong("ends_at").takeIf { it > 0L }
                    ?.let { reminder.put("countdownSeconds", (it - System.currentTimeMillis() / 1000L).coerceAtLeast(0L)) }
            }
        else -> throw IllegalArgumentException("unsupported_kind")
    }
    push("overlay", payload) { role in it.getJSONArray("roles").strings() }
    payload
}

/** The next [count] relay submissions fail as the server's callback answering HTTP 503 would. */
fun StandIn.failRelayCallbacks(count: Int) {
    change { state.put("relay_callback_failures", count) }
}

/** The relay's answer to a submission, unless a callback is set to fail (see [failRelayCallbacks]). */
internal fun StandIn.callback(answer: () -> RelayAnswer): RelayAnswer {
    val failures = state.optInt("relay_callback_failures")
    if (failures <= 0) return answer()
    state.put("relay_callback_failures", failures - 1)
    return RelayAnswer(false, "callback_http_503")
}

internal fun StandIn.declarationRoutes() {
    fun slipDevice(exchange: Exchange): Pair<JSONObject?, MockResponse?> {
        val device = exchange.device() ?: return null to error(401, "unauthorized")
        if (device.getBoolean("read_only") || "declaration" !in device.getJSONArray("roles").strings()) {
            return null to error(403, "Laitteella ei ole korotuslappuoikeutta.")
        }
        return device to null
    }

    route("GET", "/api/companion/me/declaration") { exchange ->
        val (device, failure) = slipDevice(exchange)
        if (failure != null) return@route failure
        val window = openWindow(device!!.getString("subject_id")) ?: return@route error(409, "Avointa korotuslappua ei ole.")
        json(JSONObject().put("declaration_window", windowJson(window)).put("overlay", overlayJson(window)))
    }

    route("POST", "/api/companion/me/declaration") { exchange ->
        val (device, failure) = slipDevice(exchange)
        if (failure != null) return@route failure
        val body = exchange.body
        val window = openWindow(device!!.getString("subject_id"))
            ?.takeIf { it.getString("lift_type") == body.optString("lift_type") && it.getInt("attempt") == body.optInt("attempt") }
            ?: return@route error(409, "Korotuslapun aika on päättynyt.")
        declare(window, body.getDouble("weightKg"))
        json(windowJson(window).put("weightKg", window.getDouble("weight_kg")))
    }

    onRelay("submit_attempt") { device, message ->
        callback {
            val window = declarationWindows().objects().firstOrNull {
                it.getString("windowId") == message.optString("correlationId") && it.getString("athlete_id") == device.optString("subject_id")
            }
            if (window == null || !window.isOpen()) RelayAnswer(false, "window_closed")
            else RelayAnswer(true).also { declare(window, message.getDouble("weightKg")) }
        }
    }
    // Plain acknowledgements, recorded in relayLog as every relay message is; the judge and jury
    // overlays' decisions are the official part's.
    for (type in listOf("overlay_closed", "companion_reminder_ack")) {
        onRelay(type) { _, _ -> callback { RelayAnswer(true) } }
    }

    route("POST", "/stub/declaration/open") { exchange ->
        json(
            openDeclarationWindow(
                exchange.query("athlete").orEmpty(), exchange.query("lift") ?: "bench", exchange.query("attempt")?.toInt() ?: 2,
                exchange.query("previous")?.toDouble() ?: 100.0, exchange.query("good") != "false",
                exchange.query("seconds")?.toLong() ?: 60L,
            ),
        )
    }

    route("POST", "/stub/declaration/close") { exchange ->
        json(closeDeclarationWindow(exchange.query("athlete").orEmpty()) ?: JSONObject())
    }

    route("POST", "/stub/overlay") { exchange ->
        json(pushOverlay(exchange.query("kind") ?: "reminder", exchange.query("role") ?: "declaration"))
    }

    route("POST", "/stub/relay/fail") { exchange ->
        failRelayCallbacks(exchange.query("count")?.toInt() ?: 1)
        json(JSONObject().put("relay_callback_failures", state.optInt("relay_callback_failures")))
    }
}
