/*
 * Builds the quiz screen as an Anko view tree inside a navigation drawer, and keeps a reference to
 * each interactive or data-bearing widget in a lateinit field so the owning activity can fill in
 * content and attach listeners once createView returns. The tree is one vertical column with three
 * parts: a help text on top, a weighted rounded panel in the middle, and a fixed 48dp row of
 * action buttons at the bottom. The middle panel stacks the speaker button, two dictionary list
 * items, the readings-guess view, the stroke-order view with its fallback text, a drawing prompt
 * and two drawing surfaces. Every field is assigned only inside createView, so reading any of them
 * before that call throws UninitializedPropertyAccessException.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.support.v4._DrawerLayout
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.init
import sk.quabevan.aedict3.listitems.LargerKanjiDictListItem
import sk.quabevan.aedict3.listitems.UniversalDictListItem
import sk.quabevan.aedict3.listitems.largerKanjiDictListItem
import sk.quabevan.aedict3.listitems.universalDictListItem
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedictkanjidrawpractice.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView
import sk.quabevan.aedictkanjidrawpractice.util.android.VectorSODView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.vectorSODView

/**
 * The only state is the widget references. Calling createView twice on the same instance repoints
 * every field to the newer views, so keep one instance per built hierarchy.
 */
class QuizActivityUI : AnkoComponent<Activity> {
    lateinit var main: LinearLayout
    lateinit var tts: ImageView
    lateinit var kanjidicListItem: LargerKanjiDictListItem

    lateinit var kanjidrawText: TextView
    lateinit var strokePainterView: StrokePainterView
    lateinit var kanjidrawContours: KanjiDrawView

    lateinit var clearKanjipad: ImageView
    lateinit var playNextStroke: ImageView

    lateinit var guessReadingsLL: GuessReadingsView

    lateinit var no: ImageView
    lateinit var yes: ImageView
    lateinit var showDetailed: ImageView

    lateinit var entryrefListItem: UniversalDictListItem
    lateinit var showAnswer: ImageView

    lateinit var help: TextView

    lateinit var sod: VectorSODView

    lateinit var sodNotAvailable: TextView

    /**
     * The declared return type narrows AnkoComponent's View to the drawer root that
     * navigationDrawer builds, so callers get the drawer type without a cast.
     */
    override fun createView(ui: AnkoContext<Activity>): _DrawerLayout {
        return ui.navigationDrawer {
            verticalLayout {
                // No text is set here. With full width and wrap height, help takes only the height
                // of the text put in later, and the weighted panel below gets what is left.
                help = textView().lparams {
                    width = matchParent
                }

                // Weight 1f lets this panel absorb the space left by the help text and the 48dp
                // button row. For example, a 640dp column with 20dp of help text leaves 640 - 20 -
                // 48 = 572dp for the panel.
                main = verticalLayout {
                    horizontalPadding = dip(4)
                    backgroundDrawable = attrDrawable(R.attr.bg_rounded_alpha)

                    // The speaker button starts GONE, so its 40dp height takes no space until the
                    // activity makes it visible.
                    tts = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_speaker))
                        backgroundResource = R.drawable.list_selector_bg
                        visibility = View.GONE
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        hint("Says the entry again")
                    }.lparams {
                        width = matchParent
                        height = dip(40)
                    }

                    kanjidicListItem = largerKanjiDictListItem {
                        kanjiFontSizeSp = 80f
                        readingsFontSizeSp = 15f
                    }.lparams {
                        width = matchParent
                    }

                    entryrefListItem = universalDictListItem {
                        kanjiTextSize = 30f
                    }.lparams {
                        width = matchParent
                    }

                    // A theme of 0 means Anko builds the view with the plain context and no themed
                    // wrapper. The empty block sets nothing, so the view keeps its own defaults.
                    guessReadingsLL = ankoView({ GuessReadingsView(it) }, 0) {
                    }.lparams {
                        width = matchParent
                    }

                    // Both the fallback text and the stroke-order view are added visible, so
                    // showing only one of them depends on the activity toggling their visibility.
                    sodNotAvailable = textView {
                        backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                        setPadding(dip(5), dip(5), dip(5), dip(5))
                        gravity = Gravity.CENTER

                        text = "Stroke Order image not available"
                    }.lparams {
                        width = matchParent
                    }

                    sod = vectorSODView {
                    }.lparams {
                        width = matchParent
                    }

                    kanjidrawText = textView {
                        text = "Please try drawing the kanji:"
                    }.lparams {
                        width = matchParent
                    }

                    // The builder block runs before Anko adds the view to its parent, so init()
                    // and the background take effect before the first layout.
                    strokePainterView = ankoView({ StrokePainterView(it) }, 0) {
                        init()
                        backgroundDrawable = attrDrawable(R.attr.bg_kanjidraw)
                    }.lparams {
                        width = matchParent
                        height = matchParent
                        weight = 1f
                    }

                    // This view and the stroke painter above both have matchParent height and
                    // weight 1f, so they split the panel's leftover height between them.
                    kanjidrawContours = ankoView({ KanjiDrawView(it) }, 0) {
                    }.lparams {
                        width = matchParent
                        height = matchParent
                        weight = 1f
                    }
                }.lparams {
                    width = matchParent
                    height = matchParent
                    weight = 1f
                }

                // The bottom row has a fixed 48dp height. Without weight it is never squeezed by
                // the weighted panel above, so the buttons always stay on screen.
                ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                    // The first two buttons are fixed 48x48dp squares. The four weighted buttons
                    // after them share only the width that remains.
                    playNextStroke = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_play))
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundResource = R.drawable.list_selector_bg
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        hint("Animate Next Stroke")
                    }.lparams {
                        width = dip(48)
                        height = dip(48)
                    }
                    clearKanjipad = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_discard))
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundResource = R.drawable.list_selector_bg
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        hint("Clears the kanjipad")
                    }.lparams {
                        width = dip(48)
                        height = dip(48)
                    }
                    // Unlike the three buttons after it, showAnswer uses matchParent width with
                    // its weight. The weighted split is then computed from different measured
                    // widths, so the four buttons need not come out equal in size.
                    showAnswer = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_next_item))
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundResource = R.drawable.list_selector_bg
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        hint("Reveals the answer")
                    }.lparams {
                        width = matchParent
                        height = dip(48)
                        weight = 1f
                    }
                    // no, showDetailed and yes share the same padding, background, scale type and
                    // size rules. They differ only in icon and hint, so a change to one of them
                    // usually has to be repeated on the others.
                    no = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_cancel))
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundResource = R.drawable.list_selector_bg
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        hint("I guessed wrong")
                    }.lparams {
                        width = wrapContent
                        height = dip(48)
                        weight = 1f
                    }
                    showDetailed = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_about))
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundResource = R.drawable.list_selector_bg
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        hint("Show entry detailed info")
                    }.lparams {
                        width = wrapContent
                        height = dip(48)
                        weight = 1f
                    }
                    yes = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_accept))
                        setPadding(dip(4), dip(4), dip(4), dip(4))
                        backgroundResource = R.drawable.list_selector_bg
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        hint("I guessed right")
                    }.lparams {
                        width = wrapContent
                        height = dip(48)
                        weight = 1f
                    }
                }.lparams {
                    width = matchParent
                    height = dip(48)
                }
            }.lparams {
                width = matchParent
                height = matchParent
            }
        }
    }
}
