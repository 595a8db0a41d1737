package sk.quabevan.aedict3.util.android

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.walk

/**
 * Populates the options menu by passing the Menu object to this View and all of its children.
 *
 * A [View] which wants to populate the options menu should implement [HasMenu].
 */
fun View.populateOptionsMenuRecursively(menu: Menu) {
    // Every HasMenu view in the subtree gets the same menu and the inflater of its activity.
    val inflater: MenuInflater = activity.menuInflater
    walk().filterIsInstance<HasMenu>().forEach {
        it.onCreateOptionsMenu(menu, inflater)
    }
}

/**
 * Passes the signal to this View and all of its children. Any View that binds to the options
 * menu by using [HasMenu] will process the event here.
 */
fun View.optionsItemSelectedRecursively(menu: MenuItem): Boolean {
    var processed = false
    // No early exit: every HasMenu view sees the item even after one has handled it, and the
    // result is true if any did.
    walk().filterIsInstance<HasMenu>().forEach {
        if (it.onOptionsItemSelected(menu)) processed = true
    }
    return processed
}
