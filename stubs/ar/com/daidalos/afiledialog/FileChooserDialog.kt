/*
 * Shows a folder's entries under its path, with ".." first when there is a parent folder, then
 * folders, then files, each group sorted by name. load rebuilds the list and shows or hides the
 * two buttons, and setting folderMode or canCreateFiles calls it again. Clicking a folder opens
 * it; clicking a file, or the select button, passes the file to every listener, after a question
 * if setShowConfirmation asked for one. The New file button asks for a name and passes the folder
 * and that name to the listeners.
 */
package ar.com.daidalos.afiledialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

/**
 * Stand-in for the afiledialog library's FileChooserDialog: a dialog that browses folders and
 * picks a file, or in folder mode a folder, and can name a new file in the shown folder.
 */
open class FileChooserDialog @JvmOverloads constructor(context: Context, folderPath: String? = null) : Dialog(context) {
    interface OnFileSelectedListener {
        fun onFileSelected(source: Dialog, file: File)
        /** A new file, named by the user, in the given folder. */
        fun onFileSelected(source: Dialog, folder: File, name: String)
    }

    private val listeners = ArrayList<OnFileSelectedListener>()
    private var folder = File(folderPath ?: Environment.getExternalStorageDirectory().path)
    private var entries = emptyList<File>()
    private val path = TextView(context)
    private val list = ListView(context)
    private val select = Button(context).apply { text = "Select this folder" }
    private val create = Button(context).apply { text = "New file" }
    private var confirmOpen = false
    private var confirmCreate = false

    /** In folder mode only folders show, and the shown folder is the one picked. */
    var folderMode = false
        set(value) {
            field = value
            load(folder)
        }
    var canCreateFiles = false
        set(value) {
            field = value
            load(folder)
        }

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(path)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(select)
            addView(create)
        })
        list.setOnItemClickListener { _, _, position, _ ->
            val f = entries[position]
            if (f.isDirectory) load(f) else confirm(confirmOpen, "Use ${f.name}?") { fire(f) }
        }
        select.setOnClickListener { fire(folder) }
        create.setOnClickListener {
            val name = EditText(context)
            AlertDialog.Builder(context).setTitle("New file").setView(name)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val n = name.text.toString().trim()
                    if (n.isNotEmpty()) confirm(confirmCreate, "Create $n?") { listeners.forEach { it.onFileSelected(this, folder, n) } }
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        load(folder)
    }

    fun addListener(listener: OnFileSelectedListener) {
        listeners.add(listener)
    }

    /** Whether to ask before picking an existing file, and before creating a new one. */
    fun setShowConfirmation(onSelect: Boolean, onCreate: Boolean) {
        confirmOpen = onSelect
        confirmCreate = onCreate
    }

    private fun fire(file: File) = listeners.forEach { it.onFileSelected(this, file) }

    private fun confirm(ask: Boolean, message: String, action: () -> Unit) {
        if (!ask) action()
        else AlertDialog.Builder(context).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun load(dir: File) {
        folder = dir
        val children = (dir.listFiles() ?: emptyArray()).filter { it.isDirectory || !folderMode }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        entries = listOfNotNull(dir.parentFile) + children
        path.text = dir.path
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1,
            entries.mapIndexed { i, f -> if (i == 0 && dir.parentFile != null) ".." else f.name + if (f.isDirectory) "/" else "" })
        select.visibility = if (folderMode) Button.VISIBLE else Button.GONE
        create.visibility = if (canCreateFiles) Button.VISIBLE else Button.GONE
    }
}
