/*
 * Fixes the row tag to EntryInfo and adds the EntryInfo lookups and dictionary error handling used
 * by concrete entry lists. getEntryInfo gives each row an EntryInfo, falling back to one built
 * from the bare ref, and entryInfoList maps every row through it. handleDictionaryCrash reports a
 * failure and lets the user either dismiss it or crash on purpose so that the problem is reported.
 */
package sk.quabevan.aedict3.dict

import android.app.AlertDialog
import android.content.Context
import android.widget.ListView

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.findIOException

abstract class AbstractEntryRefListView(ctx: Context, listViewFactory: (Context) -> ListView = { ListView(it) }) : AbstractEntryRef1ListView<EntryInfo>(ctx, listViewFactory), IEntryRefList, RomajiKanaFragment.RomajiListener {
    protected fun handleDictionaryCrash(ex: Throwable) {
        // When findIOException yields an exception, the original throwable is also passed to the
        // parent's loader error handling. The dialog below is built in either case, and its
        // message shows the found IOException in preference to the original.
        val e = ex.findIOException()
        if (e != null) {
            super.handleLoaderError(ex)
        }
        val b = AlertDialog.Builder(activity)
        b.setTitle("Dictionary File Problem?")
        b.setMessage("An exception was thrown. Sometimes this is caused by a programming error, but sometimes it could be caused by the dictionary files becoming corrupted. If you see this error for the first time, please try to delete all dictionaries and download them again. If this error manifests often, please hit the 'Crash&Report' button to report the issue. I apologize for any inconvenience.\n" + (e ?: ex))
        // Throwing from the click handler wraps the original exception in a RuntimeException, so
        // the app crashes with it as the cause.
        b.setPositiveButton("Crash&Report") { di, i ->
            di.dismiss()
            // crash on purpose so that the problem gets reported
            throw RuntimeException(ex)
        }
        b.setNegativeButton("Dismiss") { di, i ->
            di.dismiss()
        }
        DialogUtils.killOnActivityDestroy(activity, b)
    }

    override fun getEntryInfo(refIndex: Int): EntryInfo {
        // A row without a tag gets a fresh EntryInfo holding only its ref. Both uses of data!!
        // throw a NullPointerException if no data is loaded.
        return data!!.getTag(refIndex) ?: EntryInfo(data!!.items[refIndex], null, null)
    }

    // Explicitly picks the IEntryRefList implementation, since more than one supertype
    // supplies this property.
    override val checkedEntryInfos: List<EntryInfo>
        get() = super<IEntryRefList>.checkedEntryInfos

    protected val entryInfoList: List<EntryInfo>
        get() {
            // Builds one EntryInfo per item in list order, so index i matches row i.
            return data!!.items.indices.map { getEntryInfo(it) }
        }
}
