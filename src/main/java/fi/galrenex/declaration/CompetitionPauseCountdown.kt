/*
 * Tracks a pause countdown from a remaining-seconds value captured at an elapsed-realtime anchor,
 * and formats seconds as m:ss.
 */
package fi.galrenex.declaration

internal data class CompetitionPauseCountdown(
    val initialRemainingSeconds: Long,
    val anchorElapsedRealtimeMs: Long
) {
    init {
        require(initialRemainingSeconds >= 0L)
        require(anchorElapsedRealtimeMs >= 0L)
    }

    fun remainingSeconds(nowElapsedRealtimeMs: Long): Long {
        // A clock reading earlier than the anchor counts as no time elapsed.
        val elapsedMs = (nowElapsedRealtimeMs - anchorElapsedRealtimeMs).coerceAtLeast(0L)
        // Only whole seconds are subtracted, so 90 s with 1500 ms elapsed gives 89. The result
        // never goes below zero.
        return (initialRemainingSeconds - elapsedMs / 1000L).coerceAtLeast(0L)
    }
}

internal fun formatCompetitionPauseRemaining(seconds: Long): String {
    val total = seconds.coerceAtLeast(0L)
    val minutes = total / 60L
    val remainder = total % 60L
    // For example, 125 seconds formats as "2:05".
    return "$minutes:${remainder.toString().padStart(2, '0')}"
}
