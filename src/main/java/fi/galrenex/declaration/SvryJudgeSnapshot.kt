/*
 * Holds one validated top-pause state. It derives the countdown from the server deadline plus
 * local elapsed time since sampling. Commands are only built from a snapshot that is still fresh.
 */
package fi.galrenex.declaration

import org.json.JSONObject
import java.util.UUID

internal data class SvryJudgeSnapshot(
    val revision: Long,
    val competitionId: String,
    val competitionName: String,
    val deviceId: String,
    val callId: String,
    val athleteName: String,
    val generation: Long,
    val deadline: Long?,
    val serverTime: Long,
    val sampledElapsed: Long,
    val receivedElapsed: Long,
    val commands: Set<String>,
) {
    /**
     * This is the server's time left at sampling, less local time since then, clamped to 0..5000.
     * For example, deadline 12000, serverTime 10000, sampled 9600, elapsed 10600 gives
     * 2000-1000=1000. With no deadline the result is the full 5000.
     */
    fun remaining(elapsed: Long) = deadline?.let { (it - serverTime - (elapsed - sampledElapsed).coerceAtLeast(0L)).coerceIn(0L,5000L) } ?: 5000L
    fun status(elapsed: Long) = if (deadline == null) "ready" else if (remaining(elapsed)==0L) "expired" else "running"
    /**
     * Rounds up to whole seconds, so 1001 ms shows 2 and 1000 ms shows 1. Zero shows "--".
     */
    fun display(elapsed: Long) = if (remaining(elapsed)==0L) "--" else ((remaining(elapsed)+999)/1000).toString()
    /**
     * Fresh only from reception until 2500 ms after it. An elapsed value before reception also
     * counts as stale.
     */
    fun fresh(elapsed: Long) = elapsed >= receivedElapsed && elapsed-receivedElapsed <= 2500L
    fun expirationKey() = "$competitionId/$callId/$generation"
    fun command(action: String, elapsed: Long, reason: String? = null): JSONObject {
        require(callId.isNotBlank() && fresh(elapsed) && action in commands)
        if (action == "top_pause_start") require(status(elapsed) == "ready")
        // Reset always needs a reason, and resume needs one only after expiry. The reason is
        // trimmed, must be 1..300 characters and must hold no control characters.
        val confirm = action == "top_pause_reset" || (action == "top_pause_resume" && status(elapsed) == "expired")
        val payload=JSONObject().put("call_id",callId).put("request_id",UUID.randomUUID().toString())
        if (confirm) {
            require(!reason.isNullOrBlank() && reason.trim().length <= 300 && reason.none { Character.isISOControl(it) })
            payload.put("confirm",true).put("reason",reason.trim())
        }
        return JSONObject().put("command",action).put("revision",revision).put("competition_id",competitionId).put("payload",payload)
    }
}
