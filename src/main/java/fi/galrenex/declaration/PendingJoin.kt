/*
 * Tracks one join request on the client and works out the next step from its state string and
 * flags. nextAction picks a JoinAction, and confirm stores an approval id, which makes nextAction
 * return CONFIRM. createBody builds the create payload with the proof hashed, while json writes
 * every field, including the raw proof. Changes are made through copy.
 */
package fi.galrenex.declaration

import org.json.JSONObject

internal data class PendingJoin(
    val event: JoinEvent,
    val requestId: String,
    val proof: String,
    val deviceName: String,
    val userName: String,
    val actorKind: String,
    val code: String = "",
    val expiresAt: Long = 0,
    val state: String = "creating",
    val approval: JoinApproval? = null,
    val confirmedApprovalId: String = "",
    val cancelRequested: Boolean = false,
    val createAttempted: Boolean = false,
    val previousBindingHash: String = "",
    val athleteHint: JoinAthleteHint? = null,
) {
    /**
     * End states always give NONE, even with a cancel pending. Otherwise checks run in order, so a
     * cancel wins over confirm. Example: "waiting" with an empty code gives CREATE, and with a
     * code it gives POLL.
     */
    fun nextAction(): JoinAction = when (state) {
        "rejected", "expired", "context_changed", "cancelled" -> JoinAction.NONE
        else -> when {
            cancelRequested -> JoinAction.CANCEL
            confirmedApprovalId.isNotEmpty() -> JoinAction.CONFIRM
            state == "creating" && createAttempted -> JoinAction.POLL
            state == "creating" -> JoinAction.CREATE
            state == "waiting" && code.isEmpty() -> JoinAction.CREATE
            state == "complete" -> JoinAction.NONE
            else -> JoinAction.POLL
        }
    }

    /**
     * Throws IllegalArgumentException unless an approval exists and state is "approved" or
     * "complete".
     */
    fun confirm(previousBindingHash: String = "") = copy(
        confirmedApprovalId = requireNotNull(approval.takeIf { it != null && (state == "approved" || state == "complete") }?.id) {
            "Hyvaksynta puuttuu"
        },
        previousBindingHash = previousBindingHash,
    )

    /**
     * Is true only while a confirm is pending and a nonempty stored hash differs from the current
     * one.
     */
    fun needsBindingConfirmation(currentBindingHash: String) =
        nextAction() == JoinAction.CONFIRM && previousBindingHash.isNotEmpty() &&
            previousBindingHash != currentBindingHash

    /**
     * A null httpStatus is never in the set, so the result is false.
     */
    fun canFinishUncreatedCancellation(httpStatus: Int?) =
        cancelRequested && state == "creating" && code.isEmpty() && httpStatus in setOf(401, 404)

    /**
     * Only the proof's hash from JoinProtocol.proofHash is sent, not the proof itself.
     */
    fun createBody(): JSONObject = JSONObject()
        .put("context_id", event.target.contextId).put("request_id", requestId)
        .put("proof_hash", JoinProtocol.proofHash(proof)).put("device_name", deviceName)
        .put("user_name", userName).put("actor_kind", actorKind).apply {
            athleteHint?.let { put("athlete_hint", it.json()) }
        }

    fun json(): JSONObject = JSONObject()
        .put("event", event.json()).put("request_id", requestId).put("proof", proof)
        .put("device_name", deviceName).put("user_name", userName).put("actor_kind", actorKind)
        .put("code", code).put("expires_at", expiresAt).put("state", state)
        .put("approval", approval?.json())
        .put("confirmed_approval_id", confirmedApprovalId)
        .put("cancel_requested", cancelRequested)
        .put("create_attempted", createAttempted)
        .put("previous_binding_hash", previousBindingHash).also { json ->
            athleteHint?.let { json.put("athlete_hint", it.json()) }
        }
}
