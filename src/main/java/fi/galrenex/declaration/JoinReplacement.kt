/*
 * Describes the older device a join replaces, both as JSON and as a warning for the user.
 */
package fi.galrenex.declaration

import org.json.JSONObject

/**
 * The older device whose pairing the approved join replaces.
 */
data class JoinReplacement(val deviceId: String, val deviceName: String, val userName: String) {
    fun json(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("device_name", deviceName)
        .put("user_name", userName)

    fun warning(completed: Boolean): String {
        // A blank device name falls back to the device id and a blank user name to a fixed
        // placeholder; completed picks the already-replaced wording over the confirm-first one.
        val device = "${deviceName.ifBlank { deviceId }} (${userName.ifBlank { "nimeton kayttaja" }})"
        return if (completed) {
            "Palvelin on jo korvannut laitteen $device parituksen talla puhelimella."
        } else {
            "Vahvistus korvaa laitteen $device parituksen. Vanha laite ei enaa voi lahettaa tietoja."
        }
    }
}
