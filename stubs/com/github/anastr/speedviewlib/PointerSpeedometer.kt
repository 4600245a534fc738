// Stand-in for PointerSpeedometer (com.github.anastr.speedviewlib), which no registry here serves: a gauge
// whose speed stays between min and max, drawn as a filled circle with a pointer at the speed's angle and
// the speed with its unit.
package com.github.anastr.speedviewlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class PointerSpeedometer(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var minSpeed = 0f
    private var maxSpeed = 100f
    private var unit = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var speed = 0f
        private set
    var backgroundCircleColor = Color.DKGRAY
        private set

    fun setMinSpeed(value: Float) { minSpeed = value; speedTo(speed) }
    fun setMaxSpeed(value: Float) { maxSpeed = value; speedTo(speed) }
    fun getMaxSpeed() = maxSpeed
    fun setUnit(value: String) { unit = value; invalidate() }
    /**
     * Ignored here; the library's gauge makes the needle tremble when this is set.
     */
    fun setWithTremble(tremble: Boolean) {}
    fun setBackgroundCircleColor(color: Int) { backgroundCircleColor = color; invalidate() }

    /**
     * Jumps straight to the value; the library's speedTo moves the needle there over time.
     */
    fun speedTo(value: Float) {
        speed = value.coerceIn(minSpeed, maxOf(minSpeed, maxSpeed))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(cx, cy)
        paint.color = backgroundCircleColor
        canvas.drawCircle(cx, cy, radius, paint)
        // The scale runs clockwise over 270 degrees, from the lower left (min) to the lower right (max).
        val share = if (maxSpeed > minSpeed) (speed - minSpeed) / (maxSpeed - minSpeed) else 0f
        val angle = Math.toRadians(135.0 + 270.0 * share)
        paint.color = Color.WHITE
        paint.strokeWidth = radius / 20
        canvas.drawLine(cx, cy, cx + 0.8f * radius * cos(angle).toFloat(), cy + 0.8f * radius * sin(angle).toFloat(), paint)
        paint.textSize = radius / 5
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("%.1f %s".format(speed, unit), cx, cy + radius * 0.6f, paint)
    }
}
