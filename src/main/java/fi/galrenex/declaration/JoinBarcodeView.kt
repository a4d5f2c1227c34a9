/*
 * Draws a code's Code 128C bars as black rectangles on a white view. The module pattern is built
 * once at construction, so a code that JoinBarcode rejects fails when the view is created.
 */
package fi.galrenex.declaration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class JoinBarcodeView(context: Context, code: String) : View(context) {
    private val modules = JoinBarcode.modules(code)
    private val ink = Paint().apply {
        color = Color.BLACK
        isAntiAlias = false
    }

    init {
        contentDescription = "Code 128C: $code"
        setBackgroundColor(Color.WHITE)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Integer division keeps every module a whole number of pixels. For example, a width of
        // 1000 with 190 modules gives 5 pixels each, and the 50 leftover pixels become a 25-pixel
        // left margin.
        val moduleWidth = width / modules.size
        // Draws nothing when the view is narrower than one pixel per module.
        if (moduleWidth < 1) return
        val left = (width - moduleWidth * modules.size) / 2
        modules.forEachIndexed { index, filled ->
            if (filled) {
                val start = left + index * moduleWidth
                canvas.drawRect(
                    start.toFloat(),
                    12f,
                    (start + moduleWidth).toFloat(),
                    (height - 12).toFloat(),
                    ink,
                )
            }
        }
    }
}
