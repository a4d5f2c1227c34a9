/*
 * Holds one join approval and turns it into JSON: the approval id sits at top level, and every
 * other field is nested under an assignment object, with the nested types serialized by their own
 * json methods.
 */
package fi.galrenex.declaration

import org.json.JSONObject

internal data class JoinApproval(
    val id: String,
    val subjectId: String,
    val subjectName: String,
    val actorKind: String,
    val competition: JoinCompetition,
    val sport: String,
    val readOnly: Boolean,
    val device: JoinDeviceGrant,
    val replacement: JoinReplacement? = null,
) {
    /**
     * A missing replacement is written as JSONObject.NULL, so the replacement key is always
     * present.
     */
    fun json(): JSONObject = JSONObject()
        .put("approval_id", id)
        .put(
            "assignment",
            JSONObject()
                .put("subject_id", subjectId)
                .put("subject_name", subjectName)
                .put("actor_kind", actorKind)
                .put("competition", competition.json())
                .put("sport", sport)
                .put("read_only", readOnly)
                .put("device", device.json())
                .put("replacement", replacement?.json() ?: JSONObject.NULL),
        )

    /**
     * Null whenever there is no replacement.
     */
    fun replacementWarning(completed: Boolean = false): String? =
        replacement?.warning(completed)
}
