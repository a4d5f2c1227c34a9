package fi.galrenex.declaration

/**
 * These are pure decisions on plain values, with no Android state.
 */
internal object DeclarationAlertPolicy {
    /**
     * Countdowns are clamped to 30..300 s before the 15 s grace is added, so timeouts range from
     * 45 to 315 s.
     */
    private const val MIN_TIMEOUT_SECONDS = 30L
    private const val MAX_TIMEOUT_SECONDS = 300L
    private const val CLOSE_GRACE_SECONDS = 15L

    /** Keeps the notification visible for the clamped countdown plus a small close grace period. */
    fun notificationTimeoutMillis(countdownSeconds: Long): Long =
        (countdownSeconds.coerceIn(MIN_TIMEOUT_SECONDS, MAX_TIMEOUT_SECONDS) + CLOSE_GRACE_SECONDS) * 1_000L

    /** True when wake is enabled but full-screen intents are not allowed. */
    fun needsPermissionAction(wakeEnabled: Boolean, fullScreenIntentAllowed: Boolean): Boolean =
        wakeEnabled && !fullScreenIntentAllowed

    /** Full-Screen Intent is appropriate only when the user explicitly asks for wake/lock-screen behavior. */
    fun shouldAttachFullScreenIntent(wakeEnabled: Boolean): Boolean =
        wakeEnabled

    /** Direct Activity starts are allowed only when a notification is unavailable and the app or its overlay is visible. */
    fun shouldLaunchDirectFallback(
        wakeEnabled: Boolean,
        notificationsAvailable: Boolean,
        appVisible: Boolean,
        visibleOverlayWithPermission: Boolean,
    ): Boolean = wakeEnabled && !notificationsAvailable && (appVisible || visibleOverlayWithPermission)
}
