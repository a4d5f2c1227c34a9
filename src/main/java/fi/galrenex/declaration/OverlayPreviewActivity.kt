/*
 * Shows an overlay payload inside an ordinary activity. The payload arrives as JSON in an intent
 * extra, falls back to the preview payload, and its overlayKind picks which layout and controller
 * start. Dismiss or submit finishes the activity, and onDestroy disposes whichever controller was
 * created.
 */
package fi.galrenex.declaration

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class OverlayPreviewActivity : AppCompatActivity() {

    private var declarationController: DeclarationOverlayController? = null
    private var companionController: CompanionOverlayController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extra, the preview payload's own JSON is parsed; if parsing yields null, the
        // preview payload is used directly.
        val payload = OverlayPayload.fromJson(
            intent.getStringExtra(EXTRA_PAYLOAD_JSON) ?: OverlayPayload.preview().toJsonString()
        ) ?: OverlayPayload.preview()

        // Any kind other than declaration gets the companion overlay.
        if (payload.overlayKind == "declaration") {
            setContentView(R.layout.overlay_declaration)
            declarationController = DeclarationOverlayController(
                rootView = findViewById(android.R.id.content),
                payload = payload,
                onSubmit = { finish() },
                onDismiss = { finish() },
            ).also { it.start() }
        } else {
            setContentView(R.layout.overlay_companion)
            companionController = CompanionOverlayController(
                rootView = findViewById(android.R.id.content),
                payload = payload,
                preferences = AppPreferences(this),
                onDismiss = { finish() },
            ).also { it.start() }
        }
        // Applied after setContentView so the chosen layout is in place.
        EdgeToEdgeInsets.apply(this)
    }

    override fun onDestroy() {
        declarationController?.dispose()
        declarationController = null
        companionController?.dispose()
        companionController = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_PAYLOAD_JSON = "payload_json"

        /**
         * Serializes under the same key onCreate reads, so both sides share one payload format.
         */
        fun createIntent(context: Context, payload: OverlayPayload): Intent =
            Intent(context, OverlayPreviewActivity::class.java).putExtra(EXTRA_PAYLOAD_JSON, payload.toJsonString())
    }
}
