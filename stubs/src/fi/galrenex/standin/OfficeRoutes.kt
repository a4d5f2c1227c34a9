// Plain stand-in for the competition server and the venue relay: the office part (official
// messages, coordination of officials, official device management, the decision history).
package fi.galrenex.standin

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private val judgeSeats = listOf("judge_left", "judge_main", "judge_right")
private val officialRoles = judgeSeats + "jury"

private fun StandIn.list(key: String): JSONArray = state.optJSONArray(key) ?: JSONArray().also { state.put(key, it) }

private fun JSONObject.roles(): List<String> = getJSONArray("roles").strings()

/** Whether the device's person coordinates officials and manages their devices (seed "coordinators"). */
fun StandIn.canCoordinateOfficials(device: JSONObject): Boolean =
    device.getString("subject_id") in state.optJSONArray("coordinators").strings()

/** The judge and jury registry: officials of a judge or jury role, as {id, name}. */
private fun StandIn.judges(): JSONArray = JSONArray(
    state.optJSONArray("officials").objects().filter { it.getString("role") in officialRoles }
        .map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) },
)

/**
 * Appends a judge decision event to the decision history that GET /me/judge-history serves.
 * kind: "judge" or "developer"; device: the acting device; slot: the judge seat's role
 * ("judge_left", ...); lift: the active lift (competitor_id, name, lift_type, attempt, weight,
 * decisions).
 */
fun StandIn.recordDecisionHistory(kind: String, device: JSONObject, slot: String, decision: String, lift: JSONObject): Unit = change {
    val history = list("judge_history")
    val seat = judgeSeats.indexOf(slot)
    val previous = history.objects().lastOrNull {
        it.getString("competitor_id") == lift.optString("competitor_id") && it.getString("lift_type") == lift.optString("lift_type") &&
            it.getInt("attempt") == lift.optInt("attempt") && it.getInt("judge_slot") == seat
    }?.getString("decision").orEmpty()
    val decisions = lift.optJSONArray("decisions")
    history.put(
        JSONObject().put("id", "jh-${history.length() + 1}").put("competition_id", device.getString("competition_id"))
            .put("created_at", Instant.now().toString())
            .put("competitor_id", lift.optString("competitor_id")).put("competitor_name", lift.optString("name"))
            .put("lift_type", lift.optString("lift_type")).put("attempt", lift.optInt("attempt"))
            .put("weight", lift.opt("weight") ?: JSONObject.NULL)
            .put("judge_slot", seat).put("decision", decision).put("previous_decision", previous)
            .put("changed", previous.isNotEmpty() && previous != decision).put("override", kind == "developer")
            .put("row_complete", (0..2).all { it == seat || decisions?.isNull(it) == false })
            .put(
                "actor",
                JSONObject().put("role", device.getString("role")).put("name", device.getString("subject_name"))
                    .put("username", device.getString("user_name")).put("device_id", device.getString("device_id")),
            ),
    )
}

/** Whether [device] sees [message]: its sender, or a device in the message's recipient scope. */
private fun sees(device: JSONObject, message: JSONObject): Boolean {
    if (message.getString("competition_id") != device.getString("competition_id")) return false
    if (message.getString("sender_device_id") == device.getString("device_id")) return true
    val roles = device.roles()
    return when (message.getString("recipient_scope")) {
        "public" -> true
        "officials" -> roles.any { it in officialRoles || it == "developer" }
        "judges" -> roles.any { it in judgeSeats }
        "jury" -> "jury" in roles
        "judge", "athlete" -> message.getString("recipient_subject_id") == device.getString("subject_id")
        "direct" -> message.getString("recipient_device_id") == device.getString("device_id")
        else -> false
    }
}

private fun StandIn.allowedScopes(device: JSONObject): List<String> {
    val scopes = state.optJSONObject("message_scopes") ?: JSONObject()
    return device.roles().flatMap { scopes.optJSONArray(it).strings() }.distinct()
}

private fun StandIn.messageSubjects(device: JSONObject): JSONObject = JSONObject()
    .put(
        "athletes",
        JSONArray(
            state.optJSONArray("athletes").objects().filter { it.getString("competition_id") == device.getString("competition_id") }
                .map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("lot_no", it.optInt("lot")) },
        ),
    )
    .put("judges", judges())

private fun StandIn.coordinationChanged(item: JSONObject) {
    val payload = JSONObject().put("id", item.getString("id")).put("status", item.getString("status"))
    push("official_coordination_updated", payload) {
        canCoordinateOfficials(it) || it.getString("subject_id") == item.getString("recipient_judge_id")
    }
}

private fun StandIn.officialDevices(manager: JSONObject): List<JSONObject> = devices().objects().filter {
    it.getString("competition_id") == manager.getString("competition_id") && !it.optBoolean("revoked") &&
        it.roles().any { role -> role in officialRoles }
}

internal fun StandIn.officeRoutes() {
    route("GET", "/api/companion/messages") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        json(
            JSONObject().put("allowed_recipients", JSONArray(allowedScopes(device)))
                .put("subjects", messageSubjects(device))
                .put("messages", JSONArray(list("messages").objects().filter { sees(device, it) })),
        )
    }

    route("POST", "/api/companion/messages") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        val messages = list("messages")
        val body = exchange.body.optString("body").trim()
        if (body.isEmpty()) return@route error(400, "empty_body")
        val message = JSONObject().put("id", "msg-${messages.length() + 1}")
            .put("competition_id", device.getString("competition_id")).put("sender_device_id", device.getString("device_id"))
            .put("sender_name", device.getString("subject_name").ifEmpty { device.getString("user_name") })
            .put("created_at", Instant.now().toString()).put("body", body)
        val replyToId = exchange.body.optString("reply_to_id")
        if (replyToId.isNotEmpty()) {
            val original = messages.objects().firstOrNull { it.getString("id") == replyToId && sees(device, it) }
                ?: return@route error(404, "unknown_message")
            message.put("recipient_scope", "direct").put("recipient_device_id", original.getString("sender_device_id"))
                .put("reply_to", JSONObject().put("id", replyToId).put("sender_name", original.getString("sender_name")).put("body", original.getString("body")))
        } else {
            val scope = exchange.body.optString("recipient_scope")
            if (scope !in allowedScopes(device)) return@route error(403, "scope_not_allowed")
            val target = exchange.body.optString("recipient_subject_id")
            if ((scope == "athlete" || scope == "judge") &&
                messageSubjects(device).getJSONArray(scope + "s").objects().none { it.getString("id") == target }
            ) return@route error(400, "recipient_subject_required")
            message.put("recipient_scope", scope).put("recipient_subject_id", target)
                .put("category", exchange.body.optString("category", "general"))
        }
        messages.put(message)
        push("companion_message", message) { sees(it, message) }
        json(JSONObject().put("message", message), 201)
    }

    route("GET", "/api/companion/me/coordination") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        val coordinator = canCoordinateOfficials(device)
        val subjectId = device.getString("subject_id")
        val items = list("coordination").objects().filter {
            coordinator || (subjectId.isNotEmpty() && it.getString("recipient_judge_id") == subjectId)
        }
        json(
            JSONObject().put("can_coordinate_officials", coordinator).put("viewer_subject_id", subjectId)
                .put("judges", judges()).put("task_roles", list("task_roles"))
                .put("competition", competitionSummary(device.getString("competition_id")))
                .put("items", JSONArray(items)),
        )
    }

    route("POST", "/api/companion/me/coordination") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if (!canCoordinateOfficials(device)) return@route error(403, "forbidden")
        val request = exchange.body
        val judge = judges().objects().firstOrNull { it.getString("id") == request.optString("judge_id") }
            ?: return@route error(400, "unknown_judge")
        val body = request.optString("body").trim()
        if (body.isEmpty()) return@route error(400, "empty_body")
        val kind = request.optString("kind")
        val taskRole = request.optString("task_role")
        if (kind == "assignment" && list("task_roles").objects().none { it.getString("id") == taskRole }) {
            return@route error(400, "unknown_task_role")
        }
        val items = list("coordination")
        val item = JSONObject().put("id", "co-${items.length() + 1}")
            .put("kind", if (kind == "assignment") kind else "message").put("status", "sent")
            .put("sender_name", device.getString("subject_name")).put("recipient_judge_id", judge.getString("id"))
            .put("competition_name", request.optString("competition_name")).put("competition_date", request.optString("competition_date"))
            .put("task_role", taskRole).put("body", body).put("sync_to_competition", request.optBoolean("sync_to_competition"))
            .put("manager_note", "").put("response_note", "")
        items.put(item)
        coordinationChanged(item)
        json(JSONObject().put("item", item), 201)
    }

    fun item(exchange: Exchange): JSONObject? = list("coordination").objects().firstOrNull { it.getString("id") == exchange.groups[0] }

    route("PATCH", "/api/companion/me/coordination/([^/]+)") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if (!canCoordinateOfficials(device)) return@route error(403, "forbidden")
        val item = item(exchange) ?: return@route error(404, "unknown_item")
        for (field in listOf("status", "manager_note")) if (exchange.body.has(field)) item.put(field, exchange.body.getString(field).trim())
        coordinationChanged(item)
        json(JSONObject().put("item", item))
    }

    route("POST", "/api/companion/me/coordination/([^/]+)/respond") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        val item = item(exchange) ?: return@route error(404, "unknown_item")
        if (item.getString("recipient_judge_id") != device.getString("subject_id")) return@route error(403, "forbidden")
        item.put("status", exchange.body.getString("status")).put("response_note", exchange.body.optString("response_note").trim())
        coordinationChanged(item)
        json(JSONObject().put("item", item))
    }

    route("GET", "/api/companion/me/official-devices") { exchange ->
        val manager = exchange.device() ?: return@route error(401, "unauthorized")
        if (!canCoordinateOfficials(manager)) return@route error(403, "forbidden")
        val devices = officialDevices(manager).map {
            JSONObject().put("device_id", it.getString("device_id")).put("device_name", it.getString("device_name"))
                .put("role", it.getString("role"))
                .put("role_label", grantJson(it).getJSONObject("role_labels").getString(it.getString("role")))
                .put("subject_id", it.getString("subject_id")).put("subject_name", it.getString("subject_name"))
                .put("online", isOnline(it.getString("token")))
        }
        json(JSONObject().put("devices", JSONArray(devices)).put("judges", judges()))
    }

    route("PATCH", "/api/companion/me/official-devices/([^/]+)") { exchange ->
        val manager = exchange.device() ?: return@route error(401, "unauthorized")
        if (!canCoordinateOfficials(manager)) return@route error(403, "forbidden")
        val device = officialDevices(manager).firstOrNull { it.getString("device_id") == exchange.groups[0] }
            ?: return@route error(404, "unknown_device")
        val judge = judges().objects().firstOrNull { it.getString("id") == exchange.body.optString("subject_id") }
            ?: return@route error(400, "unknown_judge")
        device.put("subject_id", judge.getString("id")).put("subject_name", judge.getString("name"))
        val payload = JSONObject().put("device_id", device.getString("device_id"))
            .put("subject_id", judge.getString("id")).put("subject_name", judge.getString("name"))
        push("pairing_updated", payload) { it === device }
        json(JSONObject().put("device", payload))
    }

    route("GET", "/api/companion/me/judge-history") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if ("developer" !in device.roles()) return@route error(403, "forbidden")
        val events = list("judge_history").objects().filter { it.getString("competition_id") == device.getString("competition_id") }
        val limit = exchange.query("limit")?.toIntOrNull() ?: events.size
        json(
            JSONObject().put("total_count", events.size).put("events", JSONArray(events.takeLast(limit)))
                .put("competition", competitionSummary(device.getString("competition_id"))),
        )
    }
}
