/*
 * Builds the main search screen with the Anko DSL inside a navigation drawer, and keeps the
 * widgets it creates in lateinit fields so other code can wire them up. The vertical root has two
 * children: a search panel (a text box, four icon buttons and a filter view) and a frame that
 * stacks the intro text, the recently viewed list, the live search results and a floating action
 * button. The fields are assigned only while createView runs, so it must run before any field is
 * read and before either helper is called. setSearchViewLocation moves the search panel to the top
 * or bottom of the root, and getSearchText reads the text box.
 */
package sk.quabevan.aedict3.search

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.FloatingActionButton
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.ankoView
import org.jetbrains.anko.autoCompleteTextView
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.floatingActionButton2
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedict3.dict.EntryRefListWithDetailView
import sk.quabevan.aedict3.dict.entryRefListWithDetailView
import sk.quabevan.aedict3.util.android.ClearableExtension
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

class MainActivityUI : AnkoComponent<Activity> {
    /**
     * Holds exactly two children, searchView first and the frame second, and setSearchViewLocation
     * relies on that.
     */
    lateinit var root: LinearLayout
    lateinit var recentlyViewed: LinearLayout
    lateinit var liveSearch: LinearLayout
    lateinit var liveSearchCaption: JpLocaleTextView
    lateinit var intro: ScrollView
    lateinit var fab: FloatingActionButton
    lateinit var omnibox: AutoCompleteTextView
    lateinit var omnisearch: ImageButton
    lateinit var kanjiPad: ImageButton
    lateinit var speechRecognition: ImageButton
    lateinit var omnisearchSearchFilter: ImageButton

    lateinit var searchView: LinearLayout
    lateinit var filterView: SearchFilterView

    // frament stuff
    lateinit var recentlyViewedFragment: RecentlyViewedListView
    lateinit var searchResultsView: EntryRefListWithDetailView


    /**
     * Each lateinit field is set as its view is built here, so reading a field before this returns
     * throws UninitializedPropertyAccessException.
     */
    override fun createView(ui: AnkoContext<Activity>) = ui.navigationDrawer {
        root = verticalLayout {
            searchView = verticalLayout {
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)

                horizontalLayout {

                    omnibox = autoCompleteTextView {
                        // The drop-down background is ARGB white with alpha 0xcc, which is 204 of
                        // 255, so it is partly see-through.
                        setDropDownBackgroundDrawable(ColorDrawable(0xccffffff.toInt()))
                        hint = "Enter kana/romaji/english"
                        inputType = InputType.TYPE_CLASS_TEXT
                        // Together with the plain text input type, this makes the soft keyboard
                        // show a search action instead of a newline key.
                        imeOptions = EditorInfo.IME_ACTION_SEARCH
                        ClearableExtension.extend(this)
                        JpTextView.applyJapaneseFont(this)

                    }.lparams(width = wrapContent, height = dip(48), weight = 1f)

                    // Each button is built, given a 40x48dp size to match the box height, and then
                    // stored by let; apply returns the button itself, so let receives the view.
                    imageButton {
                        setImageDrawable(attrDrawable(R.attr.icon_action_draw))
                        backgroundResource = R.drawable.list_selector_bg
                        padding = dip(4)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }.apply {
                        lparams(width = dip(40), height = dip(48))
                    }.let { kanjiPad = it }

                    imageButton {
                        padding = dip(4)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageDrawable(attrDrawable(R.attr.icon_action_mic))
                        backgroundResource = R.drawable.list_selector_bg
                    }.apply {
                        lparams(width = dip(40), height = dip(48))
                    }.let { speechRecognition = it }


                    imageButton {
                        padding = dip(4)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageDrawable(attrDrawable(R.attr.icon_action_filter))
                        backgroundResource = R.drawable.list_selector_bg
                        hint("Advanced Search Options / Filtering")
                    }.apply {
                        lparams(width = dip(40), height = dip(48))
                    }.let { omnisearchSearchFilter = it }

                    imageButton {
                        padding = dip(4)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageDrawable(attrDrawable(R.attr.icon_action_search))
                        backgroundResource = R.drawable.list_selector_bg
                    }.apply {
                        lparams(width = dip(40), height = dip(48))
                    }.let { omnisearch = it }

                }.lparams(width = matchParent, height = wrapContent)
                // It is placed inside searchView, under the button row, so it moves with the
                // search panel.
                filterView = searchFilterView {

                }.lparams(width = matchParent, height = wrapContent)
            }.lparams(width = matchParent, height = wrapContent)



            // Children of a frame overlap, and intro, recentlyViewed and liveSearch each fill it.
            // Nothing here changes visibility, so all three start visible and later ones draw over
            // earlier ones.
            frameLayout {

                intro = scrollView {
                    verticalLayout {


                        horizontalLayout {
                            gravity = Gravity.CENTER
                            imageView {
                                imageResource = R.mipmap.aedict_icon
                            }.lparams(width = dip(64), height = dip(64)) {
                                // The 20dp right margin keeps the icon apart from the version text
                                // beside it.
                                setMargins(0, 0, dip(20), 0)
                            }

                            textView {
                                textSize = 20f
                                textColor = attrColor(R.attr.text_color_primary)
                                text = "Aedict ${AedictApp.getVersion()}"
                            }.lparams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                        }.lparams(width = matchParent, height = wrapContent) {
                            setMargins(0, dip(15), 0, dip(15))
                        }
                        textView {
                            textResource = R.string.intro
                            padding = dip(3)
                        }.lparams(width = matchParent, height = wrapContent)
                    }.lparams(width = matchParent, height = wrapContent)
                }.lparams(width = matchParent, height = matchParent)

                recentlyViewed = verticalLayout {
                    themedTextView(attrStyle(R.attr.my_title)) {
                        text = "Recently Viewed"
                    }.lparams(width = matchParent, height = wrapContent)
                    // Weight 1 lets the list take the height left under the title.
                    recentlyViewedFragment = recentlyViewed { }.lparams(width = matchParent, height = matchParent, weight = 1f)
                }.lparams(width = matchParent, height = matchParent)

                liveSearch = verticalLayout {
                    // A theme of 0 builds the view with the current context and adds no theme of
                    // its own.
                    liveSearchCaption = ankoView(::JpLocaleTextView, 0) {
                        maxLines = 3
                        // Captions longer than three lines are cut at the end with an ellipsis.
                        ellipsize = TextUtils.TruncateAt.END
                        textSize = 12f
                    }.lparams(width = matchParent, height = wrapContent)

                    // Passes a factory that builds a new SearchResultView from this context each
                    // time it is called.
                    searchResultsView = entryRefListWithDetailView({ SearchResultView(context) }) {
                    }.lparams(width = matchParent, height = matchParent, weight = 1f)
                }.lparams(width = matchParent, height = matchParent)

                // As the frame's last child it draws above the three stacked panels and sits 16dp
                // in from the bottom end corner.
                fab = floatingActionButton2 {
                    imageResource = R.drawable.ic_menu_black_24dp
                }.lparams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT) {
                    gravity = Gravity.END or Gravity.BOTTOM
                    margin = dip(16)
                }
            }.lparams(width = matchParent, height = matchParent, weight = 1f)
        }.lparams(width = matchParent, height = matchParent)
    }

    fun setSearchViewLocation(top: Boolean) {
        val pos = root.getChildAt(0)
        // Both operators have the same precedence and group from the left, so this reads (first
        // child is searchView) == top. For example, with top=true and searchView first, true ==
        // true, so nothing moves; with top=false and searchView first, true == false, so it moves.
        if (pos === searchView == top)
        // we are in correct position already
            return

        root.removeView(searchView)
        // childCount is read after removeView, so with two children it is 1 and the panel goes to
        // the end; index 0 puts it above the frame.
        root.addView(searchView, if (top) 0 else root.childCount)

    }

    fun getSearchText(): String {
        // A null text gives an empty string, so callers never get null.
        return omnibox.text?.toString() ?: ""
    }
}
