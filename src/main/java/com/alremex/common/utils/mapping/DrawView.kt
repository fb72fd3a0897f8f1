/*
 * Works as a touch overlay that records each touch position, draws the points as one blue
 * polyline, and on finger lift hands the recorded points to the callback from setCallback. That
 * callback must be set before the first lift.
 */
package com.alremex.common.utils.mapping

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import java.util.ArrayList

class DrawView(context: Context) : FrameLayout(context), View.OnTouchListener {

    private val paint = Paint()

    /**
     * The callback receives this same list object, which keeps growing until clear swaps in a new
     * one, so a second stroke without clear joins the first.
     */
    private var PointFs: MutableList<PointF> = ArrayList()
    private var callback : ((List<PointF>) -> Unit)? = null

    fun setCallback(cb: (List<PointF>) -> Unit) {

        callback = cb
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // A FrameLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false)
        setOnTouchListener(this)

        paint.color = Color.BLUE
        paint.isAntiAlias = true
        paint.strokeWidth = 10f
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        var path: Path? = null
        // The first point starts the path and every later one extends it; an empty list draws
        // nothing.
        for (f in PointFs) {
            if (path == null) {
                path = Path()
                path.moveTo(f.x, f.y)
            } else {
                path.lineTo(f.x, f.y)
            }
        }

        if (path != null) {
            canvas.drawPath(path, paint)
        }
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {

        // Every other action, including down, move and cancel, adds a point.
        if (event.action == MotionEvent.ACTION_UP) {
            callback!!(PointFs)
            return true
        }

        val f = PointF()
        f.x = event.x
        f.y = event.y
        PointFs.add(f)

        invalidate()
        return true
    }

    fun clear() {
        PointFs = ArrayList()
        invalidate()
    }
}
