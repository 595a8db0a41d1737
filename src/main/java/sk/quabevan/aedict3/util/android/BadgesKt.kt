/*
 * Anko DSL builder that creates a Badges view, runs init on it and adds it to the parent.
 */
@file:JvmName("BadgesKt")

package sk.quabevan.aedict3.util.android

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.badges(init: Badges.() -> Unit = {}): Badges = ankoView({ Badges(it) }, 0, init)
