/*
 * Draws a rounded rectangle for a decision state. The fill is clipped to the rounded shape, and a
 * second color can cover a slanted right-hand band. An optional border is drawn on top. The
 * factory `forDecision` maps decision strings to colors.
 */
package fi.galrenex.declaration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** Flat decision surface, optionally split diagonally with a second color. */
internal class DecisionSurfaceDrawable private constructor(
    private val primaryColor: Int,
    private val secondaryColor: Int?,
    private val radiusPx: Float,
    private val strokePx: Float,
    private val strokeColor: Int
) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokePx
        color = strokeColor
    }

    /**
     * Fill alpha is kept here because each draw assigns fillPaint.color, and that also resets the
     * paint's alpha.
     */
    private var fillAlpha = 255

    override fun draw(canvas: Canvas) {
        // The rectangle is copied from the current bounds on every draw, so a bounds change is
        // picked up without any cached geometry.
        val bounds = RectF(this.bounds)
        if (bounds.isEmpty) return
        val path = Path().apply { addRoundRect(bounds, radiusPx, radiusPx, Path.Direction.CW) }

        val saved = canvas.save()
        // Clipping keeps the full-rect fill and the diagonal band inside the rounded corners.
        canvas.clipPath(path)
        fillPaint.color = primaryColor
        fillPaint.alpha = fillAlpha
        canvas.drawRect(bounds, fillPaint)
        secondaryColor?.let { color ->
            fillPaint.color = color
            fillPaint.alpha = fillAlpha
            val split = Path().apply {
                // The band runs from 56% of the width at the top to 44% at the bottom. For a 100
                // px width, that is x=56 at the top and x=44 at the bottom.
                moveTo(bounds.left + bounds.width() * 0.56f, bounds.top)
                lineTo(bounds.right, bounds.top)
                lineTo(bounds.right, bounds.bottom)
                lineTo(bounds.left + bounds.width() * 0.44f, bounds.bottom)
                close()
            }
            canvas.drawPath(split, fillPaint)
        }
        // The clip is restored before the stroke so that the outer half of the stroke, which lies
        // outside the path, is not cut off.
        canvas.restoreToCount(saved)

        if (strokePx > 0f) canvas.drawPath(path, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        fillAlpha = alpha
        // The stroke takes the alpha directly because its color is set only once, at construction.
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        fun forDecision(
            decision: String?,
            radiusPx: Int,
            strokePx: Int,
            blankFill: Int
        ): Drawable {
            // A null or unrecognised decision falls back to blankFill with no second color.
            val colors = when (decision) {
                "good" -> Color.WHITE to null
                "red" -> Color.parseColor("#D32F2F") to null
                "red+blue" -> Color.parseColor("#D32F2F") to Color.parseColor("#1E63D6")
                "red+yellow" -> Color.parseColor("#D32F2F") to Color.parseColor("#F5C518")
                "no_lift" -> Color.parseColor("#D32F2F") to null
                "submitted" -> Color.parseColor("#8A929C") to null
                "no_attempt" -> Color.parseColor("#4A4F57") to null
                else -> blankFill to null
            }
            return DecisionSurfaceDrawable(
                primaryColor = colors.first,
                secondaryColor = colors.second,
                radiusPx = radiusPx.toFloat(),
                strokePx = strokePx.toFloat(),
                strokeColor = Color.parseColor("#33000000")
            )
        }
    }
}
