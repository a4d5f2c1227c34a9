/*
 * Holds the roles a server granted to a device, with per-role labels, linked subject ids and
 * names, and a camera slot. json() writes these fields under snake_case keys. summary() renders
 * them as Finnish display text, one line per granted role followed by an optional camera line.
 */
package fi.galrenex.declaration

import org.json.JSONArray
import org.json.JSONObject

internal data class JoinDeviceGrant(
    val role: String,
    val roles: List<String>,
    val roleLabels: Map<String, String>,
    val roleSubjects: Map<String, String>,
    val roleSubjectNames: Map<String, String>,
    val cameraSlot: String
) {
    fun json() = JSONObject()
        .put("role", role)
        .put("roles", JSONArray(roles))
        .put("role_labels", JSONObject(roleLabels))
        .put("role_subjects", JSONObject(roleSubjects))
        .put("role_subject_names", JSONObject(roleSubjectNames))
        .put("camera_slot", cameraSlot)

    fun summary() = buildString {
        append("Palvelimen myontamat roolit:")
        roles.forEach { role ->
            append("\n- ")
            // A label from the server takes precedence; JoinProtocol.deviceRoleLabel supplies the
            // fallback when roleLabels has no entry for the role.
            append(roleLabels[role] ?: JoinProtocol.deviceRoleLabel(role))
            val subjectId = roleSubjects[role].orEmpty()
            val subjectName = roleSubjectNames[role].orEmpty()
            // The suffix depends on which of name and id are non-blank: name "A" with id "7" gives
            // ": A (7)", name alone gives ": A", and neither gives the no-person-link text.
            append(
                when {
                    subjectName.isNotBlank() && subjectId.isNotBlank() ->
                        ": $subjectName ($subjectId)"
                    subjectName.isNotBlank() -> ": $subjectName"
                    subjectId.isNotBlank() -> ": $subjectId"
                    else -> ": ei henkilokytkentaa"
                }
            )
        }
        // The camera line is appended only when a slot is set.
        if (cameraSlot.isNotBlank()) {
            append("\nKamerapaikka: $cameraSlot")
        }
    }
}
