/*
 * CardView subclass whose lparams extension, callable on children inside its scope, gives a view
 * FrameLayout parameters that default to wrap-content in both directions. It then runs the init
 * block on them and returns the same view for chaining.
 */
package sk.quabevan.aedict3.util.android

import android.support.v7.widget.CardView
import android.view.ViewGroup
import android.widget.FrameLayout

@Suppress("RedundantVisibilityModifier", "RemoveExplicitTypeArguments", "UNUSABLE_VALUE", "VARIABLE_WITH_REDUNDANT_INITIALIZER", "PropertyName", "UNUSED_ANONYMOUS_PARAMETER")
open class _CardView : CardView {
    constructor(ctx: android.content.Context) : super(ctx) {}
    constructor(ctx: android.content.Context, attrs: android.util.AttributeSet) : super(ctx, attrs) {}

    inline public fun <T : android.view.View> T.lparams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        val layoutParams = FrameLayout.LayoutParams(width, height)
        // init runs before the assignment, so the view receives the parameters already configured.
        layoutParams.init()
        this.layoutParams = layoutParams
        return this
    }
}
