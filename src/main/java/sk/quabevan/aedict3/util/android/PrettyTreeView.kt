/*
 * Draws a tree as circles labelled with each node's item text, with the root on the left, each
 * node's children stacked in a column to its right, and lines joining them. One recursive routine,
 * paintAndGetCircleBounds, serves both layout without a canvas (from onMeasure or a click) and
 * drawing (from onDraw). It stores each node's circle in that node's position, and findNodeOn uses
 * those positions to hit-test taps. Pixel sizes are only derived in onAttachedToWindow, so a
 * layout before attachment works with zero sizes. Tapping a circle selects that node, redraws the
 * view and reports the node to listener.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import java.io.Serializable
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedictkanjidrawpractice.util.android.measureSize

class PrettyTreeView : View {
  companion object {
    private val log: Logger = LoggerFactory.getLogger(PrettyTreeView::class.java)
  }

  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  init {
    isFocusable = true
    isFocusableInTouchMode = true
    setOnTouchListener(object : ClickXYListener() {
      override fun onClick(x: Int, y: Int) {
        // Comparing with false is true only for a non-null tree that has no position; a null tree
        // skips the forced layout.
        if (tree?.hasPosition() == false) {
          log.error("PTV: tree has no position, requestLayout() did nothing???: $tree; relayouting tree manually")
          forceTreeLayout()
        }
        val selected = tree?.findNodeOn(x, y)
        log.debug("PTV: Clicked on component at $x, $y, found $selected")
        if (selected != null) {
          this@PrettyTreeView.setSelected(selected)
        } else {
          log.debug("PTV: size=${width}x$height tree=$tree")
        }
      }
    })
  }

  /**
   * Replacing the tree clears the selection, which notifies listener if a node was selected, and
   * requests a new measure and layout.
   */
  var tree: Tree<*>? = null
    set(value) {
      field = value
      setSelected(null)
      requestLayout()
    }

  var listener: ((Tree<*>?) -> Unit)? = null

  private val r = Rect()
  private val bounds = Rect()

  private val text = TextPaint().apply {
    isAntiAlias = true
    isLinearText = true
    color = 0xFF000000.toInt()
    typeface = JpTextView.getJapaneseFont(this@PrettyTreeView)
  }
  private val circle = Paint().apply {
    isAntiAlias = true
    color = 0xFF33B5E5.toInt()
  }
  private val circleSelected = Paint().apply {
    isAntiAlias = true
    color = 0xFF0099CC.toInt()
  }
  private val circleJoiningLine = Paint().apply {
    isAntiAlias = true
    color = 0xFF336699.toInt()
  }
  private var textHeightPx: Int = 0
  private var textWidthPx: Int = 0
  /**
   * Root labels use 35 sp and each level down is scaled by 0.9, so depth 1 is 31.5 sp and depth 2
   * about 28.35 sp.
   */
  private val rootTextSizeSp: Int = 35
  private val childTextSizeMultiplicator: Float = .9f
  private var textSizePx: Int = 0
  /**
   * Horizontal gap between a node's circle and its children's column: (35 * (1 - 0.9)).toInt()
   * gives 3 sp.
   */
  private val circleDistanceXSp: Int = (rootTextSizeSp * (1 - childTextSizeMultiplicator)).toInt()
  private var circleDistanceXPx: Int = 0
  private var circleDistanceYDp: Int = 0
  private var circleDistanceYPx: Int = 0
  private val selectionRadiusPx: Int = 8

  private var selectedTree: Tree<*>? = null
  val selected get() = selectedTree

  /**
   * Returns true and redraws only when the selection actually changes; selecting the current node
   * again neither redraws nor calls listener.
   */
  fun setSelected(selected: Tree<*>?): Boolean {
    if (selectedTree != selected) {
      selectedTree = selected
      invalidate()
      listener?.invoke(selected)
      return true
    }
    return false
  }

  /**
   * The reference glyph is measured at root size to give the box from which every circle is
   * scaled. Old positions are cleared so that the next layout recomputes them with these sizes.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    circleDistanceXPx = context.sp(circleDistanceXSp)
    circleDistanceYPx = context.dip(circleDistanceYDp)
    textSizePx = context.sp(rootTextSizeSp)
    text.textSize = textSizePx.toFloat()
    text.getTextBounds("諒", 0, 1, bounds)
    textWidthPx = bounds.width()
    textHeightPx = bounds.height()
    tree?.invalidatePosition()
    requestLayout()
  }

  /**
   * Positions are cleared before the tree is stored next to the superclass state, so a restored
   * tree has none until it is laid out again.
   */
  override fun onSaveInstanceState(): Parcelable {
    val bundle = Bundle()
    bundle.putParcelable("super", super.onSaveInstanceState())
    tree?.invalidatePosition()
    bundle.putSerializable("tree", tree)
    return bundle
  }

  /**
   * Only a Bundle gets unpacked; any other Parcelable goes to the superclass unchanged.
   */
  override fun onRestoreInstanceState(state: Parcelable) {
    var restore: Parcelable? = state
    if (state is Bundle) {
      tree = state.getSerializable("tree") as Tree<*>?
      requestLayout()
      restore = state.getParcelable("super")
    }
    super.onRestoreInstanceState(restore)
  }

  /**
   * Computes the positions of all tree nodes without drawing anything.
   */
  private fun forceTreeLayout(): DrawingResult {
    log.debug("PTV: Layouting tree, textSizePx=$textSizePx textSizePx=${textHeightPx}x$textWidthPx")
    if (textHeightPx <= 0 || textWidthPx <= 0 || textSizePx <= 0) {
      log.error("PTV: ERROR, view not attached to window? text size is zero!!!!")
    }
    // Lays out from (0, 0) at root text size, and -1 marks the root. With no tree, the shared ZERO
    // result gives 0x0 content.
    return tree
            ?.let { paintAndGetCircleBounds(null, it, 0, 0, textSizePx.toFloat(), -1) }
            ?: DrawingResult.ZERO
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val dr = forceTreeLayout()
    val size = measureSize(widthMeasureSpec, heightMeasureSpec, dr.width, dr.height)
    setMeasuredDimension(size.width, size.height)
  }

  override fun onDraw(c: Canvas) {
    if (tree != null) {
      getDrawingRect(r)
      log.debug("PTV: Drawing tree, textSizePx=$textSizePx textSizePx=${textHeightPx}x$textWidthPx")
      if (textHeightPx <= 0 || textWidthPx <= 0 || textSizePx <= 0) {
        log.error("PTV: ERROR, view not attached to window? text size is zero!!!!")
      }
      // Drawing repeats the layout at the drawing rect's top and left, overwriting each node's
      // position with the drawn coordinates.
      paintAndGetCircleBounds(c, tree!!, r.top, r.left, textSizePx.toFloat(), -1)
    }
  }

  private fun paintAndGetCircleBounds(c: Canvas?, node: Tree<*>, top: Int, left: Int,
                                      textSizePx: Float, minParentHeight: Int): DrawingResult {
    val s = node.item.toString()
    text.textSize = textSizePx
    text.getTextBounds(s, 0, s.length, bounds)
    // The circle size comes from the reference glyph, not from this node's label: half its width
    // and height, scaled by this node's text size relative to the root size.
    val textHeightScaledPx = (textHeightPx * textSizePx / this.textSizePx / 2f).toInt()
    val textWidthScaledPx = (textWidthPx * textSizePx / this.textSizePx / 2f).toInt()
    val textCenterX = bounds.centerX()
    val textCenterY = bounds.centerY()
    // e.g. a 40x40 px glyph at root size gives halves of 20 and 20, sqrt(800) ≈ 28.3, times 1.1 ≈
    // 31.1, plus the 8 px ring, truncated to 39 px.
    val circleRadiusPx = Math.sqrt(((textWidthScaledPx * textWidthScaledPx) +
            (textHeightScaledPx * textHeightScaledPx)).toDouble()) * 1.1f + selectionRadiusPx
    val circleRadiusPxInt = circleRadiusPx.toInt()
    // The root reserves its diameter plus the vertical gap, while a child uses the minimum its
    // parent passed down.
    val parentHeight = if (minParentHeight < 0) circleRadiusPxInt * 2 + circleDistanceYPx else minParentHeight
    val result = DrawingResult()
    result.circleCenterX = left + circleRadiusPxInt
    result.circleRadius = circleRadiusPxInt
    if (!node.children.isEmpty()) {
      val circleSize = circleRadiusPxInt * 2
      val childrenLeft = left + circleSize + circleDistanceXPx
      var h = 0
      var firstChild: DrawingResult? = null
      var lastChild: DrawingResult? = null
      val positions = ArrayList<DrawingResult>(node.children.size)
      // Children are stacked downward from top, each one starting after the previous one's height
      // plus the vertical gap; recursion draws them before the lines and before this node's
      // circle.
      for (child in node.children) {
        h.also {
          lastChild = paintAndGetCircleBounds(c, child, top + h, childrenLeft,
                  textSizePx * childTextSizeMultiplicator, Math.max(parentHeight, circleSize + circleDistanceYPx) / node.children.size)
          positions += lastChild!!
          h += lastChild!!.height + circleDistanceYPx
          firstChild = firstChild ?: lastChild
          result.width = Math.max(result.width, lastChild!!.width)
        }
      }
      result.width += childrenLeft
      result.height = Math.max(parentHeight, h)
      // The parent sits vertically midway between the centres of its first and last children.
      result.circleCenterY = (firstChild!!.circleCenterY + lastChild!!.circleCenterY) / 2
      for (childPosition in positions) {
        if (c != null) {
          c.save()
          // Clipping to the horizontal gap keeps each line out of both the parent's circle, which
          // ends at childrenLeft minus the gap, and the child circles, which start at
          // childrenLeft.
          c.clipRect(childrenLeft - circleDistanceXPx, 0, childrenLeft, 10000)
          c.drawLine(result.circleCenterX.toFloat(), result.circleCenterY.toFloat(),
                  childPosition.circleCenterX.toFloat(), childPosition.circleCenterY.toFloat(),
                  circleJoiningLine)
          c.restore()
        }
      }
    } else {
      val size = 2 * circleRadiusPxInt
      result.height = Math.max(parentHeight, size)
      result.width = size
      // A leaf is centred vertically in its slot, which is at least its own diameter.
      result.circleCenterY = top + result.height / 2
    }
    if (c != null) {
      // A selected node first gets a full-radius circle in the darker colour. The normal circle
      // drawn over it is selectionRadiusPx smaller, which leaves a ring.
      if (selected == node) {
        c.drawCircle(result.circleCenterX.toFloat(), result.circleCenterY.toFloat(), circleRadiusPxInt.toFloat(), circleSelected)
      }
      c.drawCircle(result.circleCenterX.toFloat(), result.circleCenterY.toFloat(), (circleRadiusPxInt - selectionRadiusPx).toFloat(), circle)
      text.textSize = textSizePx
      // The text bounds are relative to the drawing origin, so subtracting their centre places the
      // label's centre on the circle's centre.
      c.drawText(s, (result.circleCenterX - textCenterX).toFloat(), (result.circleCenterY - textCenterY).toFloat(), text)
    }
    node.position = result
    return result
  }

  class Tree<O : Serializable>(val item: O) : Serializable {
    val children: MutableList<Tree<O>> = ArrayList()
    /**
     * Set by each layout or draw pass. Being transient, it is skipped by serialization.
     */
    @Transient internal var position: DrawingResult? = null

    fun hasPosition() = position != null

    internal fun invalidatePosition() {
      this.position = null
      for (child in children) {
        child.invalidatePosition()
      }
    }

    /**
     * Searches depth-first: a node's own circle takes precedence over its children's, the children
     * are tried in list order, and the first hit is returned.
     */
    internal fun findNodeOn(x: Int, y: Int): Tree<O>? = when {
      circleContains(x, y) -> this
      else -> children.asSequence().map { it.findNodeOn(x, y) }.filterNotNull().firstOrNull()
    }

    private fun circleContains(x: Int, y: Int): Boolean {
      if (position == null) {
        return false
      }
      val r = Math.sqrt(
              ((position!!.circleCenterX - x) * (position!!.circleCenterX - x) +
                      (position!!.circleCenterY - y) * (position!!.circleCenterY - y)).toDouble())
      // Nodes without a position never match, and a tap anywhere within the full radius counts,
      // including the selection ring.
      return r <= position!!.circleRadius
    }

    override fun toString(): String = "$item@${position}: $children"
  }

  class DrawingResult {
    companion object {
      val ZERO = DrawingResult()
    }

    var circleCenterX = 0
    var circleCenterY = 0//vertical center
    var width = 0 // >= 0
    var height = 0 // >= 0
    var circleRadius = 0

    override fun toString() = "[circle $circleCenterX" + "x" +
            circleCenterY + "/" + circleRadius + " size=" + width + "x" + height + "]"
  }
}
