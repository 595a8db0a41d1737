/*
 * Top-level shortcuts that create and schedule a snack or a forced toast.
 */
@file:JvmName("SnackKt")

package sk.quabevan.aedict3.util.android

fun snack(text: CharSequence) = Snack(text)

fun toast(text: CharSequence) = Snack(text).toast()
