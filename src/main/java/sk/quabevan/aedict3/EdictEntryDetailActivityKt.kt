/*
 * Links an action bar's tabs to a ViewPager in both directions. There is one tab per adapter page,
 * titled by its page title. Selecting a tab moves the pager, and swiping the pager selects the
 * matching tab and refreshes the options menu. The pager must already have an adapter, or the !!
 * throws.
 */
@file:JvmName("EdictEntryDetailActivityKt")

package sk.quabevan.aedict3

import android.support.v4.app.FragmentTransaction
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

fun ActionBar.connectToViewPager(viewPager: ViewPager) {
    val adapter = viewPager.adapter!!
    // Old tabs are removed first, so calling this again does not duplicate them.
    removeAllTabs()
    for (i in 0 until adapter.count) {
        this.newTab().run {
            val mTabName = adapter.getPageTitle(i);
            setText(mTabName)
            setTabListener(object : ActionBar.TabListener {
                override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction) {
                    viewPager.currentItem = tab.position
                }

                override fun onTabUnselected(tab: ActionBar.Tab, ft: FragmentTransaction) {}

                override fun onTabReselected(tab: ActionBar.Tab, ft: FragmentTransaction) {}
            })
            addTab(this)
        }

    }

    navigationMode = ActionBar.NAVIGATION_MODE_TABS

    viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

        override fun onPageSelected(position: Int) {
            // When swiping between pages, select the
            // corresponding tab.
            setSelectedNavigationItem(position)
            // The options menu is rebuilt so it can reflect the page now shown.
            viewPager.activity.invalidateOptionsMenu()
        }

        override fun onPageScrollStateChanged(arg0: Int) {}
    })

    // This sets the starting tab to the pager's current page, since no page-change event fires for
    // a page that is already shown.
    setSelectedNavigationItem(viewPager.currentItem)
}
