// Plain stand-in for the competition server and the venue relay: the athlete's own data and
// replay clips.
package fi.galrenex.standin

import org.json.JSONObject

/** The "athlete" object of GET /api/companion/me for a declaration device, or null. */
fun StandIn.athleteMe(device: JSONObject): JSONObject? = null

internal fun StandIn.replayRoutes() {
}
