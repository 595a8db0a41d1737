/*
 * SwipeRefreshLayout subclass whose lparams extension gives a child plain ViewGroup parameters,
 * wrap-content by default. It runs the init block on them and returns the same view so calls can
 * chain.
 */
package sk.quabevan.aedict3.util.android

import android.support.v4.widget.SwipeRefreshLayout
import android.view.ViewGroup
import android.widget.FrameLayout

@Suppress("RedundantVisibilityModifier", "RemoveExplicitTypeArguments", "UNUSABLE_VALUE", "VARIABLE_WITH_REDUNDANT_INITIALIZER", "PropertyName", "UNUSED_ANONYMOUS_PARAMETER")
open class _SwipeRefreshLayout : SwipeRefreshLayout {
    constructor(ctx: android.content.Context) : super(ctx) {}
    constructor(ctx: android.content.Context, attrs: android.util.AttributeSet) : super(ctx, attrs) {}

    /**
     * The FrameLayout WRAP_CONTENT constants used as defaults are the ones inherited from
     * ViewGroup.LayoutParams.
     */
    inline public fun <T : android.view.View> T.lparams(width: Int = FrameLayout.LayoutParams.WRAP_CONTENT, height: Int = FrameLayout.LayoutParams.WRAP_CONTENT, init: ViewGroup.LayoutParams.() -> Unit = {}): T {
        val layoutParams = ViewGroup.LayoutParams(width, height)
        layoutParams.init()
        this.layoutParams = layoutParams
        return this
    }
}
