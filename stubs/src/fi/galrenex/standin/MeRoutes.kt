// Plain stand-in for the competition server and the venue relay: GET /api/companion/me.
package fi.galrenex.standin

import org.json.JSONObject

internal fun StandIn.meRoutes() {
    route("GET", "/api/companion/me") { exchange ->
        val device = exchange.device() ?: return@route error(401, "unauthorized")
        if (device.getBoolean("read_only")) return@route error(403, "read_only")
        val me = JSONObject()
            .put("device", grantJson(device).put("device_id", device.getString("device_id"))
                .put("subject_id", device.getString("subject_id")).put("subject_name", device.getString("subject_name")))
            .put("competition", competition(device.getString("competition_id")))
        athleteMe(device)?.let { me.put("athlete", it) }
        officialMe(device, me)
        json(me)
    }
}
