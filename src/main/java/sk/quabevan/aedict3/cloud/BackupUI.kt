/*
 * Anko layout for the backup screen: a message text on top and the backup list filling the rest.
 * Both views are kept as fields for the owning activity.
 */
package sk.quabevan.aedict3.cloud

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

internal class BackupUI : AnkoComponent<Activity> {
    override fun createView(ui: AnkoContext<Activity>): LinearLayout = with(ui) {
        verticalLayout {
            message = textView().lparams(width = matchParent, height = wrapContent)
            backupListView = backupList().lparams(width = matchParent, height = matchParent)
        }
    }

    /**
     * These are set only inside createView, so reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backupListView: BackupListView
    lateinit var message: TextView
}
