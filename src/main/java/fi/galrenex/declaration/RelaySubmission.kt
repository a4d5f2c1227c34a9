/*
 * Holds one message's payload and identifiers, plus an attempt count, a last-attempt time and a
 * blocked reason that default to zero or empty. toJson writes every property under the property's
 * own name.
 */
package fi.galrenex.declaration

import org.json.JSONObject

data class RelaySubmission(
    val id: String,
    val payload: String,
    val messageType: String,
    val correlationId: String,
    val messageKey: String,
    val createdAtMillis: Long,
    val attempts: Int = 0,
    val lastAttemptAtMillis: Long = 0L,
    val blockedReason: String = "",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("payload", payload)
        .put("messageType", messageType)
        .put("correlationId", correlationId)
        .put("messageKey", messageKey)
        .put("createdAtMillis", createdAtMillis)
        .put("attempts", attempts)
        .put("lastAttemptAtMillis", lastAttemptAtMillis)
        .put("blockedReason", blockedReason)
}
