// Stand-in for Anko (org.jetbrains.anko, not served by Maven), written from this project's callers.
package org.jetbrains.anko.sdk15.listeners

import android.view.View

fun View.onClick(l: (View?) -> Unit) = setOnClickListener(l)
