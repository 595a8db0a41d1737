package sk.quabevan.aedict3.util.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.text.ClipboardManager
import android.view.View
import android.view.ViewManager
import android.widget.ImageView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.io.NoSuchFileException

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding

import sk.quabevan.aedict.util.ellipsize
import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.android.rmrf

var AppCompatActivity.isImmersiveModeEnabled2: Boolean
    get() {
        // The getter reports the action bar's visibility, so it reads true while the bar is
        // hidden; it throws if the activity has no support action bar.
        return !supportActionBar!!.isShowing
    }
    set(value) {
        // Immersive mode: Backward & forward compatibility:
        // For API levels lower than 14, use ActionBar.hide() / show() methods and don't do anything else.
        // For API levels >= 14, ActionBar.hide() / show() and SYSTEM_UI_FLAG_HIDE_NAVIGATION.
        // For API levels >= 16, the above plus SYSTEM_UI_FLAG_FULLSCREEN.
        // For API levels >= 18, the above plus SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
        var newUiOptions = window.decorView.systemUiVisibility

        if (value) {
            supportActionBar!!.hide()
        } else {
            supportActionBar!!.show()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Setting the flag first and then xor-ing it clears it whatever its prior state, so
            // false always ends with the flag off.
            if (!value) newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
            if (!value) newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= 18) {
            // This is the raw value of SYSTEM_UI_FLAG_IMMERSIVE_STICKY, set and cleared the same
            // way as the flags above.
            newUiOptions = newUiOptions or 0x00001000
            if (!value) {
                newUiOptions = newUiOptions xor 0x00001000
            }
        }
        window.decorView.systemUiVisibility = newUiOptions

    }

/**
 * Iterates through the Throwable and all of the Throwables it has caused. If it has
 * no cause Throwable, returns itself.
 */
val Throwable.rootCause: Throwable
    get() {
        // Stops when the cause is null or points back to itself, which would otherwise recurse
        // forever; longer cycles are not detected.
        return if (this.cause == this || this.cause == null) this else this.cause!!.rootCause
    }

@Suppress("NOTHING_TO_INLINE")
inline fun ViewManager.cardView(theme: Int = 0, init: (_CardView.() -> Unit)): _CardView {
    return ankoView({ ctx -> _CardView(ctx) }, theme, init)
}

inline fun ViewManager.swipeRefreshLayout(theme: Int = 0,
                                          init: (_SwipeRefreshLayout.() -> Unit)): _SwipeRefreshLayout {
    return ankoView({ _SwipeRefreshLayout(it) }, theme) { init() }
}

/**
 * Returns true if the activity is destroyed. Will automatically tolerate older Android.
 */
val Activity.isDestroyedCompat: Boolean
    get() = if (Build.VERSION.SDK_INT >= 17) isDestroyed else isFinishing

var View.elevationCompat: Float
    get() = ViewCompat.getElevation(this)
    set(value) {
        ViewCompat.setElevation(this, value)
    }

inline fun <reified T : Any> Intent.expectSerializableExtra(name: String): T {
    val result: Any? = getSerializableExtra(name)
    // A missing extra fails fast with the intent and the expected type in the message; a present
    // value of the wrong type fails in cast instead.
    if (result == null) throw IllegalStateException("Intent $this lacks ${T::class.java.simpleName} extra $name")
    return T::class.java.cast(result)!!
}

fun Intent.expectStringExtra(name: String): String {
    return getStringExtra(name) ?: throw IllegalStateException("Intent $this lacks string extra $name")
}

/**
 * Gracefully fetch a String from [Bundle.getString].
 */
fun Bundle.expectString(name: String): String {
    val r: String? = getString(name)
    // A blank string is rejected just like a missing one.
    if (r == null || r.isBlank()) throw IllegalArgumentException("Bundle $this lacks string $name")
    return r
}

/**
 * A simple Image Button.
 * @param src the icon
 * @param circular if true then [R.attr.circular_button_bg] is used as the background,
 * otherwise [R.drawable.button_bg] is used.
 */
inline fun ViewManager.imageButton(@DrawableRes src: Int, circular: Boolean = false, block: ImageView.() -> Unit): ImageView =
        imageView {
            setImageDrawable(attrDrawable(src))
            if (circular) {
                backgroundDrawable = attrDrawable(R.attr.circular_button_bg)
            } else {
                backgroundResource = R.drawable.button_bg
            }
            // Padding is 4dp, converted to pixels for this screen density.
            dip(4).let {
                padding = it
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            block()
        }

/**
 * Copies given text to the clipboard and notifies the user.
 */
fun Context.copyToClipboard(text: String) {
    // Blank text gives a notice and leaves the clipboard unchanged.
    if (text.isBlank()) {
        snack("Nothing to copy").short()
        return
    }
    @Suppress("DEPRECATION")
    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.text = text
    // Newlines become spaces and the text is cut to 50 characters so it fits in the one-line
    // notice.
    snack("${text.replace("\n", " ").ellipsize(50)} copied to the clipboard").short()
}

/**
 * Returns one of [Configuration.UI_MODE_NIGHT_YES], [Configuration.UI_MODE_NIGHT_NO] or [Configuration.UI_MODE_NIGHT_UNDEFINED].
 */
val Context.nightMode: Int get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

fun InputStream.copyTo(file: File) {
    fixingFileNotFound {
        try {
            // The stream is read to its end but not closed here; closing it stays the caller's
            // job.
            FileOutputStream(file).use {
                this.copyTo(it)
            }
        } catch (ex: Throwable) {
            // delete the partially copied file
            try {
                // A failed copy removes the partial file, so no truncated file is left for the
                // caller to take as complete.
                file.rmrf()
            } catch (removingException: Throwable) {
                // A failure while deleting is attached to the first error so the copy error is the
                // one thrown.
                ex.addSuppressed(removingException)
            }
            throw ex
        }
    }
}

/**
 * Rethrows an [IOException] which signals a missing file as a [FileNotFoundException].
 */
fun <T> fixingFileNotFound(block: () -> T): T {
    try {
        return block()
    } catch (ex: IOException){
        // Only a file-missing error that is not yet a FileNotFoundException is wrapped; all other
        // IOExceptions are rethrown as they are.
        if (ex.isFileNotFound() && ex !is FileNotFoundException) {
            throw FileNotFoundException(ex.message).initCause(ex)
        } else {
            throw ex
        }
    }
}

fun Exception.isFileNotFound(): Boolean = when {
    this is FileNotFoundException || this is NoSuchFileException -> true
    // Some IOExceptions report a missing file only through the ENOENT text in their message.
    this is IOException -> (message ?: "").contains("ENOENT")
    else -> false
}
