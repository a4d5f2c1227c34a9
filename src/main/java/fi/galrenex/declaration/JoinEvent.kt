/*
 * Bundles a join target, competition and read-only flag, lifting the target's context id and sport
 * to top-level JSON keys.
 */
package fi.galrenex.declaration

import org.json.JSONObject

internal data class JoinEvent(
    val target: JoinTarget,
    val competition: JoinCompetition,
    val readOnly: Boolean
) {
    fun json() = JSONObject()
        .put("context_id", target.contextId)
        .put("sport", target.sport)
        .put("connection", target.connection.json())
        .put("competition", competition.json())
        .put("read_only", readOnly)
}
