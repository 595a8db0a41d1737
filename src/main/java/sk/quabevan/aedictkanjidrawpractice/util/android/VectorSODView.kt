/*
 * Draws a grid of square cells in which cell i shows strokes 0 through i, with a short dash in a
 * second colour at the start of stroke i. setStrokes stores the strokes and clears the cached grid
 * size and scaled paths. onMeasure sizes the view from that grid, using the density read in
 * onAttachedToWindow. onDraw fits the grid into the view and records its rectangle, which
 * onTouchEvent uses to turn a tap into a cell index.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import java.io.Serializable
import sk.quabevan.aedictkanjidrawpractice.svg.PathDefinition

class VectorSODView : View {

    companion object {
        private const val STROKE_START_SIZE_DP = 5
        val STROKE_PAINT_WIDTH_DP = 2
        /**
         * Preferred height in dp of one cell row, used in the first measuring pass.
         */
        private const val IDEAL_DIAGRAM_WINDOW_SIZE_DP = 78f
        private const val MAX_STROKE_DIAGRAMS_IN_ROW = 9
    }

    /**
     * Index of the cell that onDraw tints with selectionPaint; null leaves every cell untinted.
     */
    var selectedDiagramWindowIndex: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    var isInverseColors: Boolean = false
        set(value) {
            field = value
            updateColors()
            invalidate()
        }

    /**
     * Receives the tapped cell index; indices at or past the stroke count are never passed.
     */
    @Transient
    var strokeClickListener: ((index: Int) -> Unit)? = null

    private var strokes: List<PathDefinition>? = null
    /**
     * Grid size in cells, computed lazily from the stroke count; it stays null while strokes is
     * null, and setStrokes resets it.
     */
    @Transient
    private var diagramSize: Size? = null
        get() {
            if (field == null) {
                field = strokes?.let { Size.getSODSize(it.size, MAX_STROKE_DIAGRAMS_IN_ROW) }
            }

            return field
        }
    /**
     * Paths scaled to one cell, rebuilt by onDraw when the cell size changes or after setStrokes
     * clears them.
     */
    @Transient
    private var scaledStrokes: MutableList<Path>? = null

    @Transient
    private var density = 1f

    /**
     * Cell side minus one pixel that scaledStrokes were built for; -1 forces a rebuild.
     */
    @Transient
    private var scaledStrokeSize = -1

    @Transient
    private val drawingRect = Rect()
    /**
     * Set in onDraw; before the first draw it is empty, so no tap falls inside it.
     */
    @Transient
    private val targetBitmapRect = Rect()
    @Transient
    private val background = Paint().apply {
        isAntiAlias = false
        style = Paint.Style.FILL
    }
    @Transient
    private val mriezka = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    @Transient
    private val strokeStartPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    @Transient
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    @Transient
    private val selectionPaint = Paint().apply {
        isAntiAlias = true
        color = 0x774D90FE
        style = Paint.Style.FILL
    }

    constructor(context: Context) : super(context) {
        updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        updateColors()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
        density = metrics.density
        // The first dash interval is STROKE_START_SIZE_DP converted to pixels, so this paint draws
        // a dash of that length starting where each path starts.
        strokeStartPaint.pathEffect = DashPathEffect(floatArrayOf(STROKE_START_SIZE_DP * density, 10000f), 0f)
        strokePaint.strokeWidth = STROKE_PAINT_WIDTH_DP * density
        strokeStartPaint.strokeWidth = strokePaint.strokeWidth

        requestLayout()
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The cast throws if the list is not Serializable.
        return Bundle().apply {
            putParcelable("super", super.onSaveInstanceState())
            putSerializable("strokes", strokes as Serializable?)
            putSerializable("selectedDiagramWindowIndex", selectedDiagramWindowIndex as Serializable?)
            putBoolean("inverseColors", isInverseColors)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle written by onSaveInstanceState and unwraps the parent's state from
        // its super key.
        state as Bundle

        super.onRestoreInstanceState(state.getParcelable("super"))

        strokes = state.getSerializable("strokes") as List<PathDefinition>?
        selectedDiagramWindowIndex = state.getSerializable("selectedDiagramWindowIndex") as Int?
        isInverseColors = state.getBoolean("inverseColors")

        updateColors()
        invalidate()
    }

    fun setStrokes(strokes: List<PathDefinition>?) {
        // An empty list throws IllegalArgumentException; null makes onDraw skip drawing.
        require(strokes == null || strokes.isNotEmpty()) {
            "Parameter strokes: invalid value $strokes: must not be an empty list"
        }

        this.strokes = strokes
        // Cleared caches are rebuilt for the new list on next use, and layout is redone because
        // the grid shape changes the measured size.
        this.scaledStrokes = null
        scaledStrokeSize = -1
        diagramSize = null

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = if (strokes == null) {
            measureSize(widthMeasureSpec, heightMeasureSpec, 0, 0)
        } else {
            val diagramSize = this.diagramSize!!

            // For example, a 9x2 grid at density 2 asks for a height of 78 * 2 * 2 = 312 px.
            val assumeWidth = measureSize(
                    widthMeasureSpec, heightMeasureSpec, 0, (IDEAL_DIAGRAM_WINDOW_SIZE_DP * diagramSize.height * density).toInt()
            )

            // Asks for the width that keeps cells square at that height, such as 312 / 2 * 9 =
            // 1404 px.
            val measure = measureSize(
                    widthMeasureSpec,
                    heightMeasureSpec,
                    if (assumeWidth.height == 0) 0 else ((assumeWidth.height.toFloat() / diagramSize.height) * diagramSize.width).toInt(),
                    assumeWidth.height
            )
            // Caps the height so cells stay square within the granted width, so 1080 px wide gives
            // 1080 / 9 * 2 = 240.
            measure.copy(height =
            measure.height.coerceAtMost(((measure.width.toFloat() / diagramSize.width) * diagramSize.height).toInt()))
        }
        setMeasuredDimension(size.width, size.height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()

        if (strokeClickListener != null
                && strokes != null
                && event.action == MotionEvent.ACTION_DOWN
                && targetBitmapRect.contains(x, y)
        ) {
            val width = targetBitmapRect.width()
            val zoom = width / diagramSize!!.width

            val dX = (x - targetBitmapRect.left) / zoom
            val dY = (y - targetBitmapRect.top) / zoom

            // Row-major index: with 120 px cells, a tap 250 px right of the grid's left edge and
            // 130 px below its top gives dX 2, dY 1 and index 1 * 9 + 2 = 11.
            val index = dY * diagramSize!!.width + dX
            check(index >= 0)
            if (index < strokes!!.size) {
                strokeClickListener!!.invoke(index)
            }
        }

        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        if (strokes == null) {
            return
        }

        // aká je oblasť vykresľovania
        getDrawingRect(drawingRect)

        // pomer widthu, pomer height
        val drawingRatio = drawingRect.width().toFloat() / drawingRect.height()
        val diagramSize = diagramSize!!

        val scale: Float
        val topPadding: Int
        val leftPadding: Int

        // Fits the grid and centres it on the other axis, so 9x2 in 1080x400 compares 4.5 with 2.7
        // and gets scale 120, height 240 and topPadding 80.
        if ((diagramSize.width.toFloat() / diagramSize.height) > drawingRatio) {
            // based on width
            scale = drawingRect.width().toFloat() / diagramSize.width
            topPadding = (drawingRect.height() - (diagramSize.height * scale).toInt()) / 2
            leftPadding = 0
        } else {
            // based on height
            scale = drawingRect.height().toFloat() / diagramSize.height
            topPadding = 0
            leftPadding = (drawingRect.width() - (diagramSize.width * scale).toInt()) / 2
        }

        targetBitmapRect.top = drawingRect.top + topPadding
        targetBitmapRect.left = drawingRect.left + leftPadding
        targetBitmapRect.bottom = targetBitmapRect.top + (diagramSize.height * scale).toInt()
        targetBitmapRect.right = targetBitmapRect.left + (diagramSize.width * scale).toInt()

        // rozmer jedneho diagramu
        val singleDiagramSize = targetBitmapRect.width() / diagramSize.width
        // With 120 px cells, paths are rebuilt at 119 px, scaled by 119 / 109.
        if (scaledStrokeSize != singleDiagramSize - 1 || scaledStrokes == null) {
            scaledStrokeSize = singleDiagramSize - 1

            scaledStrokes = ArrayList(strokes!!.size)
            val dScale = scaledStrokeSize.toFloat() / 109

            for (p in strokes!!) {
                scaledStrokes!!.add(p.converter.getScaled(dScale).path)
            }
        }

        canvas!!.drawRect(targetBitmapRect, background)

        var left = targetBitmapRect.left
        var top = targetBitmapRect.top

        // Each cell redraws all earlier strokes, so the work grows with the square of the stroke
        // count.
        for (i in scaledStrokes!!.indices) {
            canvas.save()
            canvas.translate(left.toFloat(), top.toFloat())
            canvas.drawRect(0f, 0f, singleDiagramSize.toFloat(), singleDiagramSize.toFloat(), mriezka)

            if (i >= 0) {
                for (j in 0..i) {
                    canvas.drawPath(scaledStrokes!![j], strokePaint)

                    if (j == i) {
                        canvas.drawPath(scaledStrokes!![j], strokeStartPaint)
                    }
                }
            }

            if (selectedDiagramWindowIndex != null && selectedDiagramWindowIndex == i) {
                canvas.drawRect(0f, 0f, singleDiagramSize.toFloat(), singleDiagramSize.toFloat(), selectionPaint)
            }

            canvas.restore()

            left += singleDiagramSize
            // Moves to the next row once less than a full cell is left before the right edge,
            // which happens after nine 120 px cells in a 1080 px grid.
            if (left >= targetBitmapRect.right - scaledStrokeSize) {
                left = targetBitmapRect.left
                top += singleDiagramSize
            }
        }
    }

    private fun updateColors() {
        background.color = (if (isInverseColors) 0xFF000000 else 0xFFFFFFFF).toInt()
        mriezka.color = (if (isInverseColors) 0xFFFFFFFF else 0xFF000000).toInt()
        strokeStartPaint.color = (if (isInverseColors) 0xFF219CD0 else 0xFFDE632F).toInt()
        strokePaint.color = (if (isInverseColors) 0xFFFFFFFF else 0xFF000000).toInt()
    }
}
