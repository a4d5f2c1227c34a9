/*
 * Connection settings serialized to JSON, with the pin written under the certificate_sha256 key.
 */
package fi.galrenex.declaration

import org.json.JSONObject

data class JoinConnection(val backend: String, val relay: String, val pin: String) {
    fun json(): JSONObject = JSONObject()
        .put("backend_url", backend)
        .put("relay_url", relay)
        .put("certificate_sha256", pin)
}
