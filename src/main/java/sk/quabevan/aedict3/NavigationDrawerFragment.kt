/*
 * Shows the app's navigation drawer, wires each drawer entry to start an activity, and drives the
 * MyDrawerLayout that navigationDrawer builds under ID_DRAWER_LAYOUT. onActivityCreated looks up
 * that layout and turns on the action bar home button. onStart creates and registers an
 * ActionBarDrawerToggle, and onStop closes the drawer and unregisters it, so drawerToggle exists
 * only between the two. onResume places the contents according to the config and may open the
 * drawer with a one-time hint. The companion get finds the fragment by the "navigation" tag that
 * navigationDrawer uses when adding it.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.jlptquiz.QuizLaunchActivity
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.unitedkanjisearch.UnitedKanjiSearchActivity
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedictkanjidrawpractice.TutorialActivity

class NavigationDrawerFragment : Fragment() {

    private val ui = NavigationDrawerUI()
    /**
     * Assigned in onActivityCreated. The click and key listeners registered in onViewCreated read
     * it only when they fire, not when they are registered.
     */
    private lateinit var drawerLayout: MyDrawerLayout
    /**
     * Non-null only between onStart and onStop. The configuration and menu callbacks use safe
     * calls, so outside that window they do nothing.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return ui.createView(AnkoContext.create(context!!, this))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity as AppCompatActivity
        // Throws if the activity's layout was not built with navigationDrawer, which is what
        // assigns this id.
        drawerLayout = activity.findViewById<MyDrawerLayout>(ID_DRAWER_LAYOUT)
                ?: throw IllegalStateException("Invalid state: activity does not define drawer_layout")

        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar!!.setHomeButtonEnabled(true)

        // Without this, onOptionsItemSelected would not receive the home button press that it
        // forwards to the toggle.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setButtonActivityLauncher(
                ui.wordSearch, MainActivity::class.java)
        setButtonActivityLauncher(
                ui.notepad, NotepadActivity::class.java)
        setButtonActivityLauncher(
                ui.jlptQuiz, QuizLaunchActivity::class.java)
        setButtonActivityLauncher(
                ui.settings, ConfigActivity::class.java)
        setButtonActivityLauncher(
                ui.showKanaTable, KanaTableActivity::class.java)
        setButtonActivityLauncher(
                ui.kanjiUnitedSearch, UnitedKanjiSearchActivity::class.java)
        setButtonActivityLauncher(
                ui.kanjiDrawingTutorial, TutorialActivity::class.java)

        // Back closes an open drawer and consumes the event. Otherwise it returns false so the
        // activity handles back as usual. The listener only receives keys while the view has
        // focus, which onDrawerOpened requests.
        this.view!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers()
                    return true
                }

                return false
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home item to open or close the drawer. Any other item falls
        // through to the default handling.
        if (drawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A click always closes the drawer and starts the target only if the current activity is not
     * already an instance of it. For example, tapping word search inside MainActivity just closes
     * the drawer. The entry for the current activity also gets a highlighted background.
     */
    private fun setButtonActivityLauncher(btn: NavButton, activityToLaunch: Class<out Activity>) {
        btn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                drawerLayout.closeDrawers()
                if (!activityToLaunch.isInstance(activity)) {
                    val intent = Intent(activity, activityToLaunch)
                    startActivity(intent)
                }
            } })

        if (activityToLaunch.isInstance(activity)) {
            btn.setBackgroundResource(R.drawable.list_selector_black_rounded_bg_nostroke)
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-read on every resume so a settings change applies on return. With the option on, the
        // contents sit at the bottom and the logo at the top; with it off, the reverse.
        val moveOmnisearchToBottom = AedictApp.config.isMoveOmnisearchToBottom
        ui.scrollContents.gravity = if (moveOmnisearchToBottom) Gravity.BOTTOM else Gravity.TOP
        val logoGravity = if (moveOmnisearchToBottom) Gravity.TOP else Gravity.BOTTOM
        ui.logo.layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent, logoGravity)

        // The drawer is opened only when showInfoOnce, keyed by "navfragment", returns true.
        if (DialogUtils(activity!!).showInfoOnce("navfragment", "Navigation Drawer",
                "You can use the Navigation Drawer for a quick navigation throughout the " +
                "application. The Navigation Drawer is accessible by touching the upper-left " +
                "activity name.")) {
            drawerLayout.openDrawer(Gravity.START)
        }
    }

    override fun onStart() {
        super.onStart()

        // A local class, so its callback can reach this fragment's view to move focus there.
        class MyDrawerToggle(
                activity: Activity?,
                drawerLayout: DrawerLayout,
                openText: Int,
                closeText: Int) : ActionBarDrawerToggle(activity, drawerLayout, openText, closeText) {

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)

                // take the focus so that the back key reaches the fragment's key listener
                val view = view!!
                view.isFocusableInTouchMode = true
                view.requestFocus()
            }
        }

        // explicit cast needed to allow compiler pick the right constructor
        drawerToggle = MyDrawerToggle(activity as Activity?, drawerLayout as DrawerLayout,
                R.string.drawer_open, R.string.drawer_close)
        drawerLayout.addDrawerListener(drawerToggle!!)
        // Makes the toggle's indicator match the drawer's current open or closed state.
        drawerToggle!!.syncState()
    }

    override fun onStop() {
        // Detaching here leaves the toggle created by the next onStart as the only one registered
        // on the layout.
        drawerLayout.closeDrawers()
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle!!)
        }
        drawerToggle = null
        super.onStop()
    }

    fun open() {
        drawerLayout.openDrawer(Gravity.LEFT)
    }

    fun setGestureOpenEnabled(enabled: Boolean) {
        drawerLayout.isSwipeOpenEnabled = enabled
    }

    companion object {
        /**
         * JvmStatic lets Java callers write NavigationDrawerFragment.get(activity). Throws if no
         * fragment is registered under the "navigation" tag.
         */
        @JvmStatic
        fun get(activity: FragmentActivity): NavigationDrawerFragment {
            val navdraw = activity
                    .supportFragmentManager
                    .findFragmentByTag("navigation") as NavigationDrawerFragment?
            navdraw ?: throw IllegalArgumentException(
                    "Parameter activity: invalid value $activity: does not contain the " +
                    "'navigation' fragment")
            return navdraw
        }
    }
}
