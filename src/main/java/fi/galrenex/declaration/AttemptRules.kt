package fi.galrenex.declaration

internal object AttemptRules {
    /** One step up or down, the record step on a record attempt; never below zero. */
    fun adjustWeight(
        current: Double,
        direction: Int,
        sport: String,
        normalStep: Double,
        recordStep: Double,
        isRecordAttempt: Boolean,
    ): Double {
        val step = if (isRecordAttempt) recordStep else normalStep
        return (current + direction.coerceIn(-1, 1) * step).coerceAtLeast(0.0)
    }
}
