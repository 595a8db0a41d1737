/*
 * Builds the first screen of the SKIP wizard. It has an expert row for typing a SKIP code
 * directly, a title with instructions, and four cards that move the owning SkipWizardFragment to
 * the matching wizard step. Typed input reaches doExpertSearch from four triggers: the IME search
 * action, the text reaching its length cap, an Enter key-down, and the search button.
 * doExpertSearch normalizes the separators, parses the code and hands it to owner.searchForSkip.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.attrStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

internal class SkipWelcome(private val owner: SkipWizardFragment) : _LinearLayout(owner.context) {

    /**
     * Both views are assigned while the layout is built in init, and the listeners are attached
     * after that, so the listener setup must stay below the layout code.
     */
    private lateinit var expertSkip: EditText
    private lateinit var search: ImageButton

    companion object {
        private val log = LoggerFactory.getLogger(SkipWelcome::class.java)
    }

    init {
        orientation = VERTICAL

        horizontalLayout {
            gravity = Gravity.CENTER
            backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
            val hPadding = dip(3)
            padding = hPadding

            textView("Expert: Enter SKIP code directly:").lparams { width = wrapContent }

            expertSkip = editText {
                // The phone input class brings up a keypad that offers separators such as * # +
                // alongside digits, and doExpertSearch accepts those separators.
                inputType = InputType.TYPE_CLASS_PHONE
                // The 7-character cap works together with the watcher below: typing "1-10-12"
                // starts the search on its last keystroke.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7))
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                hint = "4-1-4"
            }.lparams {
                width = matchParent
                height = wrapContent
                weight = 1f
            }
            search = imageButton {
                imageDrawable = attrDrawable(R.attr.icon_action_search)
                backgroundResource = R.drawable.list_selector_bg
            }.lparams {
                width = dip(40)
                height = dip(40)
            }
        }.lparams {
            width = matchParent
            height = wrapContent
        }

        textView("SKIP Wizard", attrStyle(R.attr.my_title)).lparams {
            width = matchParent
            height = wrapContent
        }
        textView("Please select the visual style of the kanji. Look at the kanji in question and decide if it can visually be divided as (choose the first that applies):") {
            val padding = dip(3)
            setPadding(padding, padding, padding, padding)
        }.lparams {
            width = matchParent
            height = wrapContent
        }

        // Each card passes its first-part number to nextWizardStep, where 1 to 3 share one step
        // view and 4 gets its own.
        skipCard("1 八", R.string.skip11explanation).onClick { owner.nextWizardStep(1) }
        skipCard("2 二", R.string.skip12explanation).onClick { owner.nextWizardStep(2) }
        skipCard("3 厂", R.string.skip13explanation).onClick { owner.nextWizardStep(3) }
        skipCard("4 西", R.string.skip14explanation).onClick { owner.nextWizardStep(4) }

        // Returning true consumes the search action, and any other action falls through as
        // unhandled.
        expertSkip.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doExpertSearch()
                return@OnEditorActionListener true
            }

            false
        })
        expertSkip.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // A shorter code such as "4-1-4" never reaches this branch and needs the IME
                // action, Enter or the button, while a pasted 7-character string searches at once.
                if (s.length >= 7) {
                    doExpertSearch()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        expertSkip.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // If the event is a key-down event on the "enter" button
                if (event.repeatCount == 0 && event.action == KeyEvent.ACTION_DOWN) {
                    // Perform action on key press
                    doExpertSearch()
                    return@OnKeyListener true
                }
            }
            false
        })
        search.onClick { doExpertSearch() }
        // Focus starts in the expert field so a code can be typed right away.
        expertSkip.requestFocus()
    }

    private fun doExpertSearch() {
        // When showInfoOnce returns true this call ends without searching, so the user has to
        // trigger the search again.
        if (DialogUtils(activity as FragmentActivity).showInfoOnce("skip-expert-search", "SKIP search", "Please note that you can enter the SKIP code separated by not just the minus sign, but also by spaces, * # + and dot, for example 4#1 4")) {
            return
        }
        val skip = expertSkip.text.toString()
        if (skip.isBlank()) {
            Snack.snack("Please enter the SKIP code").short()
            return
        }
        // Every accepted separator becomes a minus before parsing: "4#1 4" turns into "4-1-4", and
        // "4.1*4" does as well.
        val normalizedSkip = skip
                .replace('*', '-')
                .replace('#', '-')
                .replace('+', '-')
                .replace('.', '-')
                .replace(' ', '-')
        // Any Throwable from parsing or from starting the search is logged and shown as a snack,
        // and focus returns to the field so the code can be corrected.
        try {
            val skipCode = SkipCode.parse(normalizedSkip)
            owner.searchForSkip(skipCode)
        } catch (thr: Throwable) {
            log.error("Failed to parse skip $normalizedSkip", thr)
            Snack.snack("Failed to parse skip '$normalizedSkip' - please make sure that there are three numbers, separated by any of the following characters: -*#+.")
            expertSkip.requestFocus()
        }
    }
}
