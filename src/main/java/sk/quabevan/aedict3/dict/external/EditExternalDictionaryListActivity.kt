/*
 * Shows the user's external dictionary list from the app config in a RecyclerView and lets the
 * user toggle, edit, create, delete or reset entries. Every change writes the whole list back to
 * AedictApp.getConfig().externalDictionaryList. Most paths then call refresh, which builds a new
 * adapter from a fresh copy of the config. The list also reloads on every onResume. Edits, creates
 * and deletes use a dialog keyed by list index, where -1 means a new entry.
 */
package sk.quabevan.aedict3.dict.external

import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.snack

class EditExternalDictionaryListActivity : AppCompatActivity()
{
    private lateinit var list : RecyclerView


    override fun onCreate(savedInstanceState: Bundle?)
    {
        // This runs before super.onCreate.
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)

        list = recyclerView{
            layoutManager = LinearLayoutManager(context)
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        }
    }

    override fun onResume()
    {
        super.onResume()
        refresh()
    }

    private fun refresh()
    {
        // Replacing the adapter rather than notifying the old one makes the list re-read the
        // config, because each adapter copies the list when it is constructed.
        list.adapter = ExternalDictionaryListAdapter()
    }

    /**
     * Holds the adapter's own mutable list, so changes made here are seen by the adapter and are
     * saved as a whole list.
     */
    inner class ExternalDictionaryVH(val view : ExternalDictView, private val list : MutableList<ExternalDictionary>) : RecyclerView.ViewHolder(view)
    {
        init
        {
            view.setOnClickListener{
                edit()
            }
            view.enabled.setOnClickListener{
                toggleEnabled()
            }
        }

        fun edit()
        {
            // adapterPosition is always zero or more for a bound row, so this opens the dialog in
            // edit mode, not create mode.
            editOrCreate(adapterPosition)
        }

        fun show(position: Int)
        {
            view.show(list[position])
        }

        fun toggleEnabled()
        {
            // The toggled copy replaces the old entry, and its new enabled value picks the
            // snackbar wording.
            val x = list[adapterPosition].withToggleEnabled()
            set(x)
            snack(x.name + if(x.enabled) " will be shown" else " will not be shown")
        }

        private fun set(dictionary: ExternalDictionary)
        {
            list[adapterPosition] = dictionary
            AedictApp.getConfig().externalDictionaryList = list
        }
    }

    @Suppress("RemoveExplicitTypeArguments")
    private fun editOrCreate(index : Int)
    {
        val b = AlertDialog.Builder(this)
        val edit = ExternalDictEditView(this)
        b.setView(edit)
        b.setPositiveButton("Save", null)
        // The Delete button is offered only for existing entries; a new entry has no index to
        // remove.
        if(index >= 0)
        {
            b.setNeutralButton("Delete") { dialogInterface, i ->
                val list = AedictApp.getConfig().externalDictionaryList.toMutableList()
                list.removeAt(index)
                AedictApp.getConfig().externalDictionaryList = list
                refresh()
            }
        }
        b.setTitle(if(index < 0) "Create New" else "Edit")
        edit.edit(if(index >= 0) AedictApp.getConfig().externalDictionaryList[index] else null)
        val alert = DialogUtils.killOnActivityDestroy(this, b) as AlertDialog
        // Replacing the positive button's listener on the built dialog keeps the dialog open when
        // save returns null; the dialog closes only through the dismiss below.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener{
            val dictionary = edit.save()
            if(dictionary != null)
            {
                val list = AedictApp.getConfig().externalDictionaryList.toMutableList()
                if(index >= 0)
                {
                    // The old entry's enabled value is passed as copy's first argument, so editing
                    // an entry does not change whether it is shown.
                    list[index] = dictionary.copy(list[index].enabled)
                }
                else
                {
                    list.add(dictionary)
                }
                AedictApp.getConfig().externalDictionaryList = list
                alert.dismiss()
                refresh()
            }
        }
    }

    private inner class ExternalDictionaryListAdapter : RecyclerView.Adapter<ExternalDictionaryVH>()
    {
        /**
         * This is a snapshot taken when the adapter is built, and all view holders share it.
         */
        private val list = AedictApp.getConfig().externalDictionaryList.toMutableList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExternalDictionaryVH = ExternalDictionaryVH(ExternalDictView(parent.context), this.list)
        override fun onBindViewHolder(holder: ExternalDictionaryVH, position: Int) = holder.show(position)
        override fun getItemCount() = this.list.size
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.external_dictionary, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when(item.itemId)
        {
            R.id.createNew ->
            {
                // Index -1 makes editOrCreate title the dialog "Create New", start the editor
                // empty, leave out Delete, and append the saved entry.
                editOrCreate(-1)

                true
            }
            R.id.reset ->
            {
                DialogUtils(this).showYesNoDialog("This will delete all your custom dictionaries and reset the list to original. Are you sure?")
                {
                    _, _ ->
                    AedictApp.getConfig().externalDictionaryList = ExternalDictionary.default
                    refresh()
                }
                true
            }
            else ->
            {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
