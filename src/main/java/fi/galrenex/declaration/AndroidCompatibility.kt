/*
 * Asks the platform whether this app may draw over other apps.
 */
package fi.galrenex.declaration

import android.content.Context
import android.provider.Settings

internal object AndroidCompatibility {
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)
}
