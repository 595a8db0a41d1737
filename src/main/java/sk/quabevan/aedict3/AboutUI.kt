/*
 * Builds the About screen as one scrolling vertical column: a header row pairing the app icon with
 * the version title, the about text with web and e-mail links made clickable, then a bold System
 * stats heading followed by the memory limit and in-app purchase status. Every value is read once,
 * when the view is created, so nothing here refreshes if it changes later.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.text.util.Linkify
import android.view.Gravity
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.activityManager
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle

internal class AboutUI : AnkoComponent<Activity> {
    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        scrollView {
            verticalLayout {

                horizontalLayout {
                    // The icon has a fixed 96dp height and twice the layout weight of the title
                    // beside it.
                    imageView(R.mipmap.aedict_icon).lparams(width = matchParent, height = dip(96)) { weight = 2f }
                    textView {
                        // The version is appended straight after a lowercase v with no space
                        // between them.
                        text = "Aedict v" + AedictApp.getVersion()
                        gravity = Gravity.CENTER
                        textSize = 34F
                    }.lparams(matchParent, wrapContent) {
                        weight = 1f
                        gravity = Gravity.CENTER
                    }
                }.lparams(matchParent) {
                    margin = dip(8)
                }

                textView {
                    // the mask must be set before the text so that links get applied to it
                    autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES
                    textResource = R.string.about
                    gravity = Gravity.CENTER
                }.lparams(matchParent)

                textView {
                    // The leading newline leaves a blank line between the about text and this
                    // heading.
                    text = "\nSystem stats"
                    textStyle = setOf(TextStyle.Bold)
                    gravity = Gravity.CENTER
                }.lparams(matchParent)

                textView {
                    // largeMemoryClass is the per-app heap limit in megabytes that the system
                    // grants when a large heap is requested, not the device's total memory.
                    text = "Android gives ${ctx.activityManager.largeMemoryClass} MB of memory to Aedict"
                    gravity = Gravity.CENTER
                }.lparams(matchParent)

                textView {
                    // Both flags are read from the app's iap object when the view is built and
                    // shown as true or false on two lines.
                    text = "In-App Purchases API available: ${AedictApp.getApp().iap.isAvailable()}" +
                            "\nUnlocked Aedict Ultimate: ${AedictApp.getApp().iap.isAedictUltimate()}"
                    gravity = Gravity.CENTER
                }.lparams(matchParent)

            }.lparams(matchParent)
        }
    }
}
