// Plain stand-in for the competition server and the venue relay: the SVRY judge clock (the printed
// invite, claim by invitation and proof, GET /me, the 5 s top-pause commands of POST /clock).
package fi.galrenex.standin

import java.security.SecureRandom
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject

private val random = SecureRandom()

private fun token64() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun StandIn.svry(): JSONObject = state.getJSONObject("svry")

/** The invite link of the seed's first invitation, as printed at start. */
fun StandIn.svryInviteLink(): String = "galrenex://svry-judge?backend=$backend&invite=" +
    svry().getJSONArray("invitations").getJSONObject(0).getString("invite") + "&cert_sha256=$pin"

/** The top pause of the active call by the server's clock: ready, running or expired. */
private fun pauseStatus(active: JSONObject): String = when {
    active.isNull("deadline_at_ms") -> "ready"
    active.getLong("deadline_at_ms") > System.currentTimeMillis() -> "running"
    else -> "expired"
}

/** The clock state as the judge's device reads it (GET /me, and the answer to claim and clock). */
private fun StandIn.svryMe(judge: JSONObject): JSONObject {
    val svry = svry()
    val competition = competition(svry.getString("competition_id"))!!
    val active = svry.getJSONObject("active")
    val pause = JSONObject().put("kind", "svry_top_pause").put("limit_seconds", 5).put("status", pauseStatus(active))
        .put("deadline_at_ms", active.get("deadline_at_ms")).put("generation", active.getLong("generation"))
    return JSONObject()
        .put("capabilities", JSONArray(listOf("svry.top_pause"))).put("clock_commands", judge.getJSONArray("clock_commands"))
        .put("competition_id", competition.getString("id")).put("device_id", judge.getString("device_id"))
        .put("revision", svry.getLong("revision")).put("server_time_ms", System.currentTimeMillis())
        .put("competition", JSONObject().put("id", competition.getString("id")).put("name", competition.getString("name"))
            .put("discipline", competition.getString("discipline")).put("phase", competition.getString("phase"))
            .put("active", JSONObject().put("call_id", active.getString("call_id"))
                .put("name", subjectName(active.getString("athlete_id"))).put("top_pause", pause)))
}

private fun StandIn.judge(exchange: Exchange): JSONObject? = exchange.request.getHeader("Authorization")
    ?.takeIf { it.startsWith("SvryJudge ") }?.removePrefix("SvryJudge ")
    ?.let { token -> svry().getJSONArray("judges").objects().firstOrNull { it.getString("token") == token } }

/** The top pause of the active call now: ready, running or expired. */
fun StandIn.topPauseStatus(): String = change { pauseStatus(svry().getJSONObject("active")) }

/** Lets the running top pause run out now, as its 5 s would. */
fun StandIn.expireTopPause(): JSONObject = change {
    svry().getJSONObject("active").put("deadline_at_ms", System.currentTimeMillis())
}

/** Applies the next clock command but drops its answer, as a lost venue connection would. */
fun StandIn.loseNextClockAnswer(): JSONObject = change { svry().put("lose_next_answer", true) }

internal fun StandIn.svryRoutes() {
    links["SVRY-tuomarikutsu"] = { svryInviteLink() }

    route("POST", "/api/strength_bench/judge/claim") { exchange ->
        val invite = exchange.body.getString("invitation")
        val proof = exchange.body.getString("proof")
        if (!proof.matches(Regex("[0-9a-f]{64}"))) return@route error(400, "bad_proof")
        val invitation = svry().getJSONArray("invitations").objects().firstOrNull { it.getString("invite") == invite }
            ?: return@route error(404, "unknown_invitation")
        val judges = svry().getJSONArray("judges")
        // A repeated claim with the same proof gets the same token; another proof is refused.
        val judge = judges.objects().firstOrNull { it.getString("invite") == invite } ?: JSONObject()
            .put("invite", invite).put("proof", proof).put("token", token64()).put("device_id", "svry-" + token64().take(12))
            .put("clock_commands", invitation.getJSONArray("clock_commands")).also { judges.put(it) }
        if (judge.getString("proof") != proof) return@route error(409, "invitation_claimed")
        json(svryMe(judge).put("token", judge.getString("token")))
    }

    route("GET", "/api/strength_bench/judge/me") { exchange ->
        json(svryMe(judge(exchange) ?: return@route error(401, "unauthorized")))
    }

    route("POST", "/api/strength_bench/judge/clock") { exchange ->
        val judge = judge(exchange) ?: return@route error(401, "unauthorized")
        val svry = svry()
        val active = svry.getJSONObject("active")
        val body = exchange.body
        val command = body.getString("command")
        val payload = body.getJSONObject("payload")
        val log = svry.getJSONArray("log")
        // The same command sent again (same request id) is answered, not applied twice.
        if (log.objects().any { it.getString("request_id") == payload.getString("request_id") }) return@route json(svryMe(judge))
        if (command !in judge.getJSONArray("clock_commands").strings()) return@route error(403, "command_not_allowed")
        if (body.getLong("revision") != svry.getLong("revision") || body.getString("competition_id") != svry.getString("competition_id") ||
            payload.getString("call_id") != active.getString("call_id")
        ) return@route error(409, "stale_revision")
        val status = pauseStatus(active)
        if (command == "top_pause_start" && status != "ready") return@route error(409, "pause_not_ready")
        val reason = payload.optString("reason").trim()
        if ((command == "top_pause_reset" || command == "top_pause_resume" && status == "expired") &&
            (!payload.optBoolean("confirm") || reason.isEmpty() || reason.length > 300)
        ) return@route error(400, "reason_required")
        if (command == "top_pause_start") active.put("deadline_at_ms", System.currentTimeMillis() + 5_000L)
        else active.put("deadline_at_ms", JSONObject.NULL).put("generation", active.getLong("generation") + 1)
        svry.put("revision", svry.getLong("revision") + 1)
        log.put(JSONObject().put("request_id", payload.getString("request_id")).put("command", command)
            .put("reason", reason).put("device_id", judge.getString("device_id")))
        val answer = json(svryMe(judge))
        if (svry.remove("lose_next_answer") == true) answer.setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else answer
    }

    route("POST", "/stub/svry/expire") { json(expireTopPause()) }

    route("POST", "/stub/svry/lose_answer") { json(loseNextClockAnswer()) }
}
