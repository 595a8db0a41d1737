/*
 * Shows a message as a dialog, a Snackbar or a Toast, configured through chained builder calls.
 * The constructor hands doShow to postUI, and doShow reads the flags only when it runs, so later
 * builder calls count only if they are made before that. doShow picks a dialog when one was
 * requested and an activity is known. It picks a Snackbar when the activity is not ConfigActivity
 * and its content view has an AppCompat theme. Otherwise it shows a Toast built from the
 * application context.
 */
package sk.quabevan.aedict3.util.android

import android.app.AlertDialog
import android.graphics.Color
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import org.slf4j.LoggerFactory
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.ConfigActivity
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.util.isAppCompatTheme
import sk.quabevan.aedictkanjidrawpractice.util.android.postUI

class Snack(val text: CharSequence) {
    /**
     * Defaults to the top when the configuration moves the omnisearch bar to the bottom and the
     * started activity is MainActivity.
     */
    private var top: Boolean = AedictApp.getConfig().isMoveOmnisearchToBottom && AedictApp.getStartedActivity() is MainActivity
    private var forceToast: Boolean = false
    private var longToast: Boolean = true
    private var actionTitle: CharSequence? = null
    private var actionListener: View.OnClickListener? = null
    private var forceDialog: Boolean = false
    private var onDismiss: (() -> Unit)? = null

    init {
        postUI { doShow() }
    }

    fun top(): Snack {
        this.top = true
        return this
    }

    fun toast(): Snack {
        this.forceToast = true
        return this
    }

    fun action(title: CharSequence, listener: View.OnClickListener): Snack {
        // Toasts and dialogs here carry no action button, so an action is refused once either mode
        // is chosen.
        require(!(forceToast)) { "Invalid state: forced toast - toast has no actions!" }
        require(!(forceDialog)) { "Invalid state: forced toast - toast has no actions!" }

        this.actionTitle = title
        this.actionListener = listener
        return this
    }

    fun short(): Snack {
        this.longToast = false
        return this
    }

    private fun doShow() {
        // A forced toast skips the activity lookup, which leads straight to the Toast branch
        // below.
        val activity = if (forceToast) null else AedictApp.getStartedActivity()
        if (activity != null && forceDialog) {
            val alert = AlertDialog.Builder(activity)
            alert.setMessage(text)
            // The dismiss listener is only attached on API 17 and later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                alert.setOnDismissListener { onDismiss?.invoke() }
            }
            alert.show()
            log.debug("Shown dialog {}", this)
            return
        }
        if (forceDialog) {
            // A dialog was wanted but no activity is known, so onDismiss runs at once and the
            // message goes on as a Toast.
            onDismiss?.invoke()
        }
        val contentView = activity?.findViewById<View>(android.R.id.content)
        // A null activity or content view counts as not AppCompat.
        val isAppCompat = contentView?.isAppCompatTheme() == true

        if (!isAppCompat) {
            log.info("Activity " + activity + " has no AppCompat theme, can't show toast")
        }

        if (activity != null && activity !is ConfigActivity && isAppCompat) {
            val snackbar = Snackbar.make(contentView!!, text, if (!longToast) Snackbar.LENGTH_SHORT else Snackbar.LENGTH_LONG)
            if (actionTitle != null) {
                snackbar.setAction(actionTitle, actionListener)
                snackbar.setActionTextColor(Color.WHITE)
            }
            if (top) {
                makeTop(snackbar)
            }
            snackbar.show()
            log.debug("Shown snack {}", this)

        } else {
            val toast = Toast.makeText(AedictApp.getApp(), text, if (longToast) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
            if (top) {
                // Shifts the toast 50 pixels down from the top edge.
                toast.setGravity(Gravity.TOP, 0, 50)
            }
            toast.show()
            log.debug("Shown toast {}", this)
        }
    }

    override fun toString(): String {
        // Produces text followed by set flags, e.g. "Saved,top,short".
        val builder = StringBuilder(text)
        if (top) {
            builder.append(",top")

        }
        if (forceToast) {
            builder.append(",forceToast")
        }
        if (actionTitle != null && actionListener != null) {
            builder.append(",action=").append(actionTitle)
        }
        if (!longToast) {
            builder.append(",short")
        }
        return builder.toString()
    }

    fun dialog(onDismiss: (() -> Unit)?): Snack {
        this.forceDialog = true
        this.onDismiss = onDismiss
        return this
    }

    companion object {
        private val log = LoggerFactory.getLogger(Snack::class.java)

        @Deprecated("Use global snack() fun")
        fun snack(text: CharSequence): Snack {
            return Snack(text)
        }

        @Deprecated("Use global toast() fun")
        fun toast(text: CharSequence): Snack {
            return Snack(text).toast()
        }

        fun dialog(text: CharSequence, onDismiss: (() -> Unit)?): Snack {
            return Snack(text).dialog(onDismiss)
        }

        private fun makeTop(snackbar: Snackbar) {
            val layoutParams = snackbar.view.layoutParams
            // The Snackbar view is laid out in either a CoordinatorLayout or a FrameLayout, and
            // both parameter types expose gravity.
            if (layoutParams is CoordinatorLayout.LayoutParams) {
                layoutParams.gravity = Gravity.TOP
            } else {
                val lp = layoutParams as FrameLayout.LayoutParams
                lp.gravity = Gravity.TOP
            }
            // The parameters are assigned back so the view picks up the changed gravity.
            snackbar.view.layoutParams = layoutParams
        }
    }
}
