/*
 * Displays a kana chart built by KanaTableUI and lets the options menu flip it between the two
 * syllabaries. The UI object is attached as the content in onCreate, and each menu choice calls
 * show again on that same object.
 */
package sk.quabevan.aedict3

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import org.jetbrains.anko.setContentView

/**
 * The drawer's kana table: shows hiragana first, the options menu switches to katakana and back.
 */
class KanaTableActivity : AppCompatActivity() {
    private val ui = KanaTableUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        ui.show(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(HIRAGANA)
        menu.add(KATAKANA)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu items carry no ids, so they are matched by title against the constants added in
        // onCreateOptionsMenu. Renaming one means changing it in both places, and any other item
        // goes to the superclass.
        when (item.title) {
            HIRAGANA -> ui.show(true)
            KATAKANA -> ui.show(false)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val HIRAGANA = "Hiragana"
        private const val KATAKANA = "Katakana"
    }
}
