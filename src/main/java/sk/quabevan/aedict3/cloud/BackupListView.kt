/*
 * Lists stored backups in a checkable list whose items are loaded in the background from
 * AedictApp.getBackups(). Multi-select mode offers select-all and delete. Deleting runs as a
 * background job and then asks BackupActivity to refresh the list. Tapping an entry opens a dialog
 * where the user picks which UserFile kinds to restore from that backup.
 */
package sk.quabevan.aedict3.cloud

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Checkable

import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.fillToMultiSelectDialog
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.android.list.ActionModes
import sk.quabevan.aedict3.util.android.list.CheckableListView

internal class BackupListView : CheckableListView<BackupStorage.BackupFile, Void?> {

    constructor(ctx: Context) : super(ctx) {
        emptyText = "No backups have been created yet"
        // The delete action reads the current selection and shows a snack with its count. It then
        // deletes the files and refreshes the list off the UI thread, and the lambda returns null
        // as the job's result.
        enableMultiSelect(ActionModes(this).selectAll().deleteSelected {
            val files = this.checkedItems
            Snack.snack("Deleting ${files.size} backup(s)")
            AedictApp.submitBgjob("A failure occurred when deleting some files") {
                BackupActivity.delete(files)
                BackupActivity.refreshIfPossible()
                null
            }
        }.create())
    }

    fun refresh() {
        restartLoader()
    }

    /**
     * Each UserFile value becomes a dialog option labelled by its caption. Confirming restores
     * only the checked kinds into the app file system.
     */
    override fun onEntryRefClick(item: BackupStorage.BackupFile, itemIndex: Int, tag: Void?) {
        val options = UserFile.values().map { Option(it.caption, it) }
        AlertDialog.Builder(activity).apply {
            setTitle("Restore ${item.file.displayableName}:")
            options.fillToMultiSelectDialog(activity, this, "Restore", { checked ->
                item.restore(AedictApp.getFS(), EnumSet.copyOf(checked))
            }, false)
        }.show()
    }

    override fun createListItemView(position: Int): Checkable = BackupItemView(context)

    /**
     * The cast holds because createListItemView always returns a BackupItemView.
     */
    override fun show(ref: BackupStorage.BackupFile, tag: Void?, listItemView: View, position: Int) {
        val itemView = listItemView as BackupItemView
        itemView.show(ref)
    }

    override fun handleLoaderError(error: Throwable) {
        Snack.snack("Failed to retrieve list of backups: ${error.message}")
    }

    override fun newLoader(): LoaderEx.LoaderImpl<BackupStorage.BackupFile, Void?> = MyLoader()

    private class MyLoader : LoaderEx.LoaderImpl<BackupStorage.BackupFile, Void?> {
        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<BackupStorage.BackupFile, Void?> {
            return LoaderEx.LoadableItems<BackupStorage.BackupFile, Void?>(AedictApp.getBackups().backups, null)
        }
    }
}
