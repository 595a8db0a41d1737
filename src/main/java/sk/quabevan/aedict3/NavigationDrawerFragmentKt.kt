/*
 * Provides Anko builders for the drawer UI. navigationDrawer creates a MyDrawerLayout with a fixed
 * id, adds a 240dp frame on the start side, and commits a NavigationDrawerFragment into that frame
 * under the "navigation" tag. navButton and navDivider build the entries and separators that the
 * fragment's UI lays out.
 */
@file:JvmName("NavigationDrawerFragmentKt")

package sk.quabevan.aedict3

import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.ViewManager
import android.widget.ImageView

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.support.v4._DrawerLayout

import sk.quabevan.aedict3.util.android.isDestroyedCompat
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

private val ID_FRAME_LAYOUT = 12345

/**
 * Internal because NavigationDrawerFragment locates the layout through this id.
 */
internal val ID_DRAWER_LAYOUT = 12346

fun ViewManager.navigationDrawer(init: _DrawerLayout.() -> Unit): _DrawerLayout = ankoView({ MyDrawerLayout(it) }, 0, init).apply {
    id = ID_DRAWER_LAYOUT
    // ARGB color with alpha 0x66 (about 40%), giving a black dimming over the content behind the
    // open drawer.
    setScrimColor(0x66000000L.toInt())

    frameLayout {
        id = ID_FRAME_LAYOUT
    }.lparams(width = dip(240), height = matchParent) {
        gravity = Gravity.START
    }.let {
        // add the navigation fragment only once, and never into a destroyed activity
        val fm = (activity as FragmentActivity).supportFragmentManager
        // The tag check prevents a second fragment when the layout is rebuilt but the fragment
        // manager already holds one. commitAllowingStateLoss lets the add proceed even after state
        // has been saved.
        if (fm.findFragmentByTag("navigation") == null && !activity.isDestroyedCompat) {
            fm.beginTransaction()
                .add(ID_FRAME_LAYOUT, NavigationDrawerFragment(), "navigation")
                .commitAllowingStateLoss()
        }
    }
}

internal fun ViewManager.navButton(icon: Int, caption: String): NavButton {
    // The init block is empty, so the caller sets layout parameters and click handling.
    return ankoView({ NavButton(it, icon, caption) }, 0) {}
}

internal fun ViewManager.navDivider(): ImageView =
    ankoView({ ImageView(it) }, 0) {
        imageResource = android.R.drawable.divider_horizontal_dark
        scaleType = ImageView.ScaleType.FIT_XY
        horizontalPadding = dip(5)
        verticalPadding = dip(2)
    }
