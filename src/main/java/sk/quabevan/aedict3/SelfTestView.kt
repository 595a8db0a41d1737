/*
 * Lists self-test results as text rows, one row for each string that SelfTestLoader produces. Each
 * row is a checkable layout holding a single text view, which show fills with its string. Clicking
 * a row does nothing. runSanityTests restarts the loader, which reruns the tests and refreshes the
 * list.
 */
package sk.quabevan.aedict3

import android.content.Context
import android.view.View
import android.widget.Checkable
import android.widget.TextView

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.util.android.CheckableLinearLayout
import sk.quabevan.aedict3.util.android.list.CheckableListView

internal class SelfTestView(ctx: Context): CheckableListView<String, Void?>(ctx) {
    override fun newLoader(): LoaderEx.LoaderImpl<String, Void?> = SelfTestLoader()

    override fun createListItemView(position: Int): Checkable {
        val self = CheckableLinearLayout(getContext())
        with(self) {
            // show reads child 0 as the TextView, so this text view must stay the row's first
            // child.
            textView {}.lparams(width = matchParent, height = wrapContent)
        }

        return self
    }

    override fun onEntryRefClick(item: String, itemIndex: Int, tag: Void?) {

    }

    override fun show(ref: String, tag: Void?, listItemView: View, position: Int) {
        ((listItemView as CheckableLinearLayout).getChildAt(0) as TextView).setText(ref)
    }

    fun runSanityTests() {
        // The super qualifier calls CheckableListView's restartLoader directly.
        super<CheckableListView>.restartLoader()
    }

}
