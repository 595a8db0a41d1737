/*
 * Hosts the kanji drawing tutorial screen built by TouchActivityUI, and offers a static launch
 * helper that starts it from any activity.
 */
package sk.quabevan.aedictkanjidrawpractice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import org.jetbrains.anko.setContentView

import sk.quabevan.aedict3.AedictApp

class TutorialActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		// The app hook runs before super.onCreate, so its setup is in place before the base
		// activity creation.
		AedictApp.preActivityCreate(this)
		super.onCreate(savedInstanceState)
		TouchActivityUI().setContentView(this)
		// Hides the framework action bar. The safe call skips this when the theme supplies no
		// action bar.
		actionBar?.hide()
	}
	
	companion object {
		/**
		 * Lets Java callers use TutorialActivity.launch without going through Companion.
		 */
		@JvmStatic
		fun launch(activity: Activity) {
			with (activity) {
				startActivity(Intent(this, TutorialActivity::class.java))
			}
		}
	}
}
