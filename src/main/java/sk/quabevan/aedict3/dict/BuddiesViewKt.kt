/*
 * Adds an Anko-style builder function for placing a BuddiesView inside any view group.
 */
@file:JvmName("BuddiesViewKt")

package sk.quabevan.aedict3.dict

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals
import sk.quabevan.aedict.dict.JMDictEntry

/**
 * Creates the view with a theme-wrapped context, runs init on it, then adds it to the receiver.
 */
inline fun ViewManager.buddies(jmDictEntry: JMDictEntry, theme: Int = 0, init: (@Suppress("NAME_SHADOWING") BuddiesView).() -> Unit) = BuddiesView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme), jmDictEntry).apply{init(); AnkoInternals.addView(this@buddies, this)}
