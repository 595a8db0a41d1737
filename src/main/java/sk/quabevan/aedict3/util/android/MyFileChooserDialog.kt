package sk.quabevan.aedict3.util.android

import android.content.Context

import ar.com.daidalos.afiledialog.FileChooserDialog

/**
 * The app's file and folder chooser; opens in folderPath, or in the default folder when null.
 */
class MyFileChooserDialog @JvmOverloads constructor(context: Context, folderPath: String? = null) : FileChooserDialog(context, folderPath)
