/*
 * Competition id, name and date, serialized as a flat JSON object.
 */
package fi.galrenex.declaration

import org.json.JSONObject

data class JoinCompetition(val id: String, val name: String, val date: String) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("date", date)
}
