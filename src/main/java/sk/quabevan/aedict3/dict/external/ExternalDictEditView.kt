/*
 * Builds a vertical form with a name field and a URL-template field for one external dictionary.
 * Call edit to fill the fields from an existing entry or with defaults, then call save to read
 * them back. save checks the input and returns a new entry, or returns null after showing a toast.
 */
package sk.quabevan.aedict3.dict.external

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.util.android.Snack

internal class ExternalDictEditView(
        ctx: Context
) : _LinearLayout(ctx) {
    private val name: EditText
    private val urlTemplate: EditText

    init {
        orientation = VERTICAL
        padding = dip(8)
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)

        textView { text = "External Dictionary Name" }.lparams(matchParent, wrapContent) {}
        name = editText { }.lparams(matchParent, wrapContent) {}
        textView {
            text = "URL link. %s will be replaced by the actual search string"
            topPadding = dip(16)
        }.lparams(matchParent, wrapContent) {}
        urlTemplate = editText {
            inputType = InputType.TYPE_TEXT_VARIATION_URI
        }.lparams(matchParent, wrapContent) {}
    }

    fun edit(dict: ExternalDictionary?) {
        name.setText(dict?.name ?: "")
        urlTemplate.setText(dict?.urlTemplate ?: "http://")
    }

    fun save(): ExternalDictionary? {
        val name = name.text.toString().trim()
        val urlTemplate = urlTemplate.text.toString().trim().replace(" ", "")

        // The checks run in order, so a blank name is reported before a bad URL, and only one
        // toast is shown. The returned entry is always enabled.
        return when {
            name.isBlank() -> {
                Snack.toast("The name cannot be empty")
                null
            }
            !(urlTemplate.startsWith("http://") || urlTemplate.startsWith("https://")) -> {
                Snack.toast("The URL must start with http:// or https://")
                null
            }
            else -> ExternalDictionary(
                    enabled = true,
                    name = name,
                    urlTemplate = urlTemplate
            )
        }
    }
}
