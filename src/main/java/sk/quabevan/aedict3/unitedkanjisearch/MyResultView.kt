/*
 * A search result view that, when its activity was started for a result, returns the tapped kanji
 * as the "kanji" extra and finishes; otherwise the base click handling runs.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.app.Activity
import android.content.Context
import android.content.Intent

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.search.SearchResultView

class MyResultView(ctx: Context) : SearchResultView(ctx, true) {

    override fun onEntryRefClick(item: EntryRef, itemIndex: Int, tag: EntryInfo?) {
        // The host must be a UnitedKanjiSearchActivity; any other activity makes this cast throw.
        val act = activity as UnitedKanjiSearchActivity
        if (act.isCalledForResult) {
            val result = Intent()
            act.setResult(Activity.RESULT_OK, result.putExtra("kanji",
                    item.kanjidicEntry!!.kanji.kanji()))
            act.finish()
        } else {
            super.onEntryRefClick(item, itemIndex, tag)
        }
    }


}
