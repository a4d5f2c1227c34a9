/*
 * Initializes PinnedHttpClient with the application context when the process starts.
 */
package fi.galrenex.declaration

import android.app.Application

class GalrenexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PinnedHttpClient.initialize(this)
    }
}
