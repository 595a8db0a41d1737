package com.baoyz.swipemenulistview

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView

/*
 * Stand-in for the SwipeMenuListView library: a ListView whose rows slide left under a finger to
 * show a row of icon buttons (the swipe menu) built by a SwipeMenuCreator.
 */

class SwipeMenuItem(private val context: Context) {
    var id = 0
    var background: Drawable? = null
    /** In pixels. */
    var width = 0
    /**
     * Items show only this icon here; the library's SwipeMenuItem can also carry a title with its
     * own text size and colour.
     */
    internal var icon: Drawable? = null

    fun setIcon(resId: Int) {
        icon = context.getDrawable(resId)
    }
}

class SwipeMenu(val context: Context) {
    internal val items = ArrayList<SwipeMenuItem>()

    fun addMenuItem(item: SwipeMenuItem) {
        items.add(item)
    }

    fun getMenuItem(index: Int) = items[index]
}

fun interface SwipeMenuCreator {
    fun create(menu: SwipeMenu)
}

/** A row: the adapter's view, and the menu, which slides in from the right as the view slides left. */
class SwipeMenuLayout internal constructor(val content: View, private val menuView: View) : FrameLayout(content.context) {
    internal var position = 0

    init {
        addView(menuView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        addView(content)
        closeMenu()
    }

    /** How far the content is slid left, from 0 (closed) to the menu's width (open). */
    internal var offset: Float
        get() = -content.translationX
        set(value) {
            val o = value.coerceIn(0f, menuView.width.toFloat())
            content.translationX = -o
            menuView.translationX = menuView.width - o
            menuView.visibility = if (o > 0) View.VISIBLE else View.INVISIBLE
        }

    fun closeMenu() {
        offset = 0f
    }

    internal fun settle() {
        // Jumps at once to fully open when slid past half the menu's width, else to closed; the
        // library scrolls there smoothly and also opens on a fling.
        offset = if (offset * 2 > menuView.width) menuView.width.toFloat() else 0f
    }
}

/** Wraps the adapter set on the list, putting each row into a SwipeMenuLayout. */
class SwipeMenuAdapter internal constructor(val wrappedAdapter: ListAdapter, private val list: SwipeMenuListView) : ListAdapter by wrappedAdapter {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val old = convertView as? SwipeMenuLayout
        val content = wrappedAdapter.getView(position, old?.content, parent)
        val layout = if (old != null && old.content === content) old else newLayout(content)
        layout.position = position
        layout.closeMenu()
        return layout
    }

    private fun newLayout(content: View): SwipeMenuLayout {
        val menu = SwipeMenu(content.context)
        list.creator?.create(menu)
        val menuView = LinearLayout(content.context)
        lateinit var layout: SwipeMenuLayout
        menu.items.forEachIndexed { index, item ->
            menuView.addView(ImageView(content.context).apply {
                setImageDrawable(item.icon)
                background = item.background
                scaleType = ImageView.ScaleType.CENTER
                setOnClickListener {
                    if (list.menuItemClickListener?.onMenuItemClick(layout.position, menu, index) != true) layout.closeMenu()
                }
            }, LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        layout = SwipeMenuLayout(content, menuView)
        return layout
    }
}

/**
 * Only a Context constructor here, so the list cannot be inflated from XML; the library also has
 * the AttributeSet constructors.
 */
class SwipeMenuListView(context: Context) : ListView(context) {
    interface OnSwipeListener {
        fun onSwipeStart(position: Int)
        fun onSwipeEnd(position: Int)
    }

    fun interface OnMenuItemClickListener {
        /** Returns true to keep the menu open. */
        fun onMenuItemClick(position: Int, menu: SwipeMenu, index: Int): Boolean
    }

    internal var creator: SwipeMenuCreator? = null
    internal var menuItemClickListener: OnMenuItemClickListener? = null
    private var swipeListener: OnSwipeListener? = null
    /** The row touched last. */
    private var mTouchView: SwipeMenuLayout? = null
    /** How far (px) a finger must move sideways before a swipe starts. */
    private var MAX_X = 5
    private var downX = 0f
    private var downY = 0f
    private var downOffset = 0f
    private var swiping = false

    fun setMenuCreator(creator: SwipeMenuCreator) {
        this.creator = creator
    }

    fun setOnSwipeListener(listener: OnSwipeListener) {
        swipeListener = listener
    }

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListener = listener
    }

    override fun setAdapter(adapter: ListAdapter?) {
        super.setAdapter(adapter?.let { SwipeMenuAdapter(it, this) })
    }

    private fun down(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        swiping = false
        val row = getChildAt(pointToPosition(ev.x.toInt(), ev.y.toInt()) - firstVisiblePosition) as? SwipeMenuLayout
        if (row !== mTouchView) mTouchView?.closeMenu()
        mTouchView = row
        downOffset = row?.offset ?: 0f
    }

    /** A sideways move is taken from the row's own views, which may have taken the press. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> down(ev)
            MotionEvent.ACTION_MOVE -> if (mTouchView != null && Math.abs(ev.x - downX) > MAX_X && Math.abs(ev.x - downX) > Math.abs(ev.y - downY)) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> down(ev)
            MotionEvent.ACTION_MOVE -> {
                val row = mTouchView
                val dx = ev.x - downX
                if (!swiping && row != null && Math.abs(dx) > MAX_X && Math.abs(dx) > Math.abs(ev.y - downY)) {
                    swiping = true
                    swipeListener?.onSwipeStart(row.position)
                    // the list must not take the gesture as a click or a long press
                    super.onTouchEvent(MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL })
                }
                if (swiping && row != null) {
                    // The content follows the finger with no animation and only slides left; the
                    // library can also be set to swipe rightwards.
                    row.offset = downOffset - dx
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (swiping) {
                swiping = false
                mTouchView?.let {
                    it.settle()
                    swipeListener?.onSwipeEnd(it.position)
                }
                return true
            }
        }
        return super.onTouchEvent(ev)
    }
}
