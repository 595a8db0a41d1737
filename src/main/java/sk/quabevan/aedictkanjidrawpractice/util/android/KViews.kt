package sk.quabevan.aedictkanjidrawpractice.util.android

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import java.io.File
import java.lang.ref.SoftReference
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict3.AedictApp

/**
 * Shared logger for this package's view helpers.
 */
object KViews {
    internal val log: Logger = LoggerFactory.getLogger(KViews::class.java)
}

/**
 * Returns true, if this code is being executed in UI thread
 * (actually, if it has a Looper attached.)
 */
fun isUIThread(): Boolean {
    // Any thread with a Looper passes, so a HandlerThread also counts as the UI thread here.
    return Looper.myLooper() != null
}

/**
 * Throws IllegalStateException if this code NOT being executed in UI thread
 * (has no Looper attached)
 */
fun checkUIThread() {
    if (!isUIThread())
        throw IllegalStateException("Invalid state: must be invoked in the UI thread")
}

/**
 * Throws IllegalStateException if this code IS being executed in UI thread
 */
fun checkNotUIThread() {
    if (isUIThread())
        throw IllegalStateException("Invalid state: must NOT be invoked in the UI thread")
}

/**
 * Fetches context theme wrapper from a view's tree. Throws IllegalStateException if it's not hosted within ContextThemeWrapper
 */
val View.contextThemeWrapper: ContextThemeWrapper
    get() = context.contextThemeWrapper

/**
 * Walks the ContextWrapper chain until a theme wrapper is found; a plain non-wrapper Context ends
 * the walk with an exception.
 */
val Context.contextThemeWrapper: ContextThemeWrapper
    get() = when (this) {
        is ContextThemeWrapper -> this
        is ContextWrapper -> baseContext.contextThemeWrapper
        else -> throw IllegalStateException("Context is not an Activity, can't get theme: " + this)
    }

/**
 * Fetches Activity to which this View "belongs" (via Context recursive extraction).
 * Throws IllegalStateException if this view is not "inside" an Activity
 */
val View.activity: Activity
    get() = context.activity

val Context.activity: Activity
    get() = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.activity
        else -> throw IllegalStateException("Context is not an Activity, can't get Activity: " + this)
    }

/**
 * Resolves attribute returned by `attrRes` into android drawable.
 */
fun View.attrDrawable(@AttrRes attrRes: Int): Drawable =
    activity.attrDrawable(attrRes)

fun Context.attrDrawable(@AttrRes attrRes: Int) =
    contextThemeWrapper.attrDrawable(attrRes)

private fun <R> ContextThemeWrapper.attr(@AttrRes attrRes: Int, block: (TypedArray) -> R): R {
    val typedValue = TypedValue()
    if (!theme.resolveAttribute(attrRes, typedValue, true))
        throw IllegalArgumentException("$attrRes is not resolvable")
    // The resolved theme reference becomes the style to read attrRes from; the array must be
    // recycled after use, so the block result is copied out before recycle().
    val arr = obtainStyledAttributes(typedValue.data, intArrayOf(attrRes))
    val resolved = block(arr)
    arr.recycle()
    return resolved
}

/**
 * @todo don't break on failure and fetch any attribute (?)
 */
private fun ContextThemeWrapper.attrDrawable(@AttrRes attrRes: Int) =
    attr(attrRes) { it.getDrawable(0) ?: throw IllegalArgumentException("Failed to resolve attribute $attrRes")  }

/**
 * @todo don't break on failure and fetch any attribute (?)
 */
private fun ContextThemeWrapper.attrStyle(@AttrRes attrRes: Int) =
    attr(attrRes) { it.getResourceId(0, 0) }

private fun ContextThemeWrapper.attrColor(@AttrRes attrColor: Int): Int {
    val typedValue = TypedValue()
    if (!theme.resolveAttribute(attrColor, typedValue, true))
        throw IllegalArgumentException("$attrColor is not resolvable")
    return typedValue.data
}

fun View.attrColor(@AttrRes attrColor: Int): Int = context.attrColor(attrColor)
fun Context.attrColor(@AttrRes attrColor: Int): Int = contextThemeWrapper.attrColor(attrColor)

fun View.attrStyle(@AttrRes attrColor: Int): Int = context.attrStyle(attrColor)
fun Context.attrStyle(@AttrRes attrColor: Int): Int = contextThemeWrapper.attrStyle(attrColor)


var TextView.textStyle: Set<TextStyle>
    get() {
        val typeface = this.typeface ?: Typeface.DEFAULT
        val ret = mutableSetOf<TextStyle>()
        if (typeface.isBold) ret += TextStyle.Bold
        if (typeface.isItalic) ret += TextStyle.Italic
        return ret
    }
    set(value) {
        // Style flags are summed, so Bold plus Italic gives the combined bold-italic style; an
        // empty set gives 0, the normal style.
        typeface = Typeface.create(null as? String, value.map { it.style }.sum())
    }

fun postUI(block: () -> Unit) = handler.post(block)

val handler: Handler = Handler(Looper.getMainLooper()!!)

/**
 * Shows a Toast with a text on long view press
 */
fun View.hint(text: String) = setOnLongClickListener {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    true
}

val Context.clipboardManager2: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

private val ClipData.items:List<ClipData.Item>
    get() = (0..itemCount - 1).map { getItemAt(it) }

val ClipboardManager.textSafe: String
    get() {
        try {
            // Returns an empty string when there is no clip, no item or no text in the first item.
            return primaryClip?.items?.firstOrNull()?.text?.toString() ?: ""
        }
        catch (e: SecurityException) {
            AedictApp.getLog().error("Failed to retrieve clipboard contents: " + e, e)
            // On a SecurityException the exception text is returned in place of the clip contents,
            // so callers always get a non-null string.
            return e.toString()
        }
    }

/**
 * From Android Q on, background apps can't read the clipboard, so access is only assumed below
 * that level.
 */
val canAccessClipboard: Boolean
    get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

fun Uri.toFile(): File? =
        if ("file".equals(scheme)) File(path!!) else null // "file" is a magic string argh.


fun Activity.openInBrowser(url: String) {
    KViews.log.info("Opening page " + url)
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

fun asyncWithDialog(ctx: Activity, message: String, task: () -> Unit) {
    checkUIThread()
    val progress = ProgressDialog(ctx)
    progress.setMessage(message)
    progress.setCancelable(false)
    progress.show()
    // Both the success and failure paths dismiss the dialog; without the dismiss in the handler a
    // failing task would leave the non-cancelable dialog on screen.
    ctx.doAsync(exceptionHandler = { t ->
        LoggerFactory.getLogger(ctx.javaClass).error("Failed " + message + ": " + t, t)
        progress.dismiss()
        ctx.runOnUiThread { Toast.makeText(ctx, "Error encountered: " + t, Toast.LENGTH_LONG).show() }
    }) {
        // Runs on a background thread; the task must not touch views directly.
        task()
        progress.dismiss()
    }
}

fun ImageSwitcher.setImageBitmap(bitmap: Bitmap) {
    (nextView as ImageView).setImageBitmap(bitmap)
    showNext()
}

val HORIZONTAL_LAYOUT_FACTORY = { ctx: Context -> _LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL } }

inline fun ViewManager.horizontalLayout(theme: Int = 0,  init: _LinearLayout.() -> Unit): _LinearLayout {
    return ankoView(HORIZONTAL_LAYOUT_FACTORY, theme, init)
}


var Activity.isKeepScreenOn: Boolean
    get() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    set(value) {
        if (value)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

val Context.displayWidthDp: Int
    get() {
        val metrics = resources.displayMetrics
        // Integer division after a float divide truncates, for example 1080 px at density 2.625
        // gives 411 dp.
        return (metrics.widthPixels / metrics.density).toInt()
    }

val Context.displayWidthSp: Int
    get() {
        val metrics = resources.displayMetrics
        return (metrics.widthPixels / metrics.scaledDensity).toInt()
    }

val View.displayWidthDp: Int
    get() = context.displayWidthDp

val View.displayWidthSp: Int
    get() = context.displayWidthSp

val Activity.root: View
    get() = findViewById<View>(android.R.id.content)!!

fun View.walk(): Iterable<View> = object : Iterable<View> {
    // Each iterator walks this view and all of its descendants; non-group views have no children.
    override fun iterator(): Iterator<View> = TreeIterator(this@walk, { when (it) {
        is ViewGroup -> it.childrenSequence().asIterable()
        else -> emptyList<View>()
    }})
}

fun TextView.setDefaultAction(r: () -> Unit) {
    setOnEditorActionListener { _, i, _ ->
        when (i) {
            // Both Search and Done keyboard actions trigger the default action; other IME actions
            // are left to the system.
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_ACTION_DONE -> {
                r()
                true
            }
            else -> false
        }
    }
    // respond to the key press only, not the release (otherwise we fire this twice)
    setOnKeyListener { _, i, event ->
        when (i) {
            KeyEvent.KEYCODE_ENTER ->
                // yes, we must check repeats too!
                if (event.repeatCount == 0 && event.action == MotionEvent.ACTION_DOWN) {
                    r()
                    true
                } else false
            else -> false
        }
    }
}

private val AMAZON = "com.amazon.venezia"

/**
 * Returns true if the app has an installer and it is either the Amazon Appstore or the device is made by Amazon.
 */
fun isAmazon(context: Context): Boolean {
    // No installer recorded means not Amazon, even on an Amazon-made device.
    val amzn = context.packageManager.getInstallerPackageName(context.packageName) ?: return false
    if (amzn.equals(AMAZON, true)) return true
    return Build.MANUFACTURER.equals("Amazon", true)
}

fun isBlackberry(): Boolean = "qnx".equals(System.getProperty("os.name"), true)


/**
 * Opens the store page of given package; falls back to the store web page if no store app can handle it.
 */
fun openGooglePlay(a: Context, packageName: String) {
    try {
        // Store app URI first; the web URL below is used only when no app can handle it.
        val uri = if (isAmazon(a)) "amzn://apps/android?p=" + packageName
                  else "market://details?id=" + packageName
        startActivity(a, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (anfe: ActivityNotFoundException) {
        val url = if (isAmazon(a)) "http://www.amazon.com/gp/mas/dl/android?p=" + packageName
                  else "http://play.google.com/store/apps/details?id=" + packageName
        startActivity(a, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

var currentResumedActivity: SoftReference<Activity>? = null

/**
 * Starts the activity from the currently resumed activity if there is one, otherwise from given context;
 * forces FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_MULTIPLE_TASK for non-Activity contexts.
 *
 * Does NOT return a result.
 */
fun startActivity(context: Context, intent: Intent) {
    (currentResumedActivity?.get() ?: context).also { ctx ->
        // need for non-Activity contexts (ApplicationContext)
        if (ctx !is Activity) {
            // A non-Activity context has no task to start into, so a new one must be requested or
            // the call throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        ctx.startActivity(intent)
    }
}
