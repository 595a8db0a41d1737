/*
 * Builds a screen whose navigation drawer content is one full-size ViewPager. It keeps the pager
 * in pager so the owning activity can attach an adapter after createView.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4._DrawerLayout
import org.jetbrains.anko.support.v4.viewPager

class EdictEntryDetailActivityUI : AnkoComponent<Activity> {

    /**
     * Set only inside createView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pager: ViewPager

    override fun createView(ui: AnkoContext<Activity>): _DrawerLayout {
        return ui.navigationDrawer {
            pager = viewPager {
                layoutParams = DrawerLayout.LayoutParams(matchParent, matchParent)
            }
        }
    }

}
