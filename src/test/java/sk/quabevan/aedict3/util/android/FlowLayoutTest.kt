/*
 * Measures and lays out a FlowLayout that has 5 px padding and three children, each with 10 px
 * horizontal spacing, inside an AT_MOST width of 100. It then checks where the children were
 * placed and the size the layout measured for itself.
 */
package sk.quabevan.aedict3.util.android

import android.app.Application
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlowLayoutTest {
    @Test
    fun aChildThatDoesNotFitStartsTheNextRowUnderTheTallest() {
        val ctx = RuntimeEnvironment.getApplication()
        val flow = FlowLayout(ctx).apply { setPadding(5, 5, 5, 5) }
        val children = listOf(40 to 20, 40 to 30, 40 to 20).map { (w, h) ->
            View(ctx).also { flow.addView(it, FlowLayout.LayoutParams(w, h).apply { horizontalSpacing = 10 }) }
        }
        flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        flow.layout(0, 0, flow.measuredWidth, flow.measuredHeight)

        // Traced: the first child is at x=5; the second is at 5+40+10=55; a third at 55+40+10=105
        // would pass the 95 px inner edge, so it wraps to y=5+30=35, below the taller child of 30.
        assertEquals(listOf(5 to 5, 55 to 5, 5 to 35), children.map { it.left to it.top })
        // The height is 35+20, plus 5 of bottom padding, which gives 60.
        assertEquals(100 to 60, flow.measuredWidth to flow.measuredHeight)
    }
}
