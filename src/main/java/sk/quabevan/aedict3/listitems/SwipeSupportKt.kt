@file:JvmName("SwipeSupportKt")

package sk.quabevan.aedict3.listitems

import com.baoyz.swipemenulistview.SwipeMenuLayout
import com.baoyz.swipemenulistview.SwipeMenuListView
import org.jetbrains.anko.dip

/*

	Closes the currently open swipe menu of the list, accessing the library's private mTouchView field via reflection.
 */
fun SwipeMenuListView.closeSwipeMenu() {
	// The field is private in the library, so reflection is needed; renaming it there makes this
	// throw NoSuchFieldException.
	val field = this.javaClass.getDeclaredField("mTouchView").apply {
		isAccessible = true
	}
	(field.get(this) as SwipeMenuLayout?)?.closeMenu()
}

/*

	Sets the x coordinate when the swipe will start.
 */
fun SwipeMenuListView.setSwipeStartX(dp: Int) {
	// The value is converted from dp to pixels before it replaces MAX_X.
	val dip = context.dip(dp)
	val field = this.javaClass.getDeclaredField("MAX_X").apply {
		isAccessible = true
	}
	field.set(this, dip)
}
