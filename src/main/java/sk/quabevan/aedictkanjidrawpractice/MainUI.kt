/*
 * Builds the screen for kanji drawing practice inside a navigation drawer. It stacks, top to
 * bottom, a drawing surface, a row of controls and a stroke order diagram. createView stores each
 * interactive view in a lateinit property as it creates it. The owner must call createView before
 * reading any of those properties, or the read throws UninitializedPropertyAccessException.
 */
package sk.quabevan.aedictkanjidrawpractice

import android.app.Activity
import android.view.Gravity
import android.widget.ImageView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedict3.util.android.ImageCheckBox
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView
import sk.quabevan.aedictkanjidrawpractice.util.android.VectorSODView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout
import sk.quabevan.aedictkanjidrawpractice.util.android.vectorSODView

/**
 * Only builds and exposes views: it attaches no listeners, so the caller wires up behaviour
 * through the public properties.
 */
internal class MainUI : AnkoComponent<Activity> {
    lateinit var kanjiDraw: KanjiDrawView
    lateinit var playPause: ImageView
    lateinit var showStrokeOrder: ImageCheckBox
    lateinit var showKanjiContours: ImageCheckBox
    lateinit var practise: ImageCheckBox
    lateinit var overflow: ImageView
    lateinit var sod: VectorSODView

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        navigationDrawer {
            verticalLayout {
                // The height is matchParent but the weight is 1, so the layout shrinks this view
                // by the height of its siblings. The drawing surface then fills whatever the
                // control row and the diagram leave. Theme 0 applies no extra theme to the view.
                kanjiDraw = ankoView({ KanjiDrawView(it) }, theme = 0) {}.lparams(matchParent, matchParent, 1f)
                horizontalLayout {
                    playPause = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_play))
                        backgroundDrawable = attrDrawable(R.attr.circular_button_bg)
                        // This leaves a 56dp icon area inside the 64dp circular button, and
                        // FIT_CENTER scales the icon to fit it.
                        padding = dip(4)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }.lparams(width = dip(64), height = dip(64))

                    // spacer pushing the toggles to the right
                    view().lparams(width = wrapContent, height = dip(64), weight = 1f)

                    // Each toggle is 48dp square with an 8dp margin, so it spans 64dp and matches
                    // the play button's height.
                    showStrokeOrder = ankoView({ ImageCheckBox(it) }, theme = 0) {
                        drawable = attrDrawable(R.attr.icon_action_show_sod)
                        hint("Shows the Stroke Order Diagram")
                    }.lparams(width = dip(48), height = dip(48)) {
                        margin = dip(8)
                    }

                    showKanjiContours = ankoView({ ImageCheckBox(it) }, theme = 0) {
                        drawable = attrDrawable(R.attr.icon_action_kanji_contours)
                        hint("Shows the kanji contours")
                    }.lparams(width = dip(48), height = dip(48)) {
                        margin = dip(8)
                    }

                    practise = ankoView({ ImageCheckBox(it) }, theme = 0) {
                        drawable = attrDrawable(R.attr.icon_action_draw)
                        hint("Toggle Practice Mode")
                    }.lparams(width = dip(48), height = dip(48)) {
                        // The right margin is zero, so the overflow button sits directly next to
                        // this toggle.
                        setMargins(dip(8), dip(8), 0, dip(8))
                    }

                    overflow = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_overflow))
                        backgroundResource = R.drawable.button_bg
                    }.lparams(width = dip(40), height = dip(48)) {
                        // The overflow button is 48dp tall in a 64dp-high row, and this centers it
                        // vertically.
                        gravity = Gravity.CENTER
                    }
                }.lparams(matchParent, wrapContent) { setMargins(dip(16), dip(16), 0, dip(16)) }
                // The diagram takes only the height it needs, which sets how much height the
                // drawing surface gets.
                sod = vectorSODView { }.lparams(width = matchParent, height = wrapContent)
            }
        }
    }
}
