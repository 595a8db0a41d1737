/*
 * Lets Anko layout code create a VectorSODView without attributes and configure it through init.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.vectorSODView(init: VectorSODView.() -> Unit): VectorSODView {
    return ankoView({ VectorSODView(it, null) }, 0, init)
}
