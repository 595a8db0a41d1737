/*
 * Shows a subscription screen that starts the Aedict Ultimate purchase through the app's billing
 * object and closes once the billing flow reports back. onCreate exits at once for users who
 * already have the subscription. Otherwise it starts the purchase and then builds a single text
 * view listing the subscription's features. The billing result arrives in onActivityResult, is
 * handed back to the same billing object, and the activity then finishes whatever the outcome.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.textView

class PurchaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // preActivityCreate runs before super.onCreate, the same order SelfTestActivity uses.
        AedictApp.preActivityCreate(this)

        super.onCreate(savedInstanceState)

        // An existing subscriber has nothing to buy, so the screen closes without starting a
        // purchase or building any view.
        if (AedictApp.isAedictUltimate()) {
            finish()
            return
        }

        // The purchase is started with this activity, so its result comes back through
        // onActivityResult below.
        AedictApp.getApp().iap.subscribeAedictUltimate(this)

        // Passing true to AnkoContext.create sets the built text view as the activity's content
        // view.
        with(AnkoContext.create(this, true)) {
            textView("Thank you very much for your kind support! The Aedict Ultimate subscription will give you access to the following:\n" +
                     "- All Quizzes (including JLPT 1-5)\n" +
                     "- SRS (Spaced Repetition System data; makes all quiz answers marked incorrect to appear more often in the quiz)\n" +
                     "- A better kanji drawing recognition algorithm: it\u2019s more accurate and it operates on a large kanji set. Previously known as Kanjipad Extension.\n" +
                     "- Tags (allows you to attach a color and a text to any japanese word, kanji or an example sentence)\n" +
                     "- Verb inflection quiz\n" +
                     "- Animated Kanjis (previously known as KanjiDraw Practice)\n" +
                     "- Synchronization of your data across all of your devices (coming up)")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The data is passed to the billing object before finishing, and this happens for every
        // result code, so a cancelled purchase also closes the screen.
        AedictApp.getApp().iap.handleActivityResult(requestCode, resultCode, data)
        finish()
    }

    companion object {
        /**
         * No extras are put in the intent; the screen needs nothing from its caller.
         */
        fun launch(a: Activity) {
            a.startActivity(Intent(a, PurchaseActivity::class.java))
        }
    }
}
