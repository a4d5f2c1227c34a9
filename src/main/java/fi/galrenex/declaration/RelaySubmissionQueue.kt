/*
 * Keeps a bounded, age-limited queue of relay messages as immutable lists: every function that
 * changes the queue returns a new list, so callers must store the result. create validates a JSON
 * payload and derives a message key, and enqueue prunes the list, then merges a duplicate key into
 * the queued entry or appends a new one. markSent counts attempts, acknowledge removes accepted
 * entries, block parks an entry until a same-key enqueue clears it, and readyToSend applies
 * exponential backoff. encode and decode store the list as a JSON array, and decode drops
 * malformed or stale entries.
 */
package fi.galrenex.declaration

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object RelaySubmissionQueue {
    private const val MAX_PENDING = 64
    private const val MAX_AGE_MILLIS = 24 * 60 * 60 * 1_000L
    private const val BASE_RETRY_MILLIS = 2_000L
    private const val MAX_RETRY_MILLIS = 30_000L
    private val supportedTypes = setOf(
        "submit_attempt",
        "overlay_closed",
        "judge_overlay_decision",
        "jury_overlay_decision",
        "companion_reminder_ack",
    )

    /**
     * Returns null for unparsable JSON or a failed require, because runCatching absorbs the
     * exception. For example, type "jury_overlay_decision", correlationId "c1" and memberIndex 2
     * give the key "jury_overlay_decision:c1:2", while other types end with an empty segment, as
     * in "submit_attempt:c1:".
     */
    fun create(payload: String, nowMillis: Long, id: String = UUID.randomUUID().toString()): RelaySubmission? {
        return runCatching {
            val json = JSONObject(payload)
            val messageType = json.optString("type").trim()
            val correlationId = json.optString("correlationId").trim()
            require(messageType in supportedTypes && correlationId.isNotBlank())
            val memberIndex = if (messageType == "jury_overlay_decision") {
                // A missing memberIndex becomes -1, so all such jury decisions for one correlation
                // id share one key.
                json.optInt("memberIndex", -1).toString()
            } else {
                ""
            }
            RelaySubmission(
                id = id,
                payload = json.toString(),
                messageType = messageType,
                correlationId = correlationId,
                messageKey = listOf(messageType, correlationId, memberIndex).joinToString(":"),
                createdAtMillis = nowMillis,
            )
        }.getOrNull()
    }

    fun enqueue(
        current: List<RelaySubmission>,
        payload: String,
        nowMillis: Long,
        id: String = UUID.randomUUID().toString(),
    ): Pair<List<RelaySubmission>, RelaySubmission?> {
        // An invalid payload still prunes the current list, so the caller gets the pruned queue
        // paired with null.
        var candidate = create(payload, nowMillis, id) ?: return prune(current, nowMillis) to null
        val pruned = prune(current, nowMillis).toMutableList()
        val existingIndex = pruned.indexOfFirst { it.messageKey == candidate.messageKey }
        if (existingIndex >= 0) {
            // Same message key: keep the queued entry, refresh its payload and clear any block.
            val existing = pruned[existingIndex]
            // Only a blocked entry restarts its backoff. An unblocked entry keeps its attempt
            // count, so refreshing its payload does not make it sendable at once.
            val retryReset = existing.blockedReason.isNotBlank()
            candidate = existing.copy(
                payload = candidate.payload,
                attempts = if (retryReset) 0 else existing.attempts,
                lastAttemptAtMillis = if (retryReset) 0L else existing.lastAttemptAtMillis,
                blockedReason = "",
            )
            pruned[existingIndex] = candidate
        } else {
            pruned += candidate
        }
        // Appending to a full pruned list gives 65 entries, and takeLast drops the oldest one, so
        // the returned candidate always stays in the list.
        return pruned.takeLast(MAX_PENDING) to candidate
    }

    fun markSent(current: List<RelaySubmission>, id: String, nowMillis: Long): List<RelaySubmission> {
        return current.map { entry ->
            if (entry.id == id) {
                entry.copy(attempts = entry.attempts + 1, lastAttemptAtMillis = nowMillis)
            } else {
                entry
            }
        }
    }

    fun acknowledge(current: List<RelaySubmission>, id: String, accepted: Boolean): List<RelaySubmission> {
        // A rejected acknowledgement leaves the entry queued for a later retry; stopping retries
        // needs a separate call to block.
        return if (accepted) current.filterNot { it.id == id } else current
    }

    fun block(current: List<RelaySubmission>, id: String, reason: String): List<RelaySubmission> {
        // A blank reason is replaced, so readyToSend, which tests for a non-blank reason, still
        // treats the entry as blocked.
        return current.map { entry ->
            if (entry.id == id) entry.copy(blockedReason = reason.ifBlank { "relay_rejected" }) else entry
        }
    }

    fun readyToSend(entry: RelaySubmission, nowMillis: Long): Boolean {
        if (entry.blockedReason.isNotBlank()) return false
        // Entries that were never sent are ready at once.
        if (entry.attempts == 0) return true
        val delay = retryDelayMillis(entry.attempts)
        return nowMillis - entry.lastAttemptAtMillis >= delay
    }

    fun retryDelayMillis(attempts: Int): Long {
        // The exponent is clamped to 0..4. Attempts 1 gives 2 s, 2 gives 4 s, 3 gives 8 s and 4
        // gives 16 s, while 5 or more gives 32 s, which is capped to 30 s.
        val exponent = (attempts - 1).coerceIn(0, 4)
        return (BASE_RETRY_MILLIS * (1 shl exponent)).coerceAtMost(MAX_RETRY_MILLIS)
    }

    fun isRetryableRejection(message: String): Boolean {
        // "callback_http_503" is retryable, but "callback_http_404" and any other non-5xx code are
        // not.
        return message.startsWith("callback_error:") || message.matches(Regex("^callback_http_5\\d\\d$"))
    }

    fun encode(entries: List<RelaySubmission>): String {
        return JSONArray().apply {
            entries.forEach { entry ->
                put(entry.toJson())
            }
        }.toString()
    }

    fun decode(raw: String?, nowMillis: Long): List<RelaySubmission> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any parse failure yields an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val json = array.optJSONObject(index) ?: continue
                    val entry = RelaySubmission(
                        id = json.optString("id").trim(),
                        payload = json.optString("payload"),
                        messageType = json.optString("messageType").trim(),
                        correlationId = json.optString("correlationId").trim(),
                        messageKey = json.optString("messageKey").trim(),
                        createdAtMillis = json.optLong("createdAtMillis"),
                        attempts = json.optInt("attempts").coerceAtLeast(0),
                        lastAttemptAtMillis = json.optLong("lastAttemptAtMillis").coerceAtLeast(0),
                        blockedReason = json.optString("blockedReason"),
                    )
                    // Entries that lack a required field are skipped one by one, and the others
                    // are kept.
                    if (entry.id.isNotBlank() &&
                        entry.payload.isNotBlank() &&
                        entry.messageType in supportedTypes &&
                        entry.correlationId.isNotBlank() &&
                        entry.messageKey.isNotBlank()
                    ) {
                        add(entry)
                    }
                }
            }
        }
            .getOrDefault(emptyList())
            .let { prune(it, nowMillis) }
    }

    private fun prune(current: List<RelaySubmission>, nowMillis: Long): List<RelaySubmission> {
        // Keeps only entries aged 0 to 24 hours inclusive. A createdAtMillis later than nowMillis
        // gives a negative age, so those entries are also dropped.
        return current
            .filter { nowMillis - it.createdAtMillis in 0..MAX_AGE_MILLIS }
            .takeLast(MAX_PENDING)
    }
}
