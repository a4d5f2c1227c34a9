/*
 * A foreground service that holds one WebSocket to the stored relay URL while the pairing may
 * write. Incoming text is either an acknowledgement, which updates the persisted submission queue
 * and the overlay, or an event. An event is rebroadcast inside the app and may open an overlay,
 * ring the declaration alert, record a closed window or stop the service. flush sends every ready
 * queued entry and schedules the next check from the retry delay. A dropped socket reconnects
 * after a fixed delay, and callbacks from a replaced socket are ignored.
 */
package fi.galrenex.declaration

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Keeps the pairing's relay connection while it runs: relay events become companion broadcasts and
 * overlays, and queued submissions go out with retry. Everything but the socket runs on the main
 * thread.
 */
class RelayListenerService : Service() {
    private val preferences by lazy { AppPreferences(this) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fixed runnable instances let removeCallbacks cancel a pending reconnect or flush.
     */
    private val reconnect = Runnable { connect() }
    private val flushTask = Runnable { flush() }
    /**
     * Read and written only on the main thread; socket callbacks compare against it to ignore a
     * replaced socket.
     */
    private var socket: WebSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Creating a channel whose id already exists doesn't add a second one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Kilpailuyhteys", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_galrenex_notification)
            .setContentTitle("Kilpailuyhteys päällä")
            .setContentText("Korotuslaput ja tuomarinäkymät saapuvat tapahtumapaikan välityspalvelimelta.")
            .setOngoing(true)
            .build()
        // Entering the foreground in onCreate answers the startForegroundService call made by
        // start, which requires it.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        running = this
        broadcast(STATE_EVENT, JSONObject().put("running", true).toString())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked on every start command, so an unjoined or read-only pairing stops the service.
        if (!mayWrite(preferences)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start keeps the open socket; START_STICKY asks the system to recreate the
        // service after a kill.
        if (socket == null) connect()
        return START_STICKY
    }

    override fun onDestroy() {
        running = null
        broadcast(STATE_EVENT, JSONObject().put("running", false).toString())
        // Pending reconnect and flush runnables are removed, so neither runs after destruction.
        handler.removeCallbacksAndMessages(null)
        socket?.close(1000, null)
        socket = null
        super.onDestroy()
    }

    private fun connect() {
        // A direct connect cancels any scheduled reconnect, so only one socket attempt is pending.
        handler.removeCallbacks(reconnect)
        // Plain http only to local hosts; any other relay address stops the listener.
        val url = (preferences.relayUrl.trimEnd('/') + "/relay").toHttpUrlOrNull()
        if (url == null || !url.isHttps && !CleartextHostPolicy.isAllowed(url.host)) {
            stopSelf()
            return
        }
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${preferences.deviceToken}").build()
        socket = PinnedHttpClient.build(preferences.certificateSha256).newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post { if (webSocket === socket) flush() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post { if (webSocket === socket) receive(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close handshake is answered with a normal closure, then treated as a drop.
                webSocket.close(1000, null)
                dropped(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    /**
     * Only the current socket schedules a reconnect; when two drop reports arrive for it, the
     * second finds socket already null.
     */
    private fun dropped(webSocket: WebSocket) {
        handler.post {
            if (webSocket === socket) {
                socket = null
                handler.postDelayed(reconnect, RECONNECT_DELAY_MILLIS)
            }
        }
    }

    private fun receive(text: String) {
        // Text that isn't a JSON object is ignored.
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (message.has("ack")) {
            // The ack carries a submission id, and a missing accepted flag counts as a rejection.
            answered(message.getString("ack"), message.optBoolean("accepted"), message.optString("reason"))
        } else {
            deliver(message.optString("event_type"), message.optJSONObject("payload") ?: JSONObject())
        }
    }

    private fun deliver(type: String, payload: JSONObject) {
        // Every event, known or not, is broadcast before the cases below add fields to its
        // payload.
        broadcast(type, payload.toString())
        // A result's countdown is durationMs in whole seconds, e.g. 2500 gives 2 and a missing
        // value gives 3; a time expiry takes its correlation id from id, else from expiryId.
        when (type) {
            "overlay" -> present(payload)
            "attempt_result_revealed" -> present(payload.put("overlayKind", "result")
                .put("countdownSeconds", payload.optLong("durationMs", 3_000L) / 1_000L))
            "attempt_time_expired" -> present(payload.put("overlayKind", "time_expired")
                .put("correlationId", payload.optString("id", payload.optString("expiryId"))))
            "declaration_window_closed" -> {
                OverlayService.recordClosedWindow(this, payload)
                DeclarationAlertNotifier.cancelClosedWindow(this, payload)
            }
            "pairing_revoked" -> stopSelf()
        }
    }

    /** Overlays need the permission; a declaration also rings the alarm, with fallbacks. */
    private fun present(event: JSONObject) {
        // A payload that fromJson can't read, or one the guard rejects as closed or past, is
        // dropped.
        val payload = OverlayPayload.fromJson(event.toString()) ?: return
        val eligible = OverlayService.eligiblePayload(this, payload) ?: return
        val canDraw = AndroidCompatibility.canDrawOverlays(this)
        // Without the overlay permission no overlay is drawn, but a declaration still goes to the
        // alert.
        if (canDraw) OverlayService.show(this, eligible)
        if (eligible.overlayKind != "declaration") return
        val json = eligible.toJsonString()
        // When the notifier needs a permission, a direct launch is tried if allowed.
        if (DeclarationAlertNotifier.show(this, json) == DeclarationAlertNotifier.Delivery.PERMISSION_REQUIRED) {
            DeclarationAlertNotifier.launchDirectFallbackIfAllowed(this, canDraw)
        }
        if (!canDraw) broadcast("declaration_overlay_unavailable", json)
    }

    private fun broadcast(type: String, payload: String) {
        sendBroadcast(
            Intent("fi.galrenex.declaration.COMPANION_EVENT")
                .setPackage(packageName)
                .putExtra("event_type", type)
                .putExtra("event_payload", payload),
        )
    }

    private fun answered(id: String, accepted: Boolean, reason: String) {
        // An ack for an id no longer queued is ignored.
        val queue = loadQueue(this)
        val entry = queue.firstOrNull { it.id == id } ?: return
        // A retryable rejection stays queued and goes out again when readyToSend allows.
        val retry = !accepted && RelaySubmissionQueue.isRetryableRejection(reason)
        val acknowledged = RelaySubmissionQueue.acknowledge(queue, id, accepted)
        // Accepted and retryable entries only pass through acknowledge; any other rejection also
        // blocks the entry with its reason.
        saveQueue(this, if (accepted || retry) acknowledged else RelaySubmissionQueue.block(acknowledged, id, reason))
        // A retryable rejection leaves the overlay waiting for a later answer.
        if (!retry) OverlayService.answered(entry, accepted, reason)
    }

    private fun flush() {
        // Cancelling first keeps at most one flush scheduled.
        handler.removeCallbacks(flushTask)
        // With no open socket, the queue waits for onOpen.
        val open = socket ?: return
        val now = System.currentTimeMillis()
        var queue = loadQueue(this)
        queue.filter { RelaySubmissionQueue.readyToSend(it, now) }.forEach { entry ->
            val envelope = JSONObject().put("submission_id", entry.id).put("message", JSONObject(entry.payload))
            // send returns false when the socket can't take the message, and that entry stays
            // unmarked for a later flush.
            if (open.send(envelope.toString())) queue = RelaySubmissionQueue.markSent(queue, entry.id, now)
        }
        // e.g. an entry last tried at 10000 ms with a retry delay of 4000 ms, at now 12000 ms,
        // schedules the next flush in 2000 ms; an overdue entry gives 0.
        saveQueue(this, queue)
        // The next check comes when the earliest unanswered submission is due again.
        queue.filter { it.blockedReason.isBlank() }
            .minOfOrNull { it.lastAttemptAtMillis + RelaySubmissionQueue.retryDelayMillis(it.attempts) - now }
            ?.let { handler.postDelayed(flushTask, it.coerceAtLeast(0L)) }
    }

    companion object {
        private const val CHANNEL_ID = "galrenex_relay"
        private const val NOTIFICATION_ID = 2101
        private const val RECONNECT_DELAY_MILLIS = 5_000L
        private const val QUEUE_FILE = "galrenex_relay_queue"
        private const val QUEUE_KEY = "submissions"
        /**
         * Set in onCreate and cleared in onDestroy; isRunning and submitJson read it.
         */
        private var running: RelayListenerService? = null

        /** The companion event sent when the listener starts or stops. */
        const val STATE_EVENT = "relay_listener_state"

        /** Whether the listener runs in this process now. */
        val isRunning: Boolean get() = running != null

        private fun mayWrite(preferences: AppPreferences) = preferences.isJoinedDevice() && !preferences.isJoinedReadOnly

        private fun queueStore(context: Context) = context.getSharedPreferences(QUEUE_FILE, Context.MODE_PRIVATE)

        private fun loadQueue(context: Context): List<RelaySubmission> =
            RelaySubmissionQueue.decode(queueStore(context).getString(QUEUE_KEY, null), System.currentTimeMillis())

        private fun saveQueue(context: Context, queue: List<RelaySubmission>) {
            // apply writes asynchronously, and a later load in this process sees the new value.
            queueStore(context).edit().putString(QUEUE_KEY, RelaySubmissionQueue.encode(queue)).apply()
        }

        fun start(context: Context) {
            if (mayWrite(AppPreferences(context))) {
                ContextCompat.startForegroundService(context, Intent(context, RelayListenerService::class.java))
            }
        }

        /** Queues a relay message; false when the message isn't supported or the device may not write. */
        fun submitJson(context: Context, json: String): Boolean {
            if (!mayWrite(AppPreferences(context))) return false
            val now = System.currentTimeMillis()
            // enqueue returns the updated queue and the new entry, or null for an unsupported
            // message; the queue is saved either way.
            val (queue, entry) = RelaySubmissionQueue.enqueue(loadQueue(context), json, now)
            saveQueue(context, queue)
            if (entry == null) return false
            // A running listener flushes at once; otherwise, starting it sends the queue when its
            // socket opens.
            running?.flush() ?: start(context)
            return true
        }
    }
}
