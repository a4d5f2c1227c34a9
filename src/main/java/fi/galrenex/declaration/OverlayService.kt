/*
 * A started service that keeps at most one overlay window, added through WindowManager as an
 * application overlay. Each start intent carrying a payload replaces the current overlay. show
 * tears the old one down, inflates the declaration or companion layout, and hands it to the
 * matching controller, which reports submissions and dismissals. The companion object lets the
 * relay listener reach the running instance: server answers act only on the payload on screen. A
 * shared DeclarationDeliveryGuard filters payloads and records closed declaration windows.
 */
package fi.galrenex.declaration

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import org.json.JSONObject

/**
 * Draws one relay overlay over other apps: the declaration slip, or the companion view for judge,
 * reminder, result and time-expiry payloads. Runs on the main thread only.
 */
class OverlayService : Service() {
    private val windowManager by lazy { getSystemService(WindowManager::class.java) }
    private var view: View? = null
    private var payload: OverlayPayload? = null
    private var declarationController: DeclarationOverlayController? = null
    private var companionController: CompanionOverlayController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The static reference lets answered reach this instance; onDestroy clears it.
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val next = intent?.getStringExtra(EXTRA_PAYLOAD)?.let(OverlayPayload::fromJson)
        // An intent without a parsable payload stops the service only when nothing is shown.
        // START_NOT_STICKY keeps the system from restarting the service after a kill.
        if (next != null) show(next) else if (view == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        removeOverlay()
        running = null
        super.onDestroy()
    }

    /** A newer payload replaces the overlay on screen. */
    private fun show(next: OverlayPayload) {
        // The old overlay and its controller are torn down before the new one is inflated.
        removeOverlay()
        val preferences = AppPreferences(this)
        // Every kind other than declaration uses the companion layout.
        val declaration = next.overlayKind == "declaration"
        val root = LayoutInflater.from(this)
            .inflate(if (declaration) R.layout.overlay_declaration else R.layout.overlay_companion, null)
        if (declaration) {
            declarationController = DeclarationOverlayController(
                rootView = root,
                payload = next,
                onSubmit = { weight ->
                    val queued = RelayListenerService.submitJson(this, next.toSubmissionJson(preferences.deviceId, weight))
                    declarationController?.setSubmissionState(
                        queued,
                        if (queued) "" else "Korotusta ei voitu jonottaa. Tarkista paritus ja yritä uudelleen.",
                    )
                },
                onDismiss = { reason ->
                    RelayListenerService.submitJson(this, next.toClosedJson(preferences.deviceId, reason))
                    closeDeclaration(next)
                },
            ).also { it.start() }
        } else {
            // The companion view's close callback ends the whole service.
            companionController = CompanionOverlayController(root, next, preferences) { dismiss() }.also { it.start() }
        }
        // A full-screen window that keeps the screen on while shown. addView throws without the
        // overlay permission, before view and payload are set.
        windowManager.addView(
            root,
            WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT,
            ),
        )
        view = root
        payload = next
    }

    /** The server's answer to a submission from the overlay on screen: accepted closes it. */
    private fun answered(submission: RelaySubmission, accepted: Boolean, reason: String) {
        val shown = payload ?: return
        // Only an answer to the payload on screen, for one of the answered message types, has any
        // effect.
        if (submission.correlationId != shown.correlationId || submission.messageType !in ANSWERED_TYPES) return
        val message = "Palvelin hylkäsi lähetyksen: $reason"
        when {
            // An accepted declaration is recorded as a closed window before the overlay goes.
            accepted && shown.overlayKind == "declaration" -> closeDeclaration(shown)
            accepted -> dismiss()
            else -> {
                // show sets just one controller, so only the one on screen shows the rejection.
                declarationController?.setSubmissionState(false, message)
                companionController?.setRelaySubmissionState(false, message)
            }
        }
    }

    private fun closeDeclaration(closed: OverlayPayload) {
        // The payload is re-read as JSON for the guard and the notifier.
        val json = JSONObject(closed.toJsonString())
        recordClosedWindow(this, json)
        DeclarationAlertNotifier.cancelClosedWindow(this, json)
        dismiss()
    }

    private fun dismiss() {
        removeOverlay()
        stopSelf()
    }

    /**
     * Controllers are disposed before their view leaves the window.
     */
    private fun removeOverlay() {
        declarationController?.dispose()
        declarationController = null
        companionController?.dispose()
        companionController = null
        view?.let(windowManager::removeView)
        view = null
        payload = null
    }

    companion object {
        private const val EXTRA_PAYLOAD = "payload_json"
        private val ANSWERED_TYPES = setOf("submit_attempt", "judge_overlay_decision", "companion_reminder_ack")
        /**
         * One guard per process, shared by every instance, so closed windows recorded from the
         * relay listener filter later payloads here.
         */
        private val guard = DeclarationDeliveryGuard()
        private var running: OverlayService? = null

        internal fun show(context: Context, payload: OverlayPayload) {
            context.startService(Intent(context, OverlayService::class.java).putExtra(EXTRA_PAYLOAD, payload.toJsonString()))
        }

        fun close(context: Context) {
            // onDestroy then removes any overlay.
            context.stopService(Intent(context, OverlayService::class.java))
        }

        /** The payload to present with its countdown from the deadline, or null for a closed or past window. */
        fun eligiblePayload(context: Context, payload: OverlayPayload): OverlayPayload? =
            guard.eligible(AppPreferences(context).deviceId, payload, System.currentTimeMillis())

        fun recordClosedWindow(context: Context, json: JSONObject) =
            guard.recordClosed(AppPreferences(context).deviceId, json, System.currentTimeMillis())

        internal fun answered(submission: RelaySubmission, accepted: Boolean, reason: String) {
            // With no running instance, the answer is dropped.
            running?.answered(submission, accepted, reason)
        }
    }
}
