/*
 * Builds the self-test layout: an explanatory line above a test list that fills the rest of the
 * screen. The list is stored in selfTestView so that SelfTestActivity can start the tests once the
 * content view is set.
 */
package sk.quabevan.aedict3

import android.app.Activity

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

internal class SelfTestUI : AnkoComponent<Activity> {

    /**
     * Assigned only inside createView, so reading it before the layout is built throws.
     */
    lateinit var selfTestView : SelfTestView

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        verticalLayout {
            val button = textView("If any of these tests failed, Aedict may not provide correct results for your queries.")
            button.lparams(width = matchParent, height = wrapContent)

            // The list's lparams ask for the full height, and since the text above it wraps its
            // content, the list gets the remaining space.
            selfTestView = selfTest().lparams(width = matchParent, height = matchParent)
        }
    }
}
