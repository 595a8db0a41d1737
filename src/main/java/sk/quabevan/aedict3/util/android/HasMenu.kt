/*
 * Contract for objects that add items to an options menu and handle taps on those items.
 */
package sk.quabevan.aedict3.util.android

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

interface HasMenu {
    fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?)
    fun onOptionsItemSelected(item: MenuItem): Boolean
}
