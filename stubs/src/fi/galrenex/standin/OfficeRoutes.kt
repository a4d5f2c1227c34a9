// Plain stand-in for the competition server and the venue relay: the office part.
package fi.galrenex.standin

import org.json.JSONObject

/**
 * Appends a judge decision event to the decision history that GET /me/judge-history serves.
 * kind: "judge" or "developer"; device: the acting device; lift: the active lift.
 */
fun StandIn.recordDecisionHistory(kind: String, device: JSONObject, slot: String, decision: String, lift: JSONObject) {
}

internal fun StandIn.officeRoutes() {
}
