package fi.galrenex.declaration

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class RelayListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, RelayListenerService::class.java))
        }

        fun submitJson(context: Context, json: String): Boolean = false
    }
}
