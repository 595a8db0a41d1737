/*
 * A touch-drawing view that records finger strokes into a DrawnStrokes and repaints a guide grid
 * plus every stroke. A touch-down opens a new stroke and reports the stroke count with
 * drawing=true. Move events append points, and touch-up fires onStrokeEnd. undo and clear report
 * the count with drawing=false. The strokes survive configuration changes through a Bundle with
 * "super" and "strokes" entries. Screen density is read in onAttachedToWindow, and onDraw uses it
 * to turn dp widths into pixels.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

class StrokePainterView : View, View.OnTouchListener {
    /**
     * This is the view's data model and is exposed so callers can read the strokes; it is a val,
     * so restore copies into it instead of replacing it.
     */
    val strokesPanel = DrawnStrokes()
    private val currentStrokePaint = Paint()
    private val olderStrokesPaint = Paint()
    /**
     * Paints the opening part of each stroke, up to where it first leaves the area around its
     * first point.
     */
    private val currentStrokeStart = Paint()
    /**
     * Draws the stroke-number text, and its colour follows currentStrokePaint.
     */
    private val strokeOrder = Paint()
    /** Paint for the minor guides. */
    private val bgLines = Paint()
    /** Paint for the main guides. */
    private val bgLinesMain = Paint()
    /**
     * Stays true between ACTION_DOWN and ACTION_UP; move and up events are ignored while it is
     * false.
     */
    private var drawing: Boolean = false
    /** in dp. */
    var lineThicknessDp: Int = 6
        set(value) {
            field = value
            invalidate()
        }
    private val starr = Rect()
    private val r = Rect()
    private var listener: OnStrokeChangeListener? = null
    @Transient
    private var strokeWidthDp: Int = 0
    /**
     * Stays 0 until onAttachedToWindow runs, so stroke widths computed before then are 0.
     */
    private var density: Float = 0f
    /**
     * Grid spacing in pixels, derived from LINE_DISTANCE_DP.
     */
    private var lineDistance: Int = 0

    var isLightTheme = true
        set(value) {
            field = value
            if (value) {
                currentStrokePaint.color = 0xFF000000.toInt()
                olderStrokesPaint.color = 0xFF404040.toInt()
                currentStrokeStart.color = 0xFFDE632F.toInt()                        }
            else {
                currentStrokePaint.color = 0xFFFFFFFF.toInt()
                olderStrokesPaint.color = 0xFFC0C0C0.toInt()
                currentStrokeStart.color = 0xFF1C97C9.toInt()
            }
            strokeOrder.color = currentStrokePaint.color
            // Adding to the ARGB value raises only the alpha in the dark theme: 0x10336699 becomes
            // 0x50336699, and the main guides go from 0x50336699 to 0x80336699.
            bgLines.color = 0x10336699 + if (value) 0 else 0x40000000
            bgLinesMain.color = 0x50336699 + if (value) 0 else 0x30000000
            invalidate()

        }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // These keys must match the ones read in onRestoreInstanceState.
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putSerializable("strokes", strokesPanel)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        var superState: Parcelable = state
        if (state is Bundle) {
            // A state that is not a Bundle is passed to super unchanged.
            strokesPanel.copyFrom(state.getSerializable("strokes") as DrawnStrokes)
            invalidate()
            superState = state.getParcelable<Parcelable>("super")!!
        }
        super.onRestoreInstanceState(superState)
    }

    constructor(context: Context) : super(context) {
        setFocusable(true)
        setFocusableInTouchMode(true)
        setOnTouchListener(this)
        // Only the three stroke paints get anti-aliasing and round caps and joins; the grid and
        // text paints keep their defaults.
        for (p in listOf(currentStrokePaint, olderStrokesPaint, currentStrokeStart)) {
            p.isAntiAlias = true
            p.strokeCap = Paint.Cap.ROUND
            p.strokeJoin = Paint.Join.ROUND
        }
        // Assigning this runs its setter, which sets every paint colour.
        isLightTheme = true
        strokeWidthDp = -1
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        setFocusable(true)
        setFocusableInTouchMode(true)
        setOnTouchListener(this)
        for (p in listOf(currentStrokePaint, olderStrokesPaint, currentStrokeStart)) {
            p.isAntiAlias = true
            p.strokeCap = Paint.Cap.ROUND
            p.strokeJoin = Paint.Join.ROUND
        }
        isLightTheme = true
        strokeWidthDp = -1
    }

    fun undoLastStroke() {
        strokesPanel.undoLastStroke()
        // Reports the new count with drawing=false, since no stroke is in progress.
        updateStrokes(false)
        invalidate()
    }

    fun clear() {
        strokesPanel.clear()
        updateStrokes(false)
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        density = metrics.density
        // The number size scales 15 sp by the font scale, and with density 2 the grid spacing is
        // 30 px.
        strokeOrder.textSize = STROKE_NUM_FONT_SIZE_SP * metrics.scaledDensity
        lineDistance = (LINE_DISTANCE_DP * density).toInt()
        if (lineDistance <= 0)
            lineDistance = LINE_DISTANCE_DP
        // Forces stroke widths to be recomputed with the newly read density.
        strokeWidthDp = -1
    }

    override fun onDraw(c: Canvas) {
        // Skips drawing in the layout editor preview.
        if (isInEditMode)
            return

        getDrawingRect(r)
        val strokeWidthDp = lineThicknessDp
        // A thickness of 6 dp at density 3 gives an 18 px stroke width on all three stroke paints.
        if (strokeWidthDp != this.strokeWidthDp) {
            this.strokeWidthDp = strokeWidthDp
            currentStrokePaint.strokeWidth = strokeWidthDp * density
            olderStrokesPaint.strokeWidth = currentStrokePaint.strokeWidth
            currentStrokeStart.strokeWidth = currentStrokePaint.strokeWidth
        }


        // Lines start half a spacing in from the edge, so with left 0 and spacing 30 they fall at
        // 15, 45, 75 and so on.
        for (x in r.left + lineDistance / 2 until r.right step lineDistance)
            { val xf = x.toFloat(); c.drawLine(xf, r.top.toFloat(), xf, r.bottom.toFloat(), bgLines) }
        for (y in r.top + lineDistance / 2 until r.bottom step lineDistance)
            { val yf = y.toFloat(); c.drawLine(r.left.toFloat(), yf, r.right.toFloat(), yf, bgLines) }
        // The two main guides cross at the centre of the view.
        c.drawLine(r.centerX().toFloat(), r.top.toFloat(), r.centerX().toFloat(), r.bottom.toFloat(), bgLinesMain)
        c.drawLine(r.left.toFloat(), r.centerY().toFloat(), r.right.toFloat(), r.centerY().toFloat(), bgLinesMain)

        val strks = strokesPanel

        val sc = strks.strokeCount
        for (i in 0 until sc) {
            // Only the last stroke gets the current paint, and all earlier ones are dimmed.
            val p = if (i == sc - 1) currentStrokePaint else olderStrokesPaint

            val xe = strks.xstrokes[i]
            val ye = strks.ystrokes[i]

            // Passes i + 1 as the 1-based stroke number shown next to the stroke.
            drawVec(c, xe, ye, p, i + 1)
        }
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()

        if (event.action == MotionEvent.ACTION_DOWN) {
            // The new stroke is empty, so the draw call after this always stores the touch-down
            // point.
            strokesPanel.startNewStroke()
            strokesPanel.draw(x, y)
            // The listener sees the count that already includes the new stroke.
            updateStrokes(true)
            drawing = true
        }
        else if (event.action == MotionEvent.ACTION_MOVE) {
            if (drawing)
                // Points closer than 5 px on both axes to the previous one are dropped by
                // DrawnStrokes.draw.
                strokesPanel.draw(x, y)
        }
        else if (event.action == MotionEvent.ACTION_UP) {
            if (drawing) {
                drawing = false
                listener?.onStrokeEnd()
            }
        }
        // Every event repaints the view, and returning true consumes all touch events.
        invalidate()

        return true
    }

    fun setListener(listener: OnStrokeChangeListener) {
        this.listener = listener
    }

    private fun updateStrokes(drawing: Boolean) {
        listener?.onStrokeCountChanged(strokeCount, drawing)
    }

    private fun drawVec(g: Canvas, xe2: List<Int>, ye2: List<Int>, p: Paint, strokeOrderNum: Int) {
        if (xe2.isEmpty())
            return

        val szs = xe2.size

        var ps = currentStrokeStart

        // With density 2 this is 20 px, giving a 40x40 px square around the first point.
        val distFromStartPxThreshold = (10 * density).toInt()
        // Segments are drawn with the start paint until the stroke leaves this area around its first point.
        val x = xe2[0]
        val y = ye2[0]
        starr.set(x - distFromStartPxThreshold,
                  y - distFromStartPxThreshold,
                  x + distFromStartPxThreshold,
                  y + distFromStartPxThreshold)

        // -1 marks that there is no previous point, so the first iteration only records the point.
        var prevX = -1
        var prevY = -1
        var x2: Int
        var y2: Int
        for (pt in 0 until szs) {
            x2 = xe2[pt]
            y2 = ye2[pt]

            if (prevX != -1) {
                // The switch to the normal paint happens once and never reverts, even if the
                // stroke comes back into the start area.
                if (ps == currentStrokeStart && !starr.contains(prevX, prevY))
                    ps = p
                g.drawLine(prevX.toFloat(), prevY.toFloat(), x2.toFloat(), y2.toFloat(), ps)
            }

            prevX = x2
            prevY = y2
        }
        // The number is drawn with its baseline at the stroke's first point.
        g.drawText("$strokeOrderNum", x.toFloat(), y.toFloat(), strokeOrder)
    }

    val strokeCount: Int
        get() = strokesPanel.strokeCount

    /**
     * onStrokeCountChanged is called with drawing=true on touch-down and false after undo or
     * clear; onStrokeEnd is called on a touch-up that follows a touch-down.
     */
    interface OnStrokeChangeListener {
        fun onStrokeCountChanged(strokeCount: Int, drawing: Boolean)
        fun onStrokeEnd()
    }

    companion object {
        /**
         * Font size in sp and grid spacing in dp, both converted to pixels in onAttachedToWindow.
         */
        private val STROKE_NUM_FONT_SIZE_SP = 15
        private val LINE_DISTANCE_DP = 15
    }
}
