/*
 * Validates the judge side of the top-pause protocol: invitation links, server tokens and server
 * state JSON. A link is parsed into a SvryJudgeTarget. Each state response is checked field by
 * field and turned into a SvryJudgeSnapshot, which is timed with the caller's local receive time
 * and round trip. Any malformed or unexpected input fails through require or a JSONException. No
 * parsing step keeps state between calls.
 */
package fi.galrenex.declaration

import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom

internal object SvryJudgeProtocol {
    /**
     * Snapshot parsing requires the server's allowed commands to be a non-empty subset of this
     * set.
     */
    val commands = setOf("top_pause_start", "top_pause_resume", "top_pause_reset")
    private val hex64 = Regex("[0-9a-f]{64}")
    /**
     * Encodes 32 random bytes as 64 lowercase hex characters, the same shape that hex64 accepts.
     */
    fun proof() = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    fun target(raw: String): SvryJudgeTarget {
        require(raw.length <= 4096)
        val uri=URI(raw.trim())
        require(uri.scheme == "galrenex" && uri.host == "svry-judge" && uri.port == -1 && uri.rawUserInfo == null && uri.rawFragment == null && uri.path.isNullOrEmpty())
        val values=mutableMapOf<String,String>()
        // A missing or empty query gives one empty item, which has no '=' and so fails the check
        // below. Keys must be among the three names and must not repeat.
        for (item in (uri.rawQuery ?: "").split('&')) {
            val part=item.split('=',limit=2); require(part.size == 2)
            val key=URLDecoder.decode(part[0],"UTF-8"); require(key in setOf("backend","invite","cert_sha256") && key !in values); values[key]=URLDecoder.decode(part[1],"UTF-8")
        }
        val invitation=requireNotNull(values["invite"])
        require(hex64.matches(invitation))
        // The backend and invite keys are required, while cert_sha256 may be left out and is then
        // passed as an empty string.
        return SvryJudgeTarget(connection=JoinProtocol.connection(requireNotNull(values["backend"]),"",values["cert_sha256"].orEmpty()),invitation=invitation)
    }
    fun token(json: JSONObject): String {
        val value=json.getString("token"); require(hex64.matches(value)); return value
    }
    fun snapshot(json: JSONObject, received: Long, roundTrip: Long, expectedCompetition: String = "", expectedDevice: String = ""): SvryJudgeSnapshot {
        val caps=json.getJSONArray("capabilities").let { array -> (0 until array.length()).map { array.getString(it) } }
        // Capabilities must be exactly this single entry, in this order, with nothing extra.
        require(caps == listOf("svry.top_pause"))
        val roleCommands=json.getJSONArray("clock_commands").let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
        require(roleCommands.isNotEmpty() && commands.containsAll(roleCommands))
        val competition=json.getJSONObject("competition")
        val competitionId=json.getString("competition_id"); val deviceId=json.getString("device_id")
        require(competitionId.isNotBlank() && deviceId.isNotBlank() && competitionId == competition.getString("id"))
        if (expectedCompetition.isNotBlank()) require(expectedCompetition == competitionId)
        if (expectedDevice.isNotBlank()) require(expectedDevice == deviceId)
        require(competition.getString("discipline") == "reps" && competition.getString("phase") == "live")
        val active=competition.optJSONObject("active")
        val pause=active?.getJSONObject("top_pause")
        if (pause != null) {
            require(pause.getString("kind") == "svry_top_pause" && pause.getInt("limit_seconds") == 5)
            require(pause.getString("status") in setOf("ready","running","expired"))
        }
        // The deadline is null when there is no active pause or when the server sends an explicit
        // null.
        val deadline = if (pause==null || pause.isNull("deadline_at_ms")) null else pause.getLong("deadline_at_ms")
        val serverTime=json.getLong("server_time_ms")
        require(serverTime >= 0L && (deadline == null || deadline >= 0L))
        val revision=json.getLong("revision")
        require(revision >= 0L)
        // The sample is taken to lie half a (bounded) round trip before reception.
        val delay=roundTrip.coerceIn(0L,5000L)
        // For example, received 10000 with a round trip of 800 gives sampledElapsed 9600. A round
        // trip of 9000 is capped at 5000 and gives 7500.
        return SvryJudgeSnapshot(revision,competitionId,competition.getString("name"),deviceId,active?.getString("call_id").orEmpty(),active?.getString("name").orEmpty(),pause?.getLong("generation") ?: 0L,deadline,serverTime,received-delay/2,received,roleCommands)
    }
}
