/*
 * Shows a fixed list of entry refs handed over through an Intent. launch stores a caption and the
 * list as extras and starts the activity. onCreate reads them back, sets the caption as the action
 * bar title and gives the list to the view built by EntryRefListActivityUI.
 * AedictApp.preActivityCreate runs before super.onCreate.
 */
package sk.quabevan.aedict3.listitems

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import java.io.Serializable
import org.jetbrains.anko.setContentView
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.RomajiKanaFragment

class EntryRefListActivity : AppCompatActivity() {
    private val ui = EntryRefListActivityUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        supportActionBar!!.setTitle(intent.getStringExtra("caption"))
        RomajiKanaFragment.addToActivity(this)

        // load intent list
        val intent = intent
        // The cast is unchecked, and a missing "list" extra fails fast with IllegalStateException.
        @Suppress("UNCHECKED_CAST")
        val list = intent.getSerializableExtra("list") as List<EntryRef>?
                ?: throw IllegalStateException("Intent $intent lacks List extra list")
        ui.listView.list = list
    }

    companion object {
        @JvmStatic
        fun launch(activity: Activity, caption: String, list: List<EntryRef>) {
            val intent = Intent(activity, EntryRefListActivity::class.java)
            intent.putExtra("caption", caption)
            // The list must be Serializable at runtime, or this cast throws ClassCastException.
            intent.putExtra("list", list as Serializable)
            activity.startActivity(intent)
        }
    }
}
