/*
 * Posts a high-priority alarm-style notification for a declaration payload and removes it when the
 * matching window closes. show parses the JSON, makes sure the channel exists, checks whether
 * posting is possible, builds the notification with a timeout from DeclarationAlertPolicy, and
 * stores the posted payload in activePayload. cancel and cancelClosedWindow clear that state. When
 * posting is blocked, a broadcast limited to this package reports that permission is required. The
 * remaining helpers report full-screen and notification capability, build settings intents, and
 * start DeclarationActivity directly when the policy allows it.
 */
package fi.galrenex.declaration

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** Posts the competitor declaration alert through Android's high-priority notification path. */
internal object DeclarationAlertNotifier {
    /**
     * A single fixed id means each new alert replaces the previous one instead of stacking, and
     * cancel removes it by the same id.
     */
    private const val NOTIFICATION_ID = 2201
    /**
     * On Android O and later, a channel's sound and importance are fixed once it is created, so
     * changing them requires a different channel id.
     */
    private const val CHANNEL_ID = "galrenex_declaration_alerts_v2"
    private const val REQUEST_CODE = 2201
    /**
     * Holds the payload of the last notification that posted successfully; it stays null before
     * any post and after cancel.
     */
    private var activePayload: OverlayPayload? = null

    /**
     * IGNORED means the JSON did not parse or was not a declaration. PERMISSION_REQUIRED covers
     * both a failed capability check and an exception thrown by notify.
     */
    enum class Delivery { POSTED, PERMISSION_REQUIRED, IGNORED }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun pendingIntentFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or
            /**
             * FLAG_UPDATE_CURRENT lets a repost with the same request code refresh the existing
             * PendingIntent. FLAG_IMMUTABLE exists only from API 23.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    fun ensureChannel(context: Context) {
        // Below O there are no channels, so only the notification's own sound, vibration and
        // priority apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = manager(context)
        // Falls back to the default notification sound when the device has no default alarm sound.
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Korotuslaput",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Aikakriittiset kilpailijan korotuslappupyynnöt"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            // The pattern means wait 0 ms, vibrate 350 ms, pause 140 ms, then vibrate 350 ms.
            vibrationPattern = longArrayOf(0, 350, 140, 350)
            setSound(sound, attributes)
        }
        // Creating a channel with an existing id does not reset its importance or sound, so show
        // can call this before every alert.
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, payloadJson: String): Delivery {
        // A payload that fails to parse, or one with any other overlayKind, returns without
        // touching notifications.
        val payload = OverlayPayload.fromJson(payloadJson)
            ?.takeIf { it.overlayKind == "declaration" } ?: return Delivery.IGNORED
        ensureChannel(context)
        if (!canPostNotifications(context)) {
            notifyPermissionRequired(context)
            return Delivery.PERMISSION_REQUIRED
        }
        val manager = manager(context)
        val intent = PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            DeclarationActivity.createIntent(context),
            pendingIntentFlags(),
        )
        // Blank or null parts are dropped. For example, name "A", lift "Kyykky" and attempt 2 give
        // "A · Kyykky · yritys 2". When every part is missing, the fallback prompt is used.
        val details = listOfNotNull(
            payload.athleteName?.takeIf(String::isNotBlank),
            payload.liftLabel?.takeIf(String::isNotBlank),
            payload.attemptNumber?.let { "yritys $it" },
        ).joinToString(" · ").ifBlank { "Valitse seuraavan yrityksen kuorma." }
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_galrenex_notification)
            .setContentTitle("Korotuslappu odottaa")
            .setContentText(details)
            .setStyle(NotificationCompat.BigTextStyle().bigText(details))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setOnlyAlertOnce(false)
            .setSound(sound)
            .setVibrate(longArrayOf(0, 350, 140, 350))
            .setTimeoutAfter(DeclarationAlertPolicy.notificationTimeoutMillis(payload.countdownSeconds))
            .apply {
                // The full-screen intent is attached only when the user enabled wake in
                // AppPreferences. It reuses the content intent that opens DeclarationActivity.
                if (DeclarationAlertPolicy.shouldAttachFullScreenIntent(AppPreferences(context).shouldWakeForDeclaration())) {
                    setFullScreenIntent(intent, true)
                }
            }
        // Any exception from notify counts as a permission failure, and activePayload then keeps
        // its previous value.
        val posted = runCatching { manager.notify(NOTIFICATION_ID, notification.build()) }
        return if (posted.isSuccess) {
            activePayload = payload
            Delivery.POSTED
        } else {
            notifyPermissionRequired(context)
            Delivery.PERMISSION_REQUIRED
        }
    }

    fun cancel(context: Context) {
        manager(context).cancel(NOTIFICATION_ID)
        activePayload = null
    }

    fun cancelClosedWindow(context: Context, closed: JSONObject) {
        val active = activePayload
        // With no recorded active payload it still cancels. Only a known active payload that does
        // not match the closed event keeps the notification.
        if (active != null && !active.matchesClosedDeclaration(closed)) return
        cancel(context)
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // Before API 34 there is no separate full-screen permission to query. If the lookup
        // throws, the result is false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return runCatching {
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!.canUseFullScreenIntent()
        }.getOrDefault(false)
    }

    fun permissionSettingsIntent(context: Context): Intent? {
        // This settings screen exists only from API 34, so null tells the caller there is nothing
        // to open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
        return Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun notificationSettingsIntent(context: Context): Intent {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        }
        // FLAG_ACTIVITY_NEW_TASK lets callers start these screens from a non-activity context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun canPostNotifications(context: Context): Boolean {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = ContextCompat.getSystemService(context, NotificationManager::class.java)!!
                .getNotificationChannel(CHANNEL_ID)
            // A channel that does not exist yet gives null importance and passes. Only a channel
            // the user switched off blocks posting.
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    fun launchDirectFallbackIfAllowed(context: Context, overlayVisible: Boolean): Boolean {
        val granted = canPostNotifications(context)
        // getMyMemoryState fills in this process's importance. Lower values mean more visible, so
        // a value at or below IMPORTANCE_FOREGROUND counts as foreground.
        val foreground = ActivityManager.RunningAppProcessInfo().also {
            ActivityManager.getMyMemoryState(it)
        }.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        val allowed = DeclarationAlertPolicy.shouldLaunchDirectFallback(
            AppPreferences(context).shouldWakeForDeclaration(),
            granted,
            foreground,
            overlayVisible && AndroidCompatibility.canDrawOverlays(context),
        )
        if (!allowed) return false
        // Returns false if startActivity throws, so callers can tell a launch that did not happen
        // from one that did.
        return runCatching { context.startActivity(DeclarationActivity.createIntent(context)) }.isSuccess
    }

    private fun notifyPermissionRequired(context: Context) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(
            Intent("fi.galrenex.declaration.COMPANION_EVENT")
                .setPackage(context.packageName)
                .putExtra("event_type", "declaration_notification_permission_required"),
        )
    }
}
