// Stand-in for Anko (org.jetbrains.anko, not served by Maven), written from this project's callers.
package org.jetbrains.anko

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Builds a screen's view tree into an [AnkoContext]. */
interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}

/** The root a view tree is built into: it keeps the one root view and, if asked, makes it the activity's content. */
class AnkoContext<T>(val ctx: Context, val owner: T, private val setContentView: Boolean) : ViewManager {
    var view: View? = null
        private set

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(this.view == null) { "AnkoContext already holds a root view" }
        this.view = view
        // ctx must be an Activity itself; Anko also unwraps ContextWrappers to reach one.
        if (setContentView) (ctx as Activity).setContentView(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) = throw UnsupportedOperationException()
    override fun removeView(view: View) = throw UnsupportedOperationException()

    companion object {
        fun create(ctx: Context, setContentView: Boolean = false): AnkoContext<Context> = AnkoContext(ctx, ctx, setContentView)
        fun <T> create(ctx: Context, owner: T): AnkoContext<T> = AnkoContext(ctx, owner, false)
    }
}

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View = createView(AnkoContext(activity, activity, true))

/** Collects a dialog's parts; [show] builds and shows it. Button handlers run without closing the dialog: they dismiss it themselves. */
class AlertBuilder(val ctx: Context) {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var customView: View? = null
    private var items: Pair<List<CharSequence>, (DialogInterface, Int) -> Unit>? = null
    private val buttons = LinkedHashMap<Int, Pair<CharSequence, (DialogInterface) -> Unit>>()

    fun positiveButton(text: CharSequence, handler: (DialogInterface) -> Unit) { buttons[DialogInterface.BUTTON_POSITIVE] = text to handler }
    fun negativeButton(textResource: Int, handler: (DialogInterface) -> Unit) { buttons[DialogInterface.BUTTON_NEGATIVE] = ctx.getText(textResource) to handler }
    fun neutralPressed(text: CharSequence, handler: (DialogInterface) -> Unit) { buttons[DialogInterface.BUTTON_NEUTRAL] = text to handler }

    /** A click on an item runs [onItemSelected] and closes the dialog. */
    fun items(items: List<CharSequence>, onItemSelected: (DialogInterface, Int) -> Unit) { this.items = items to onItemSelected }

    fun show(): AlertDialog {
        val b = AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setView(customView)
        items?.let { (list, handler) -> b.setItems(list.toTypedArray()) { d, i -> handler(d, i) } }
        buttons.forEach { (which, button) ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> b.setPositiveButton(button.first, null)
                DialogInterface.BUTTON_NEGATIVE -> b.setNegativeButton(button.first, null)
                else -> b.setNeutralButton(button.first, null)
            }
        }
        val dialog = b.show()
        // Anko hands each handler to the builder as the button's listener, so a click there also
        // closes the dialog.
        buttons.forEach { (which, button) -> dialog.getButton(which).setOnClickListener { button.second(dialog) } }
        return dialog
    }
}

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit = {}): AlertBuilder =
    AlertBuilder(this).apply { this.message = message; this.title = title; init() }

/** Builds the dialog's custom view with the view DSL. */
inline fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    customView = AnkoContext.create(ctx).apply(dsl).view
}

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    alert { this.title = title; items(items, onClick) }.show()
}

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

private val asyncExecutor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }

/** Runs [task] on a background thread; a failure goes to [exceptionHandler] on the UI thread. */
fun Context.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: () -> Unit): Future<Unit> = asyncExecutor.submit<Unit> {
    // The task is a plain lambda, not Anko's AnkoAsyncContext receiver, so it has no uiThread.
    try {
        task()
    } catch (t: Throwable) {
        // Anko runs the handler on the background thread and, with none, swallows the failure;
        // here it is posted to the UI thread, and with none the Future fails.
        if (exceptionHandler == null) throw t
        Handler(Looper.getMainLooper()).post { exceptionHandler(t) }
    }
}

val Context.activityManager: ActivityManager get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
val Context.notificationManager: NotificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
