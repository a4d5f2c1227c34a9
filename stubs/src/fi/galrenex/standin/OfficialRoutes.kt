// Plain stand-in for the competition server and the venue relay: the official panel's part.
package fi.galrenex.standin

import org.json.JSONObject

/** Adds the official state of GET /api/companion/me to [me] for an official device. */
fun StandIn.officialMe(device: JSONObject, me: JSONObject) {
}

internal fun StandIn.officialRoutes() {
}
