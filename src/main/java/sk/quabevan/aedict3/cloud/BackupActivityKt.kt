/*
 * Anko builder adding a BackupListView to the current view hierarchy.
 */
package sk.quabevan.aedict3.cloud

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

internal fun ViewManager.backupList(): BackupListView = ankoView({ BackupListView(it) }, theme = 0) {}
