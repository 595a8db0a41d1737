/*
 * Drawer layout that can stop the start drawer from being swiped open. When isSwipeOpenEnabled is
 * false, touches reach the drawer only while it is visible, so an open drawer can still be dragged
 * closed.
 */
package sk.quabevan.aedict3

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import org.jetbrains.anko.support.v4._DrawerLayout

class MyDrawerLayout(ctx: Context) : _DrawerLayout(ctx) {
	var isSwipeOpenEnabled = true

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		if (isSwipeOpenEnabled ||
				isDrawerVisible(Gravity.START)) return super.onInterceptTouchEvent(ev)
		else return false
	}

	override fun onTouchEvent(ev: MotionEvent): Boolean {
		if (isSwipeOpenEnabled ||
				isDrawerVisible(Gravity.START)) return super.onTouchEvent(ev)
		else return false
	}
}
