// Plain stand-in for the competition server and the venue relay: the official panel's part (the
// official state of /me, judge and developer decisions, jury votes and pause, the attempt-time
// expiry, the judge and jury overlays' decisions over the relay, and the admin calls for the active
// lift, a break, a technical pause and a time expiry).
package fi.galrenex.standin

import org.json.JSONArray
import org.json.JSONObject

private val judgeSlots = listOf("judge_left", "judge_main", "judge_right")
private val officialRoles = judgeSlots + listOf("jury", "developer")
/** The panel's lights, and the judge overlay's good, no lift and no attempt. */
private val judgeDecisions = setOf("good", "red", "red+yellow", "red+blue", "no_lift", "no_attempt")
private val liftLabels = mapOf("squat" to "Jalkakyykky", "bench" to "Penkkipunnerrus", "deadlift" to "Maastanosto")

/** The official role that /me presents: the grant's first official role, or null. */
private fun officialRole(device: JSONObject): String? = roles(device).firstOrNull { it in officialRoles }

private fun roles(device: JSONObject): List<String> = device.getJSONArray("roles").strings()

/** The slot (0..2) of the judge role that the device holds, or -1. */
private fun judgeSlot(device: JSONObject): Int = judgeSlots.indexOfFirst { it in roles(device) }

private fun StandIn.athlete(id: String): JSONObject = state.getJSONArray("athletes").objects().first { it.getString("id") == id }

private fun liftKey(lift: JSONObject) = "${lift.getString("competitor_id")}-${lift.getString("lift_type")}-${lift.getInt("attempt")}"

private fun StandIn.stateChanged() = push("state_changed", JSONObject())

/** Adds the official state of GET /api/companion/me to [me] for an official device. */
fun StandIn.officialMe(device: JSONObject, me: JSONObject) {
    val capabilities = me.optJSONObject("capabilities") ?: JSONObject().also { me.put("capabilities", it) }
    capabilities.put("developer_official_panel", "developer" in roles(device))
    official(device)?.let { me.put("official", it) }
}

private fun StandIn.official(device: JSONObject): JSONObject? {
    val role = officialRole(device) ?: return null
    val official = JSONObject()
        .put("role", role).put("role_label", grantJson(device).getJSONObject("role_labels").getString(role))
        .put("subject", JSONObject().put("id", device.getString("subject_id")).put("name", device.getString("subject_name")))
        .put("capabilities", JSONObject().put("manage_official_devices", canCoordinateOfficials(device)))
        .put("competition_flow", competitionFlow())
    state.optJSONObject("attempt_time_expiry")?.let { expiry ->
        // Pending only for a device that has not confirmed it yet.
        val confirmed = device.getString("device_id") in expiry.getJSONArray("confirmed_by").strings()
        val status = expiry.getString("status").takeUnless { it == "pending" && confirmed } ?: "confirmed"
        official.put("attempt_time_expiry", JSONObject(expiry.toString()).apply { remove("confirmed_by") }.put("status", status))
    }
    // A device granted developer sees every decision, as its developer panel corrects them.
    val viewer = if ("developer" in roles(device)) "developer" else role
    state.optJSONObject("active_lift")?.let { official.put("active_lift", liftView(it, viewer)) }
    when (role) {
        "jury" -> {
            official.put("jury_status", juryStatus().put("paused", device.optBoolean("jury_paused")))
            openReview()?.let { official.put("jury_review", reviewView(it, device)) }
        }
        "developer" -> official.put(
            "judge_history_count",
            state.optJSONArray("judge_history").objects().count { it.getString("competition_id") == device.getString("competition_id") },
        )
        else -> official.put("judge_slot", judgeSlots.indexOf(role))
    }
    return official
}

/** The flow with the break's remaining seconds as of now. */
private fun StandIn.competitionFlow(): JSONObject {
    val flow = JSONObject(state.getJSONObject("competition_flow").toString())
    val breakContext = flow.getJSONObject("break_context")
    breakContext.optLong("ends_at").takeIf { it > 0L }?.let {
        breakContext.put("remaining_seconds", (it - System.currentTimeMillis() / 1000L).coerceAtLeast(0L))
    }
    return flow
}

/** The lift as [role] sees it: before the reveal a judge sees only its own decision, others "submitted". */
private fun StandIn.liftView(lift: JSONObject, role: String): JSONObject {
    val athlete = athlete(lift.getString("competitor_id"))
    val view = JSONObject(lift.toString())
        .put("name", athlete.getString("name")).put("lot_no", athlete.getInt("lot")).put("club_name", athlete.getString("club"))
        .put("category_id", athlete.getJSONObject("category").getString("weight_class"))
    val decisions = lift.getJSONArray("decisions")
    if (!lift.getBoolean("decisions_revealed") && role != "developer") {
        view.put("decisions", JSONArray((0..2).map { if (decisions.isNull(it) || judgeSlots[it] == role) decisions.get(it) else "submitted" }))
    }
    return view
}

private fun StandIn.juryStatus(): JSONObject {
    val configured = state.getInt("jury_size")
    val active = devices().objects().count { !it.optBoolean("revoked") && "jury" in roles(it) && !it.optBoolean("jury_paused") }
    return JSONObject().put("configured_size", configured).put("active_count", active).put("quorum", active >= 2)
        .put("exceptional_two_member_jury", configured == 2)
}

private fun StandIn.requiredVotes() = state.getInt("jury_size") / 2 + 1

private fun StandIn.openReview(): JSONObject? = state.optJSONObject("jury_review")?.takeIf { it.getString("status") == "open" }

private fun StandIn.reviewView(review: JSONObject, device: JSONObject): JSONObject {
    val votes = review.getJSONObject("votes")
    val own = votes.optJSONObject(device.getString("device_id"))
    return JSONObject(review.toString()).apply { remove("votes"); remove("status") }
        .put("submitted_count", votes.length()).put("required_count", requiredVotes()).put("quorum", juryStatus().getBoolean("quorum"))
        .put("own_vote", own?.getString("decision").orEmpty()).put("own_reason", own?.getString("reason").orEmpty())
}

/** The companion overlay payload of [kind] for [lift], as the relay sends it. */
private fun StandIn.overlayPayload(kind: String, id: String, lift: JSONObject): JSONObject {
    val athlete = athlete(lift.getString("competitor_id"))
    val sport = state.getJSONArray("contexts").objects().first { it.getString("competition") == athlete.getString("competition_id") }
    return JSONObject().put("overlayKind", kind).put("correlationId", id)
        .put("athleteId", athlete.getString("id")).put("athleteName", athlete.getString("name")).put("sport", sport.getString("sport"))
        .put("liftLabel", liftLabels.getValue(lift.getString("lift_type"))).put("attemptNumber", lift.getInt("attempt"))
        .put("weightKg", lift.getDouble("weight"))
}

/** Stores [decision] in [slot] and the history; once all three are in, reveals the result and a 2-1 split opens a jury review. */
private fun StandIn.decide(kind: String, device: JSONObject, lift: JSONObject, slot: Int, decision: String) {
    val decisions = lift.getJSONArray("decisions").put(slot, decision)
    recordDecisionHistory(kind, device, judgeSlots[slot], decision, liftView(lift, "developer"))
    if ((0..2).none(decisions::isNull)) {
        val wasRevealed = lift.getBoolean("decisions_revealed")
        val good = (0..2).count { decisions.getString(it) == "good" }
        lift.put("decisions_revealed", true).put("result", if (good >= 2) "good" else "no_lift")
        val result = overlayPayload("result", "result-" + liftKey(lift), lift).put("decisions", decisions)
            .put("result", lift.getString("result")).put("countdownSeconds", 3).put("durationMs", 3000)
        push("attempt_result_revealed", result) { officialRole(it) != null }
        if (!wasRevealed && good in 1..2) {
            val review = JSONObject().put("id", "review-" + liftKey(lift)).put("status", "open")
                .put("competitor_id", lift.getString("competitor_id"))
                .put("competitor_name", athlete(lift.getString("competitor_id")).getString("name"))
                .put("lift_type", lift.getString("lift_type")).put("attempt", lift.getInt("attempt"))
                .put("weight", lift.getDouble("weight")).put("votes", JSONObject())
            state.put("jury_review", review)
            push("jury_review_ready", juryOverlay(review)) { "jury" in roles(it) }
        }
    }
    stateChanged()
}

/** The active lift that the request names, or null when another one is active. */
private fun StandIn.namedLift(body: JSONObject): JSONObject? = state.optJSONObject("active_lift")?.takeIf {
    it.getString("competitor_id") == body.optString("competitor_id") && it.getString("lift_type") == body.optString("lift_type") &&
        it.getInt("attempt") == body.optInt("attempt")
}

/** The lift that a judge overlay's message names, as the panel's requests name it. */
private fun overlayLift(message: JSONObject): JSONObject = JSONObject().put("competitor_id", message.optString("athleteId"))
    .put("lift_type", liftLabels.entries.firstOrNull { it.value == message.optString("liftLabel") }?.key)
    .put("attempt", message.optInt("attemptNumber"))

/** A judge's [decision] in its own slot on the active lift that [named] names: null when stored, else the refusal (HTTP status, reason). */
private fun StandIn.judgeDecision(device: JSONObject, named: JSONObject, decision: String): Pair<Int, String>? {
    val slot = judgeSlot(device)
    if (slot < 0) return 403 to "not_a_judge"
    if (decision !in judgeDecisions) return 400 to "invalid_decision"
    val lift = namedLift(named) ?: return 409 to "lift_changed"
    val flow = competitionFlow()
    return when {
        lift.getBoolean("decisions_revealed") -> 409 to "decisions_locked"
        flow.getString("competition_phase") == "break" || flow.getJSONObject("technical_pause").getBoolean("active") ->
            409 to "competition_paused"
        else -> {
            decide("judge", device, lift, slot, decision)
            null
        }
    }
}

/** A jury member's vote on the open review [reviewId]: null when counted, else the refusal (HTTP status, reason). */
private fun StandIn.juryVote(device: JSONObject, reviewId: String, decision: String, reason: String): Pair<Int, String>? {
    if ("jury" !in roles(device)) return 403 to "not_jury"
    val review = openReview()?.takeIf { it.getString("id") == reviewId } ?: return 409 to "review_closed"
    if (device.optBoolean("jury_paused") || !juryStatus().getBoolean("quorum")) return 409 to "no_quorum"
    if (decision !in setOf("good", "no_lift")) return 400 to "invalid_decision"
    val votes = review.getJSONObject("votes")
    votes.put(device.getString("device_id"), JSONObject().put("decision", decision).put("reason", reason))
    if (votes.keys().asSequence().count { votes.getJSONObject(it).getString("decision") == decision } >= requiredVotes()) {
        review.put("status", "resolved").put("decision", decision)
        push("jury_review_resolved", JSONObject().put("review_id", review.getString("id")).put("decision", decision)) {
            officialRole(it) != null
        }
    }
    stateChanged()
    return null
}

/** The relay's answer to an official decision: accepted, or refused with the reason the panel's call would give. */
private fun relayAnswer(refusal: Pair<Int, String>?) = RelayAnswer(refusal == null, refusal?.second.orEmpty())

/** The jury overlay of [review], whose lift it names as a lift does. */
private fun StandIn.juryOverlay(review: JSONObject): JSONObject =
    overlayPayload("jury", review.getString("id"), review).put("jurySize", state.getInt("jury_size"))

/** The jury overlay of the open review, as /stub/overlay?kind=jury pushes it. */
fun StandIn.openJuryOverlay(): JSONObject = change { juryOverlay(requireNotNull(openReview()) { "no_open_review" }) }

/** The judge overlay of the active lift, as /stub/overlay?kind=judge pushes it. */
fun StandIn.judgeOverlay(): JSONObject = change {
    val lift = requireNotNull(state.optJSONObject("active_lift")) { "no_active_lift" }
    overlayPayload("judge", "judge-" + liftKey(lift), lift)
        .put("title", "Tuomaripäätös").put("message", "Anna päätös heti suorituksen päätyttyä.")
        .put("reasons", JSONArray(listOf("Syvyys", "Merkit", "Tangon liike", "Muu")))
}

private fun StandIn.resolveExpiry(expiry: JSONObject, resolution: String) {
    expiry.put("status", "resolved").put("resolution", resolution)
    push("attempt_time_expiry_resolved", JSONObject().put("expiryId", expiry.getString("id"))) { officialRole(it) != null }
    stateChanged()
}

/** Makes an attempt the active lift with no decisions (or none for a blank [competitorId]); ends any time expiry. */
fun StandIn.setActiveLift(
    competitorId: String, liftType: String = "squat", attempt: Int = 1, weight: Double = 0.0, bodyWeight: Double = 0.0,
    setup: JSONObject = JSONObject(),
): JSONObject? = change {
    state.remove("attempt_time_expiry")
    val lift = if (competitorId.isBlank()) null else JSONObject()
        .put("competitor_id", athlete(competitorId).getString("id")).put("lift_type", liftType).put("attempt", attempt)
        .put("weight", weight).put("body_weight", bodyWeight).put("setup", setup)
        .put("decisions", JSONArray().put(JSONObject.NULL).put(JSONObject.NULL).put(JSONObject.NULL)).put("decisions_revealed", false)
    if (lift == null) state.remove("active_lift") else state.put("active_lift", lift)
    stateChanged()
    lift
}

/** Starts a break with a countdown of [seconds]; judging is locked until [resumeCompetition]. */
fun StandIn.startBreak(seconds: Long, reason: String = "", nextGroupName: String = "", nextLiftType: String = ""): JSONObject = change {
    val flow = state.getJSONObject("competition_flow").put("competition_phase", "break").put(
        "break_context",
        JSONObject().put("kind", "break").put("reason", reason).put("ends_at", System.currentTimeMillis() / 1000L + seconds)
            .put("next_group_name", nextGroupName).put("next_lift_type", nextLiftType),
    )
    stateChanged()
    flow
}

/** Starts a technical pause; judging is locked until [resumeCompetition]. */
fun StandIn.startTechnicalPause(note: String = ""): JSONObject = change {
    val flow = state.getJSONObject("competition_flow").put("technical_pause", JSONObject().put("active", true).put("note", note))
    stateChanged()
    flow
}

fun StandIn.resumeCompetition(): JSONObject = change {
    val flow = state.getJSONObject("competition_flow").put("competition_phase", "competition_live")
        .put("break_context", JSONObject()).put("technical_pause", JSONObject().put("active", false))
    stateChanged()
    flow
}

/** The attempt time of the active lift runs out: a pending expiry that the judges resolve. */
fun StandIn.expireAttemptTime(): JSONObject = change {
    val lift = requireNotNull(state.optJSONObject("active_lift")) { "no_active_lift" }
    val expiry = JSONObject().put("id", "expiry-" + liftKey(lift)).put("status", "pending")
        .put("competitor_name", athlete(lift.getString("competitor_id")).getString("name"))
        .put("lift_type", lift.getString("lift_type")).put("attempt", lift.getInt("attempt")).put("confirmed_by", JSONArray())
    state.put("attempt_time_expiry", expiry)
    val payload = overlayPayload("time_expired", expiry.getString("id"), lift)
        .put("expiryId", expiry.getString("id")).put("liftType", lift.getString("lift_type"))
    push("attempt_time_expired", payload) { officialRole(it) != null }
    stateChanged()
    expiry
}

internal fun StandIn.officialRoutes() {
    route("POST", "/api/companion/me/judge-decision") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        judgeDecision(device, exchange.body, exchange.body.optString("decision"))?.let { (status, reason) -> error(status, reason) }
            ?: json(JSONObject().put("official", official(device)))
    }

    onRelay("judge_overlay_decision") { device, message ->
        callback { relayAnswer(judgeDecision(device, overlayLift(message), message.optString("decision"))) }
    }

    route("POST", "/api/companion/me/developer-judge-decision") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if ("developer" !in roles(device)) return@route error(403, "not_a_developer")
        val slot = exchange.body.getInt("judge_slot")
        val decision = exchange.body.getString("decision")
        require(slot in 0..2 && decision in judgeDecisions) { "invalid_decision" }
        val lift = namedLift(exchange.body) ?: return@route error(409, "lift_changed")
        decide("developer", device, lift, slot, decision)
        json(JSONObject().put("official", official(device)))
    }

    route("POST", "/api/companion/me/jury-vote") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        val body = exchange.body
        juryVote(device, body.optString("review_id"), body.optString("decision"), body.optString("reason"))
            ?.let { (status, reason) -> error(status, reason) } ?: json(JSONObject().put("official", official(device)))
    }

    onRelay("jury_overlay_decision") { device, message ->
        callback {
            relayAnswer(juryVote(device, message.optString("correlationId"), message.optString("decision"), message.optString("reason")))
        }
    }

    route("POST", "/api/companion/me/jury-status") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if ("jury" !in roles(device)) return@route error(403, "not_jury")
        device.put("jury_paused", exchange.body.getBoolean("paused"))
        stateChanged()
        json(JSONObject().put("official", official(device)))
    }

    route("POST", "/api/companion/me/attempt-time-expiry") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        val roles = roles(device)
        if (officialRole(device) == null) return@route error(403, "not_an_official")
        val expiry = state.optJSONObject("attempt_time_expiry")
            ?.takeIf { it.getString("id") == exchange.body.optString("expiry_id") && it.getString("status") == "pending" }
            ?: return@route error(409, "expiry_resolved")
        val lift = state.getJSONObject("active_lift")
        val decisions = lift.getJSONArray("decisions")
        when (exchange.body.getString("action")) {
            // Each judge confirms the no-lift in its own slot, a developer in every open slot; the jury only acknowledges.
            "confirm_no_lift" -> {
                expiry.getJSONArray("confirmed_by").put(device.getString("device_id"))
                when {
                    judgeSlot(device) >= 0 -> decide("judge", device, lift, judgeSlot(device), "no_attempt")
                    "developer" in roles -> (0..2).filter(decisions::isNull).forEach { decide("developer", device, lift, it, "no_attempt") }
                }
                if ((0..2).none(decisions::isNull)) resolveExpiry(expiry, "confirm_no_lift")
            }
            // The lift is judged as usual: the no-lift confirmations are dropped.
            "started_in_time" -> {
                if ("judge_main" !in roles && "developer" !in roles) return@route error(403, "not_main_judge")
                (0..2).filter { decisions.optString(it) == "no_attempt" }.forEach { decisions.put(it, JSONObject.NULL) }
                resolveExpiry(expiry, "started_in_time")
            }
            else -> return@route error(400, "invalid_action")
        }
        json(JSONObject().put("official", official(device)))
    }

    route("POST", "/stub/official/active-lift") { exchange ->
        val lift = setActiveLift(
            exchange.query("competitor").orEmpty(), exchange.query("lift_type") ?: "squat", exchange.query("attempt")?.toInt() ?: 1,
            exchange.query("weight")?.toDouble() ?: 0.0, exchange.query("body_weight")?.toDouble() ?: 0.0,
            JSONObject(exchange.query("setup") ?: "{}"),
        )
        json(JSONObject().put("active_lift", lift ?: JSONObject.NULL))
    }

    route("POST", "/stub/official/break") { exchange ->
        val flow = startBreak(
            exchange.query("seconds")?.toLong() ?: 600L, exchange.query("reason").orEmpty(),
            exchange.query("next_group").orEmpty(), exchange.query("next_lift_type").orEmpty(),
        )
        json(JSONObject().put("competition_flow", flow))
    }

    route("POST", "/stub/official/technical-pause") { exchange ->
        json(JSONObject().put("competition_flow", startTechnicalPause(exchange.query("note").orEmpty())))
    }

    route("POST", "/stub/official/resume") { json(JSONObject().put("competition_flow", resumeCompetition())) }

    route("POST", "/stub/official/time-expiry") { json(JSONObject().put("attempt_time_expiry", expireAttemptTime())) }
}
