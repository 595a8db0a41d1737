/*
 * Builds one row of the backup list: a vertical checkable layout with a large name line above a
 * smaller size line. The constructor creates both TextViews through Anko, and show() fills them
 * from a BackupFile each time the row is bound.
 */
package sk.quabevan.aedict3.cloud

import android.content.Context
import android.widget.TextView

import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.CheckedLinearLayout
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor

internal class BackupItemView : CheckedLinearLayout {
    constructor(ctx: Context) : super(ctx) {
        orientation = VERTICAL
        backupName = textView {
            textSize = 22.0f
            textColor = attrColor(R.attr.text_color_primary)
        }.lparams(width = matchParent, height = wrapContent) {
            setMargins(dip(6), dip(8), dip(6), 0)
        }
        backupInfo = textView {
            textSize = 16.0f
        }.lparams(width = matchParent, height = wrapContent) {
            horizontalMargin = dip(6)
        }
    }

    private val backupName: TextView
    private val backupInfo: TextView

    /**
     * The name comes from the file's displayable name and the size is the raw byte count, so a
     * length of 2048 reads "Backup file size: 2048b".
     */
    fun show(file: BackupStorage.BackupFile) {
        backupName.text = file.file.getDisplayableName()
        backupInfo.text = "Backup file size: ${file.fileLength()}b"
    }
}
