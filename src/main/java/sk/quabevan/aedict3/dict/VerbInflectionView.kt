/*
 * Builds a two-line list of a word's inflections: each row pairs the inflected form, converted
 * into the user's romanization, with the form's name. The constructor resolves the inflectable
 * base once and fills the adapter. show() runs again whenever the romanization changes or the menu
 * toggles the stored basic-only flag, rebuilding every row from scratch. A one-time info dialog
 * appears when the view is attached.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.ListView
import android.widget.SimpleAdapter

import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.inflection.getInflectableBase
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.HasMenu
import sk.quabevan.aedict3.util.android.toast
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

/**
 * The Inflections tab of a verb or adjective: a verb's stems and then its forms (basic or all,
 * toggled from the menu), or an adjective's forms, each over its name.
 */
class VerbInflectionView(ctx: Context, val entry: JMDictEntry) : ListView(ctx), HasMenu, RomajiKanaFragment.RomajiListener {
    /**
     * Construction fails with IllegalArgumentException when the entry has no inflectable base, so
     * every other member can rely on base.
     */
    private val base = requireNotNull(entry.getInflectableBase()) { "Parameter entry: invalid value $entry: not inflectable verb/adjective" }

    init {
        // This must stay after base, because Kotlin runs property initializers and init blocks in
        // declaration order; otherwise show() would see base unset.
        show()
    }

    private fun show() {
        val r = AedictApp.getConfig().displayRomanization
        // The inflections are Nihon-shiki romaji; through hiragana they show in the user's
        // romanization.
        fun row(romaji: String, name: String) = mapOf(KEY_JP to r.toRomaji(RomanizationEnum.NihonShiki.r.toHiragana(romaji)), KEY_EN to name)
        val rows = if (base.isVerb) {
            val basicOnly = AedictApp.getConfig().verbInflectionFragmentShowingBasicOnly
            // Stems come first because the two lists are concatenated. With basicOnly false the
            // filter keeps every form; with it true, only forms whose key has basic set.
            base.getVerbBaseInflections(true).map { row(it.second, it.first.getName()) } +
                    base.getVerbFormInflections(true).filterKeys { !basicOnly || it.basic }.map { row(it.value, it.key.caption) }
        } else {
            base.getAdjectiveInflections(true).map { row(it.value, it.key.caption) }
        }
        // Each row's KEY_JP value lands in text1 and its KEY_EN value in text2.
        adapter = SimpleAdapter(context, rows, android.R.layout.simple_list_item_2, arrayOf(KEY_JP, KEY_EN), intArrayOf(android.R.id.text1, android.R.id.text2))
    }

    /**
     * Turns an enum constant into a label, so a constant named ONE_TWO shows as "one two".
     */
    private val Enum<*>.caption get() = name.lowercase().replace('_', ' ')

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The key is the class name, so one showing covers every instance of this view.
        DialogUtils(activity as FragmentActivity).showInfoOnce(javaClass.name, context.getString(R.string.info), context.getString(R.string.inflectionWarning))
    }

    override fun updateRomajiStatus() {
        show()
    }

    // Only verbs have basic and further forms, so adjectives get no menu.
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (base.isVerb) {
            inflater!!.inflate(R.menu.verb_inflection, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false leaves other items to other handlers.
        if (item.itemId != R.id.action_show_inflections) {
            return false
        }
        val config = AedictApp.getConfig()
        // The flag is stored in the config, so the choice persists and is seen by every view built
        // later.
        config.verbInflectionFragmentShowingBasicOnly = !config.verbInflectionFragmentShowingBasicOnly
        toast("Showing ${if (config.verbInflectionFragmentShowingBasicOnly) "basic" else "all"} verb inflections")
        show()
        return true
    }

    private companion object {
        const val KEY_JP = "jp"
        const val KEY_EN = "en"
    }
}
