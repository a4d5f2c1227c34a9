package fi.galrenex.declaration

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

class OverlayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun close(context: Context) = Unit

        fun eligiblePayload(context: Context, payload: OverlayPayload): OverlayPayload? = payload

        fun recordClosedWindow(context: Context, json: JSONObject) = Unit
    }
}
