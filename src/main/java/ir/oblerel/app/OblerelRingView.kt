/*
 * Draws one teal stroked circle, centered in the view and sized to its smaller side.
 */
package ir.oblerel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * The ring drawn around the logo disc on the offline overlay.
 */
class OblerelRingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = context.getColor(R.color.oblerel_teal)
        strokeWidth = 4 * context.resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the stroke lies outside the path, so its width is taken off. At 4 dp and density 2,
        // an 80 px side gives a radius of 36 and an outer edge at 40.
        val radius = (minOf(width, height) - paint.strokeWidth) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }
}
