/*
 * Renders a kanji from per-stroke path definitions laid out in a 109x109 unit space. The paths are
 * scaled into the largest centred square of the view, and the user can trace strokes over them by
 * touch. onDraw recomputes that square and the scaled-path cache, which scaleStrokes, toUnscaled
 * and the animator's update callback read, so all three depend on values from the latest draw.
 * Stroke animation chains ValueAnimator runs, revealing the current stroke through a dash effect
 * that grows each frame. Touch points go into drawnStrokes and, when isProperDrawCheck is set,
 * into a StrokeVerifier built at ACTION_DOWN.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

import sk.quabevan.aedictkanjidrawpractice.svg.PathConverter
import sk.quabevan.aedictkanjidrawpractice.svg.PathDefinition
import sk.quabevan.aedictkanjidrawpractice.util.StrokeVerifier

class KanjiDrawView : View, View.OnTouchListener {

    /**
     * ToEnd animates from the given stroke through the last one, SingleStroke plays one stroke,
     * and SingleStrokeForever replays the same stroke until stopped; a cancel switches a running
     * chain to SingleStroke so it ends instead of continuing.
     */
    enum class Animate {
        ToEnd, SingleStroke, SingleStrokeForever
    }

    var strokes: List<PathDefinition>? = null
        set(value) {
            // A null value hides the kanji, but an empty list is rejected so that stroke 0 always
            // exists for animation and the first-stroke check.
            require(value == null || value.isNotEmpty()) { "Parameter strokes: invalid value $value: must not be empty" }
            field = value
            // -1 can never equal a real square side (always 0 or more), so the next scaleStrokes
            // call rebuilds the cache for the new paths.
            scaledStrokesTargetSize = -1
            scaledStrokes = null
            // Stops any running animation so it cannot keep indexing into the old stroke list.
            stopStrokeAnimation()
            invalidate()
        }

    @get:JvmName("isShowStrokeBackground")
    var showStrokeBackground = true
        set(value) {
            field = value
            invalidate()
        }
    private val r = Rect()
    /**
     * strokePaint draws the kanji itself, the two strokeDrawn paints draw the user's strokes, and
     * borderPaint is drawn wider under strokeBackgroundPaint so only a thin outline of it stays
     * visible.
     */
    private val strokePaint = Paint().configure()
    private val strokeDrawnPaint = Paint().configure()
    private val strokeBackgroundPaint = Paint().configure()
    private val borderPaint = Paint().configure()
    /**
     * Left unconfigured, so the helper lines use the default Paint width rather than the kanji
     * thickness.
     */
    private val helpLines = Paint()

    private val strokeDrawnPaintBad = Paint().configure()

    /**
     * Stays 1.0 until onAttachedToWindow reads the display metrics.
     */
    private var density = 1.0f

    /**
     * Cleared only by clearDrawnStrokes, undoLastDrawnStroke or a restore, so it stays set while
     * further strokes are drawn.
     */
    var isLastStrokeBad = false
        private set

    /**
     * When true, each ACTION_DOWN within the expected stroke count builds a StrokeVerifier for the
     * new stroke.
     */
    var isProperDrawCheck = false

    var isInverseColors = false
        set(value) {
            field = value
            updateColors()
            invalidate()
        }

    var kanjiLineThicknessDP = 18
        set(value) {
            field = value
            updatePaint()
            invalidate()
        }

    /**
     * Cache of the stroke paths scaled to pixel size, rebuilt by scaleStrokes only when the square
     * side in scaledStrokesTargetSize changes.
     */
    private var scaledStrokes: MutableList<PathConverter>? = null
    private var scaledStrokesTargetSize = -1

    /**
     * The centred square recomputed on every draw; touch coordinates are mapped through its last
     * value.
     */
    private val kanjiRectOnView = Rect()

    // Kanji animation
    private var animatedStroke = -1
    /**
     * Non-null from startStrokeAnimation until the run ends or is cancelled, including its start
     * delay; animatedStroke is -1 whenever no stroke is being animated.
     */
    private var strokeAnimator: ValueAnimator? = null
    /**
     * Milliseconds of animation per unit of path length in the 109-unit space.
     */
    var animationSpeed = 20
    var isAnimationPauseBetweenStrokes = true
    /**
     * Pixel length of the visible part of the animated stroke, fed to the dash effect in onDraw.
     */
    private var currentStrokeLength = 0
    var animationListener: AnimationListener? = null

    // Kanji writing
    private val drawnStrokes = DrawnStrokes()
    /**
     * True only between ACTION_DOWN and ACTION_UP, so moves arriving outside a press add no
     * points.
     */
    private var drawing = false

    /**
     * Sets whether or not the 'kanji' should be drawn.
     */
    @get:JvmName("isShowKanji")
    var showKanji = true
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Determines if drawing strokes on screen is allowed
     */
    @get:JvmName("isAllowDrawStrokes")
    var allowDrawStrokes = false
        set(value) {
            field = value
            // Turning drawing off also discards the strokes already drawn.
            if (!value) {
                clearDrawnStrokes()
            }
        }

    private var strokeVerifier: StrokeVerifier? = null

    /**
     * Only colours are set here; stroke widths are first set when the view is attached or
     * kanjiLineThicknessDP is assigned.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        updateColors()
        setOnTouchListener(this)
    }

    constructor(context: Context) : super(context) {
        updateColors()
        setOnTouchListener(this)
    }

    /**
     * Round joins and caps give the paths smooth ends; every paint except helpLines goes through
     * this.
     */
    private fun Paint.configure(): Paint {
        this.isAntiAlias = true
        this.style = Paint.Style.STROKE
        this.strokeJoin = Paint.Join.ROUND
        this.strokeCap = Paint.Cap.ROUND
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        // Density converts kanjiLineThicknessDP to pixels, so the widths are recomputed right
        // after it is read.
        density = metrics.density
        updatePaint()
    }

    private fun updatePaint() {
        strokePaint.strokeWidth = kanjiLineThicknessDP * density
        strokeDrawnPaint.strokeWidth = strokePaint.strokeWidth
        strokeDrawnPaintBad.strokeWidth = strokePaint.strokeWidth
        strokeBackgroundPaint.strokeWidth = strokePaint.strokeWidth
        // Example: 18 dp at density 2 gives 36 px strokes and a 43.2 px border, leaving about 3.6
        // px of border visible on each side of the background stroke.
        borderPaint.strokeWidth = strokePaint.strokeWidth * 1.2f
    }

    override fun onSaveInstanceState(): Parcelable? {
        return Bundle().also {
            it.putParcelable("super", super.onSaveInstanceState())
            // The cast requires the stroke list to be Serializable at runtime.
            it.putSerializable("strokes", strokes as Serializable?)
            it.putBoolean("showStrokeBackground", showStrokeBackground)
            it.putSerializable("drawnStrokes", drawnStrokes)
            it.putBoolean("allowDrawStrokes", allowDrawStrokes)
            it.putBoolean("showKanji", showKanji)
            it.putBoolean("lastStrokeBad", isLastStrokeBad)
            it.putBoolean("inverseColors", isInverseColors)
            it.putInt("kanjiLineThicknessDP", kanjiLineThicknessDP)
            it.putInt("animationSpeed", animationSpeed)
            it.putBoolean("animationPauseBetweenStrokes", isAnimationPauseBetweenStrokes)
            it.putBoolean("properDrawCheck", isProperDrawCheck)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Assumes the state is the Bundle built by onSaveInstanceState.
        val s = state as Bundle
        super.onRestoreInstanceState(s.getParcelable("super"))
        // Goes through the setter, which clears the scaled cache and stops any animation;
        // animation progress itself is not saved.
        strokes = s.getSerializable("strokes") as List<PathDefinition>?
        showStrokeBackground = s.getBoolean("showStrokeBackground")
        drawnStrokes.copyFrom(s.getSerializable("drawnStrokes") as DrawnStrokes)
        // Restored after drawnStrokes, and its setter clears them when false, so drawn strokes
        // survive only if drawing was allowed.
        allowDrawStrokes = s.getBoolean("allowDrawStrokes")
        showKanji = s.getBoolean("showKanji")
        isLastStrokeBad = s.getBoolean("lastStrokeBad")
        isInverseColors = s.getBoolean("inverseColors")
        kanjiLineThicknessDP = s.getInt("kanjiLineThicknessDP")
        animationSpeed = s.getInt("animationSpeed")
        isAnimationPauseBetweenStrokes = s.getBoolean("animationPauseBetweenStrokes")
        isProperDrawCheck = s.getBoolean("properDrawCheck")
        updateColors()
        invalidate()
    }

    /**
     * Returns number of strokes drawn by the user.
     */
    val drawnStrokeCount: Int
        get() = drawnStrokes.strokeCount

    override fun onDraw(canvas: Canvas) {
        // r is kept in a field because scaleStrokes reads it later, including from
        // startStrokeAnimation.
        getDrawingRect(r)

        // Draw helperlines
        canvas.drawLine(r.centerX().toFloat(), r.top.toFloat(), r.centerX().toFloat(), r.bottom.toFloat(), helpLines)
        canvas.drawLine(r.left.toFloat(), r.centerY().toFloat(), r.right.toFloat(), r.centerY().toFloat(), helpLines)

        // Keep squarish aspect ratio
        val smaller = min(r.width(), r.height())
        // Example: a 400x300 rect gives a 300 px square offset 50 px from the left and 0 px from
        // the top.
        kanjiRectOnView.left = r.left + (r.width() - smaller) / 2
        kanjiRectOnView.top = r.top + (r.height() - smaller) / 2
        kanjiRectOnView.right = kanjiRectOnView.left + smaller
        kanjiRectOnView.bottom = kanjiRectOnView.top + smaller

        strokes?.let { strokes ->
            scaleStrokes()
            canvas.save()
            canvas.translate(kanjiRectOnView.left.toFloat(), kanjiRectOnView.top.toFloat())
            if (showStrokeBackground) {
                scaledStrokes!!.forEach { converter ->
                    canvas.drawPath(converter.path, borderPaint)
                }

                scaledStrokes!!.forEach { converter ->
                    canvas.drawPath(converter.path, strokeBackgroundPaint)
                }
            }
            // The kanji stays visible during an animation even when showKanji is off, so an
            // animation can reveal a hidden kanji.
            if (showKanji || strokeAnimator != null) {
                when {
                    animatedStroke < 0 -> {
                        strokePaint.pathEffect = null
                        scaledStrokes!!.forEach { converter ->
                            canvas.drawPath(converter.path, strokePaint)
                        }
                    }
                    else -> {
                        // Clamps to the last index so a stale animatedStroke cannot read past the
                        // list; strokes before animatedStroke are drawn whole.
                        val lastStroke = min(animatedStroke + 1, scaledStrokes!!.size) - 1
                        for (i in 0..lastStroke) {
                            // A dash of currentStrokeLength pixels followed by a 100000 px gap
                            // shows only the stroke's first currentStrokeLength pixels.
                            strokePaint.pathEffect =
                                    if (i == animatedStroke) DashPathEffect(floatArrayOf(currentStrokeLength.toFloat(), 100000f), 0f)
                                    else null
                            canvas.drawPath(scaledStrokes!![i].path, strokePaint)
                        }
                    }
                }
            }
            // The user's strokes are drawn after the restore because they are stored in view
            // coordinates, not square coordinates.
            canvas.restore()
        }
        for (i in 0..drawnStrokes.strokeCount - 1) {
            // Only the most recent stroke can be drawn in the bad colour.
            val paint =
                    if (isLastStrokeBad && i == drawnStrokes.strokeCount - 1) strokeDrawnPaintBad
                    else strokeDrawnPaint
            val xstroke = drawnStrokes.xstrokes[i] as List<Int>
            val ystroke = drawnStrokes.ystrokes[i] as List<Int>
            // Draws segments between consecutive points, so a stroke holding a single point draws
            // nothing.
            for (j in 1..xstroke.size - 1) {
                canvas.drawLine(xstroke[j - 1].toFloat(), ystroke[j - 1].toFloat(), xstroke[j].toFloat(), ystroke[j].toFloat(), paint)
            }
        }
    }

    // Stroke definitions use a 109x109 coordinate space
    private fun toUnscaled(x: Int, y: Int): Point {
        // Example: with the square at left 50 and 436 px wide, x = 268 maps to 218 * 109 / 436 =
        // 54; integer division truncates, and points outside the square fall outside 0..109.
        val x2 = x - kanjiRectOnView.left
        val y2 = y - kanjiRectOnView.top
        val us = x2 * 109 / kanjiRectOnView.width()
        val uy = y2 * 109 / kanjiRectOnView.height()
        return Point(us, uy)
    }

    // Kanji animation

    /**
     * Start animation of a given kanji stroke
     */
    @JvmOverloads
    fun startStrokeAnimation(stroke: Int = 0, animate: Animate = Animate.ToEnd, initialDelay: Long = 0) {
        // Returns without effect when no strokes are set; otherwise the stroke index must be
        // valid.
        val s = strokes ?: return
        require(stroke in s.indices) { "Parameter stroke: invalid value $stroke: must be ${s.indices}" }
        stopStrokeAnimation()
        animatedStroke = stroke
        scaleStrokes()
        // Held in a reference so the cancel callback can change the mode seen by the end callback
        // of this same run.
        val animateRef = AtomicReference(animate)
        // The animated value runs over the unscaled path length. Example: speed 20 and length 50
        // give a 1000 ms run.
        strokeAnimator = ValueAnimator.ofFloat(0f, s[animatedStroke].converter.pathLength).setDuration((animationSpeed * s[stroke].converter.pathLength).toLong())
        strokeAnimator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Cleared first so the chained startStrokeAnimation call finds no animator to
                // cancel and does not re-enter this listener.
                strokeAnimator = null
                if (animateRef.get() === Animate.SingleStrokeForever) {
                    animationListener?.onStrokeAnimated(stroke)
                    startStrokeAnimation(stroke, Animate.SingleStrokeForever, if (isAnimationPauseBetweenStrokes) DELAY_BETWEEN_STROKES_MS else 0)
                    return
                } else if (animateRef.get() === Animate.ToEnd && stroke < strokes!!.size - 1) {
                    animationListener?.onStrokeAnimated(stroke + 1)
                    startStrokeAnimation(stroke + 1, Animate.ToEnd, if (isAnimationPauseBetweenStrokes) DELAY_BETWEEN_STROKES_MS else 0)
                    return
                }
                animatedStroke = -1
                strokeAnimator = null
                animationListener?.onAnimationEnd()
                invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {
                animateRef.set(Animate.SingleStroke)
            }
        })
        strokeAnimator!!.startDelay = initialDelay
        strokeAnimator!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // The scale is recomputed each frame, so a resize during the animation is
                // followed. Example: a 436 px square gives scale 4, so an animated value of 25
                // becomes a 100 px dash.
                val scale = scaledStrokesTargetSize / 109f
                currentStrokeLength = ((animation.animatedValue as Float) * scale).toInt()
                invalidate()
            }
        })
        // Reset before start so nothing of the new stroke shows during the start delay.
        currentStrokeLength = 0
        strokeAnimator!!.start()
        animationListener?.onStrokeAnimated(stroke)
    }

    val isStrokeAnimationPlaying: Boolean
        get() = strokeAnimator != null

    fun stopStrokeAnimation() {
        if (strokeAnimator != null) {
            strokeAnimator!!.cancel()
            // Runs only if the animator field is still set after cancel; the listeners are then
            // called directly with the same cancel-then-end sequence, which ends the chain and
            // resets animatedStroke.
            strokeAnimator?.listeners?.forEach { listener ->
                listener.onAnimationCancel(strokeAnimator!!)
                listener.onAnimationEnd(strokeAnimator!!)
            }
        }
    }

    private fun scaleStrokes() {
        // Uses r from the most recent onDraw; before the first draw it is empty, which gives a 0
        // side that the next draw replaces.
        val smaller = min(r.width(), r.height())
        if (smaller != scaledStrokesTargetSize) {
            scaledStrokesTargetSize = smaller
            val scale: Float = smaller / 109f
            val s = strokes!!
            scaledStrokes = ArrayList(s.size)
            s.forEach { definition ->
                scaledStrokes!!.add(definition.converter.getScaled(scale))
            }
        }
    }

    // Kanji writing

    fun clearDrawnStrokes() {
        drawnStrokes.clear()
        isLastStrokeBad = false
        invalidate()
    }

    fun undoLastDrawnStroke() {
        drawnStrokes.undoLastStroke()
        isLastStrokeBad = false
        invalidate()
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (!allowDrawStrokes) {
            return false
        }

        val x = event.x.toInt()
        val y = event.y.toInt()

        // Any other action leaves the strokes unchanged but still consumes the event.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                drawnStrokes.startNewStroke()
                strokes?.let { strokes ->
                    if (isProperDrawCheck && drawnStrokes.strokeCount <= strokes.size) {
                        if (drawnStrokes.strokeCount == 1) {
                            strokeVerifier = StrokeVerifier.forFirstStroke(strokes[0].converter)
                        } else {
                            // Index of the previously drawn stroke, since startNewStroke has
                            // already added the current one.
                            val currentStrokeIndex = drawnStrokes.strokeCount - 2
                            val potentiallyWrongDrawnStroke = toUnscaled(
                                    drawnStrokes.xstrokes[currentStrokeIndex][0],
                                    drawnStrokes.ystrokes[currentStrokeIndex][0])
                            val previousStroke = strokes[currentStrokeIndex].converter
                            val currentStroke = strokes[currentStrokeIndex + 1].converter
                            // Shifts the user's actual start point of the previous stroke by the
                            // offset between the expected start points, predicting where the
                            // current stroke should begin relative to the user's own placement.
                            potentiallyWrongDrawnStroke.x += currentStroke.startingPoint.x - previousStroke.startingPoint.x
                            potentiallyWrongDrawnStroke.y += currentStroke.startingPoint.y - previousStroke.startingPoint.y
                            strokeVerifier = StrokeVerifier.forSubsequentStroke(potentiallyWrongDrawnStroke, currentStroke)
                        }
                    }
                }
                add(x, y)
                drawing = true
            }
            MotionEvent.ACTION_MOVE -> if (drawing) {
                add(x, y)
            }
            MotionEvent.ACTION_UP -> {
                drawing = false
                // Dropping the verifier ends checking for this stroke; the next ACTION_DOWN builds
                // a new one.
                strokeVerifier = null
            }
        }
        invalidate()

        // Consuming the event keeps later moves of the same gesture coming to this listener.
        return true
    }

    private fun add(x: Int, y: Int) {
        // A point is verified only when draw returns true and a verifier exists; it is converted
        // to the 109-unit space first.
        if (drawnStrokes.draw(x, y) && strokeVerifier != null) {
            val unscaled = toUnscaled(x, y)
            if (strokeVerifier!!.verify(unscaled.x, unscaled.y) != 0) {
                isLastStrokeBad = true
            }
        }
    }

    /**
     * onStrokeAnimated receives the index of the stroke being animated, and onAnimationEnd fires
     * once a run ends without chaining, including after a stop.
     */
    interface AnimationListener {
        fun onStrokeAnimated(stroke: Int)
        fun onAnimationEnd()
    }

    private fun updateColors() {
        strokePaint.setColor(getColor(0xFF000000.toInt()))
        // The user's stroke colours are set directly and do not change with isInverseColors.
        strokeDrawnPaint.setColor(0xFF4851FF.toInt())
        strokeDrawnPaintBad.setColor(0xFFE53535.toInt())
        strokeBackgroundPaint.setColor(getColor(-0x1))
        borderPaint.setColor(getColor(0x33000000))
        helpLines.setColor(getColor(0x44000000))
    }

    private fun getColor(lightWithNoAlpha: Int): Int {
        // Inverts the RGB bits while keeping alpha: the inversion also flips alpha, and the xor
        // flips it back. Example: 0x33000000 becomes 0x33FFFFFF.
        return if (isInverseColors) lightWithNoAlpha.inv() xor -0x1000000 else lightWithNoAlpha
    }

    companion object {
        /**
         * Used as the start delay of each repeated or chained stroke when
         * isAnimationPauseBetweenStrokes is true.
         */
        private const val DELAY_BETWEEN_STROKES_MS: Long = 800
    }
}
