/*
 * Builds the quiz launch screen with the Anko layout DSL: a navigation drawer wraps a frame
 * holding a column and a floating launch button. The column has a raised filter bar with a count
 * label, a colour-filter checkbox and a colour picker, and below it a scrolling list with a
 * check-all box, a divider and an empty container for per-item checkboxes. createView stores each
 * view that matters in a lateinit field so the owning activity can read and wire them afterwards.
 * Reading any of these fields before createView runs throws UninitializedPropertyAccessException.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4._DrawerLayout
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.checkBox2
import sk.quabevan.aedict3.floatingActionButton2
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedict3.util.android.ColorRadioView
import sk.quabevan.aedict3.util.android.colorRadio
import sk.quabevan.aedict3.util.android.elevationCompat
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

/**
 * Holds no state of its own beyond the view references assigned inside createView.
 */
class QuizLaunchUI : AnkoComponent<Activity> {
    lateinit var filterTagColor: CheckBox
    lateinit var colors: ColorRadioView
    lateinit var checkedCount: TextView
    lateinit var launch: FloatingActionButton
    lateinit var checkAllNone: CheckBox
    /**
     * Starts empty and is typed as the Anko subtype so more views can be added to it with the DSL.
     */
    lateinit var checkboxes: _LinearLayout
    lateinit var filterBar: LinearLayout
    /**
     * The returned drawer is the root view, and it carries the frame as its content.
     */
    override fun createView(ui: AnkoContext<Activity>): _DrawerLayout {
        return ui.navigationDrawer {
            frameLayout {
                verticalLayout {
                    filterBar = verticalLayout {
                        // The 10dp is converted to pixels and lifts the bar above the scrolling
                        // list below it.
                        elevationCompat = dip(10).toFloat()
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundColor = attrColor(R.attr.colorPrimary)
                        checkedCount = textView {
                            textSize = 14f
                            textColor = attrColor(R.attr.text_color_primary)
                        }.lparams(width = matchParent, height = wrapContent)
                        filterTagColor = checkBox2 {
                            text = "Only quiz entries tagged with color:"
                        }.lparams(width = matchParent, height = wrapContent)
                        // The colour picker is centred in the full-width bar rather than stretched
                        // across it.
                        colors = colorRadio().lparams(width = wrapContent, height = wrapContent) {
                            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        }
                    }.lparams(width = matchParent, height = wrapContent)
                    scrollView {
                        verticalLayout {
                            // No label is given here, so the box shows no text until one is
                            // assigned.
                            checkAllNone = checkBox2 {
                            }.lparams(width = matchParent, height = wrapContent)
                            imageView(android.R.drawable.divider_horizontal_bright) {
                                scaleType = ImageView.ScaleType.FIT_XY
                                horizontalPadding = dip(5)
                                verticalPadding = dip(2)
                            }.lparams(width = matchParent, height = wrapContent)
                            // The cast narrows verticalLayout's declared LinearLayout result to
                            // the _LinearLayout type the field needs.
                            checkboxes = verticalLayout().lparams(width = matchParent, height = wrapContent) as _LinearLayout
                        }.lparams(width = matchParent, height = wrapContent)
                    }.lparams(weight = 1f, width = matchParent, height = matchParent) {
                        margin = dip(4)
                    }
                }.lparams(width = matchParent, height = matchParent)
                // Added after the column inside the frame, so it is drawn on top of the list at
                // the bottom-end corner.
                launch = floatingActionButton2 {
                    imageResource = R.drawable.ic_play_arrow_white_24dp
                    hint("Starts the quiz")
                }.lparams(width = wrapContent, height = wrapContent) {
                    gravity = Gravity.BOTTOM or Gravity.END
                    margin = dip(16)
                }
            }.lparams(width = matchParent, height = matchParent)
        }
    }
}
