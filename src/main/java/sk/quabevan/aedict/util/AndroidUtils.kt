/*
 * Holds thread-check helpers, shortcuts that build KSharedPreferences around a SharedPreferences,
 * and a finality test for classes.
 */
package sk.quabevan.aedict.util

import android.content.SharedPreferences
import android.os.Looper
import java.lang.reflect.Modifier

/**
 * True for any thread with a Looper attached, not just the main one.
 */
fun isUIThread(): Boolean = Looper.myLooper() != null

fun checkUIThread() {
    if (!isUIThread()) {
        throw IllegalStateException("Invalid state: not invoked in the UI thread")
    }
}

fun checkNotUIThread() {
    if (isUIThread()) {
        throw IllegalStateException("Invalid state: invoked in the UI thread")
    }
}

/**
 * Each shortcut passes one named argument and leaves the remaining KSharedPreferences parameters
 * at their defaults.
 */
fun <T> SharedPreferences.default_(default: T) = KSharedPreferences(this, default = default)
fun <T> SharedPreferences.key(key: String) = KSharedPreferences(this, key = key)
fun SharedPreferences.validator(validator: (Any) -> Unit) = KSharedPreferences(this, validator = validator)
fun SharedPreferences.getKotlin(): KSharedPreferences = KSharedPreferences(this)

/**
 * Reads the Java modifier bits, so Kotlin classes not marked open report true.
 */
fun Class<*>.isFinal() = Modifier.isFinal(this.modifiers)
