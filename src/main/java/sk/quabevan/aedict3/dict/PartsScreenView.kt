/*
 * Shows a kanji's part tree in a scrolling vertical layout, with a detail row for the selected
 * part below it. Selecting a tree node looks the character up in KanjiDic and stores the entry in
 * part. showPart then shows or hides the detail row based on that field. Clicking the row opens
 * the entry's detail screen, and romaji changes or attaching to the window redraw it.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko._ScrollView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.listitems.KanjidicListItemView
import sk.quabevan.aedict3.listitems.kanjidicListItem
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.PrettyTreeView
import sk.quabevan.aedict3.util.android.prettyTreeView
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

class PartsScreenView(ctx: Context, tree: PrettyTreeView.Tree<JpCharacter>) :
      _ScrollView(ctx), RomajiKanaFragment.RomajiListener {
   companion object {
      private val log: Logger = LoggerFactory.getLogger(PartsScreenView::class.java)
   }

   private lateinit var tv: PrettyTreeView

   /**
    * Entry for the selected node; stays null when nothing is selected, the node is not a kanji or
    * the lookup threw, which hides the detail row and makes its click do nothing.
    */
   private var part: EntryInfo? = null
   private lateinit var kanjiDetail: KanjidicListItemView

   init {
      layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
      verticalLayout {
         tv = prettyTreeView {}.lparams(width = matchParent, height = wrapContent)
         kanjiDetail = kanjidicListItem {}.lparams(width = matchParent, height = wrapContent)
      }.lparams(width = matchParent, height = wrapContent)
      tv.tree = tree
      tv.listener = { tree ->
         // reset
         val part = tree?.let { it.item as JpCharacter }
         this.part = null

         if (part == null) {
            log.debug("No node selected")
         } else {
            if (part.isKanji) {
               try {
                  // Runs the query synchronously with a fresh AtomicBoolean, and only the first
                  // hit is kept.
                  val result = KanjidicQuery.resolve(listOf(part.toKanji()), null, null).search(AtomicBoolean())
                  if (result.isNotEmpty()) {
                     this.part = result[0]
                  } else {
                     val msg = "$part is not present in the KanjiDic"
                     log.warn(msg)
                     Snackbar.make(this.tv, msg, Snackbar.LENGTH_SHORT).show()
                     // A mock entry built from the character lets the detail row still show it
                     // although KanjiDic has no record.
                     this.part = EntryInfo(
                           EntryRef.of(Kanjidic2Entry.mock(part.toKanji())),
                           null,
                           null
                     )
                  }
               } catch (t: Throwable) {
                  log.error("Failed to resolve kanji $part", t)
                  Snackbar.make(this.tv, "Failure: $t", Snackbar.LENGTH_LONG).show()
               }
            } else {
               log.warn("$part is not kanji, doing nothing")
            }
         }
         showPart()
      }
      // details
      kanjiDetail.visibility = View.GONE
      kanjiDetail.onClick {
         if (part != null) {
            EdictEntryDetailActivity.launch(activity, part!!.ref)
         }
      }
   }

   /**
    * Needs to run after every change to part; the row is hidden for null, otherwise filled from
    * the entry using the current theme.
    */
   private fun showPart() {
      kanjiDetail.visibility = if (part == null) {
         View.GONE
      } else {
         View.VISIBLE
      }

      if (part != null) {
         kanjiDetail.show(
               part!!.ref,
               AedictApp.getConfig().isLightTheme,
               part
         )
      }
   }

   /**
    * Redraws the detail row so a changed romanization setting appears without reselecting a node.
    */
   override fun updateRomajiStatus() {
      showPart()
   }

   override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      // select the top element if no selection
      if (!(tv.selected == null && tv.setSelected(tv.tree))) {
         showPart()
      }
   }
}
