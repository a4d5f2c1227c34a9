/*
 * Makes a screen draw behind the system bars and keeps its content clear of them. It pads a root
 * view with the current system bar, display cutout and keyboard insets. The activity overload
 * turns off decor fitting, then applies the view overload to the content view.
 */
package fi.galrenex.declaration

import android.app.Activity
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

internal object EdgeToEdgeInsets {
    fun apply(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        apply(activity.findViewById<View>(android.R.id.content))
    }

    fun apply(root: View) {
        // The padding from layout is captured once. Each inset pass sets the padding to this base
        // plus the insets, rather than adding to the previous result.
        val base = Insets.of(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view: View, insets: WindowInsetsCompat ->
            val system = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime(),
            )
            view.updatePadding(
                left = base.left + system.left,
                top = base.top + system.top,
                right = base.right + system.right,
                bottom = base.bottom + system.bottom,
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Requests an inset pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(root)
    }
}
