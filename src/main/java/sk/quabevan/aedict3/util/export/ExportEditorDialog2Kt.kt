/*
 * Drives the AnkiDroid export of one dictionary entry: a themed dialog hosts an
 * ExportEditorDialog2 view, and on Export its fields overwrite values in the map from
 * EntryVariable.Processor. The furigana text is split into Kanji and Reading, then
 * postprocessForAnki may replace Reading, so it must run after those writes; the target deck is
 * resolved last.
 */
@file:JvmName("ExportEditorDialog2Kt")

package sk.quabevan.aedict3.util.export

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.app.FragmentActivity
import android.view.ContextThemeWrapper
import android.view.ViewManager

import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals

import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.RubyFurigana
import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.formatToHtml
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.toast

/**
 * Splits bracket-annotated text in two: the first RubyFurigana argument is the input with every
 * bracketed span removed, the second keeps every non-kanji character, bracket contents included,
 * minus the brackets themselves. Example: 漢字[かんじ]の gives 漢字の and かんじの.
 */
fun exporterTryParseAnkiToFurigana(s: String): RubyFurigana {
    val reading = s.replace("\\[.*?]".toRegex(), "")
    val kanji = buildString {
        s.forEachIndexed { _, c ->
            if (!c.isKanji() && (c != '[' && c != ']')) {
                append(c)
            }
        }
    }
    return RubyFurigana(reading, kanji)
}

fun exportEditorDialog(activity: FragmentActivity, entry: EntryInfo) {
    val exportProcessor = EntryVariable.Processor(AedictApp.getConfig().displayRomanization, null, Exporter2.EntryVariableContext())
    val exported = exportProcessor.export(listOf(entry), true)[0] as HashMap<String, String>
    val context = ContextThemeWrapper(activity, if (AedictApp.getConfig().isLightTheme) R.style.Aedict_Theme_Light else R.style.Aedict_Theme_Dark)
    val contents = ExportEditorDialog2(context, entry)
    val dialog = context.alert {
        customView = contents
        // Empty handlers only create the buttons; listeners set after show() via getButton replace
        // the default auto-dismiss, so Export can stay open on invalid input and Clear never
        // closes the dialog.
        positiveButton("Export") {
        }
        neutralPressed("Clear") {
        }
    }.show() as AlertDialog
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        if (contents.furigana.value.isEmpty()) {
            toast("Please select at least one kanji/reading")
            return@setOnClickListener
        }
        exported["CustomNotes"] = contents.customNotes.value
        exported[EntryVariable.SenseNoFlags.vname] = contents.sense.value
        exported[EntryVariable.Examples.vname] = contents.examples.value
        exported[EntryVariable.Tag.vname] = contents.tags.text.toString()
        exported[EntryVariable.FuriganaAnki.vname] = contents.furigana.value
        val furigana = try {
            exporterTryParseAnkiToFurigana(contents.furigana.value)
        } catch (e: Exception) {
            ExportEditorDialog2.log.error("Failed to parse ${contents.furigana.value}: e", e)
            RubyFurigana(contents.furigana.value, contents.furigana.value)
        }
        // With no brackets and only kanji, e.g. 漢字, the second part is empty, so Kanji falls back
        // to the bracket-free text 漢字.
        exported[EntryVariable.Kanji.vname] = if (furigana.kanji.isNullOrBlank()) furigana.reading else furigana.kanji!!
        exported[EntryVariable.Reading.vname] = furigana.reading
        postprocessForAnki(entry, exported)
        dialog.dismiss()
        val selectedDeck = contents.getSelectedDeck()
        if (selectedDeck == null) {
            DialogUtils(activity).showStringEditDialog("Create New Deck", "Deck Name", "Aedict 3") {
                try {
                    AnkiDroidConfig.addCardsToAnkiDroid(activity, it, listOf(exported))
                } catch (e: Exception) {
                    ExportEditorDialog2.log.error("Adding cards to $it failed", e)
                    DialogUtils(activity).showErrorDialog("Adding cards to $it failed: $e")
                }
            }
        } else {
            AnkiDroidConfig.addCardsToAnkiDroid(activity, selectedDeck, listOf(exported))
        }
    }
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
        contents.clear()
    }
}

/**
 * Anko builder: wraps the parent's context, creates the view and adds it to the parent, so Anko
 * layout blocks can call it.
 */
fun ViewManager.editTextWithAdder(): EditTextWithAdder {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val e = EditTextWithAdder(ctx)
    AnkoInternals.addView(this, e)
    return e
}

/**
 * When pitch export is enabled, Reading becomes every JMdict reading formatted as HTML and joined
 * by comma-space; entries without a JMdict reference keep the furigana-derived reading.
 */
fun postprocessForAnki(entry: EntryInfo, exported: MutableMap<String, String>) {
    val jmEntry = entry.ref.jmDictEntry
    if (jmEntry != null) {
        if (AedictApp.getConfig().isAnkiDroidExportPitch) {
                exported[EntryVariable.Reading.vname] = jmEntry.reading.map { it.formatToHtml() }.joinToString()
        }
    }
}
