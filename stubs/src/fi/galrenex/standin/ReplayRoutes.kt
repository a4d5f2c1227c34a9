// Plain stand-in for the competition server and the venue relay: the athlete's own data and
// replay clips. Clip metadata comes from the seed's "replay_clips"; each clip's file is generated
// here, size_bytes long unless an admin call replaced it.
package fi.galrenex.standin

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private fun StandIn.replayClip(clipId: String): JSONObject =
    requireNotNull(state.optJSONArray("replay_clips").objects().firstOrNull { it.getJSONObject("clip").getString("clip_id") == clipId }) {
        "unknown clip"
    }

/** The "athlete" object of GET /api/companion/me for a declaration device, or null. */
fun StandIn.athleteMe(device: JSONObject): JSONObject? {
    if ("declaration" !in device.getJSONArray("roles").strings()) return null
    val athlete = state.optJSONArray("athletes").objects().firstOrNull { it.getString("id") == device.getString("subject_id") }
        ?: return null
    val clips = state.optJSONArray("replay_clips").objects().filter {
        val clip = it.getJSONObject("clip")
        !it.optBoolean("withdrawn") && clip.getString("competitor_id") == athlete.getString("id") &&
            clip.getString("competition_id") == device.getString("competition_id")
    }
    return JSONObject(athlete.toString()).put("replay_clips", JSONArray(clips.map { JSONObject().put("clip", it.getJSONObject("clip")) }))
}

/** Takes a clip off its athlete's list; its file is still served by id. */
fun StandIn.withdrawReplayClip(clipId: String): JSONObject = change { replayClip(clipId).put("withdrawn", true) }

/** Replaces a clip's file by one of [bytes] bytes; the listing still declares size_bytes. */
fun StandIn.replaceReplayFile(clipId: String, bytes: Int): JSONObject = change { replayClip(clipId).put("file_bytes", bytes) }

internal fun StandIn.replayRoutes() {
    route("GET", "/api/public/replay_clips/([0-9a-f-]{36})") { exchange ->
        val entry = runCatching { replayClip(exchange.groups[0]) }.getOrNull() ?: return@route error(404, "unknown_clip")
        val clip = entry.getJSONObject("clip")
        val size = entry.optInt("file_bytes", clip.getInt("size_bytes"))
        MockResponse().setHeader("Content-Type", clip.getString("mime_type"))
            .setBody(Buffer().write(ByteArray(size) { (it % 251).toByte() }))
    }

    route("POST", "/stub/replay/withdraw") { exchange -> json(withdrawReplayClip(exchange.query("clip").orEmpty())) }

    route("POST", "/stub/replay/file") { exchange ->
        json(replaceReplayFile(exchange.query("clip").orEmpty(), exchange.query("bytes").orEmpty().toInt()))
    }
}
