/*
 * Draws a progress ring in onDraw from paints and sizes set through setters. Each setter changes
 * one value through update, which then calls invalidate so that the next draw shows the change.
 */
package com.belmerix.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A ring: the rim all round, the bar over the first `progress` degrees (0..360) from the top, the percentage inside. */
class ProgressWheel(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val contour = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 40f }
    /**
     * The radius is only an upper bound; onDraw shrinks it so the ring fits inside the view.
     */
    private var radius = 100
    private var progress = 0

    fun setRimWidth(width: Int) = update { rim.strokeWidth = width.toFloat() }
    fun setRimColor(color: Int) = update { rim.color = color }
    fun setBarWidth(width: Int) = update { bar.strokeWidth = width.toFloat() }
    fun setBarColor(color: Int) = update { bar.color = color }
    fun setCircleRadius(r: Int) = update { radius = r }
    fun setContourColor(color: Int) = update { contour.color = color }
    fun setTextColor(color: Int) = update { text.color = color }
    fun setProgress(degrees: Int) = update { progress = degrees }

    private fun update(change: () -> Unit) {
        change()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Caps the ring so the thicker stroke stays inside the view. For example, a 200x300 view
        // with radius 100 and strokes of 10 and 20 gives r = min(100, 100 - 20) = 80.
        val r = minOf(radius.toFloat(), minOf(cx, cy) - maxOf(rim.strokeWidth, bar.strokeWidth))
        // The contour circle sits on the rim's outer edge, at r plus half the rim width.
        canvas.drawCircle(cx, cy, r + rim.strokeWidth / 2, contour)
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 0f, 360f, false, rim)
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90f, progress.toFloat(), false, bar)
        // Integer division truncates: 180 degrees prints 50 %, and 100 degrees prints 27 %.
        // Subtracting half of ascent plus descent centres the text vertically on cy.
        canvas.drawText("${progress * 100 / 360} %", cx, cy - (text.ascent() + text.descent()) / 2, text)
    }
}
