package fi.galrenex.declaration

import org.json.JSONObject

/**
 * Keeps declaration presentation decisions pure and independent from Android notification state.
 * Redelivery can therefore replace a live countdown without resurrecting an expired or closed window.
 */
internal class DeclarationDeliveryGuard(
    private val maximumClosed: Int = 256,
    private val retentionMillis: Long = 86_400_000L,
) {
    init {
        // Non-positive limits throw IllegalArgumentException.
        require(maximumClosed > 0 && retentionMillis > 0)
    }

    private var session = ""
    private val closed = LinkedHashMap<String, Long>()

    fun recordClosed(session: String, event: JSONObject, nowMillis: Long) {
        prepare(session, nowMillis)
        windowId(event)?.let { windowId ->
            closed.remove(windowId)
            closed[windowId] = nowMillis
            while (closed.size > maximumClosed) closed.remove(closed.keys.first())
        }
    }

    /** Returns the payload to present, with its countdown recomputed from the deadline, or null. */
    fun eligible(session: String, payload: OverlayPayload, nowMillis: Long): OverlayPayload? {
        prepare(session, nowMillis)
        // Non-declaration payloads pass through unchanged.
        if (payload.overlayKind != "declaration") return payload
        if (payload.windowId in closed) return null
        // Without a deadline, the payload is returned with its countdown untouched.
        val deadline = payload.deadlineUnixMs ?: return payload
        if (deadline <= nowMillis) return null
        val countdown = countdownMillis(payload.countdownSeconds, deadline, nowMillis)
        // Rounds up: 1,001 ms left gives 2 s, and exactly 1,000 ms gives 1 s.
        return payload.copy(countdownSeconds = countdown / 1_000L + if (countdown % 1_000L > 0L) 1L else 0L)
    }

    companion object {
        fun windowId(json: JSONObject): String? = (json.opt("windowId") as? String)
            ?.takeIf { it.isNotBlank() && it.length <= 180 && it.none(Char::isISOControl) }

        /** Prefers the absolute deadline over the relative countdown. */
        fun countdownMillis(seconds: Long, deadlineUnixMs: Long?, nowMillis: Long): Long =
            deadlineUnixMs?.let { (it - nowMillis).coerceAtLeast(0L) }
                ?: seconds.coerceIn(0L, Long.MAX_VALUE / 1_000L) * 1_000L
    }

    /** Resets on a session change and drops closed windows older than the retention period. */
    private fun prepare(nextSession: String, nowMillis: Long) {
        if (session != nextSession) {
            closed.clear()
            session = nextSession
        }
        // Entries stamped later than now are kept rather than expired.
        closed.entries.removeAll { nowMillis >= it.value && nowMillis - it.value >= retentionMillis }
    }
}
