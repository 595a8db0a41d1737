/*
 * Checks the property delegates over SharedPreferences. Each Settings instance reads through to
 * the same prefs, so a new instance sees what an earlier one stored. The delegates are built four
 * ways: by explicit key with a default, by default with a validator, with neither, and as a
 * KSharedPreferences wrapper. The tests cover defaults, storing, null, validator refusal and a
 * number stored as text.
 */
package sk.quabevan.aedict.util

import android.app.Application
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KSharedPreferencesTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)

    private inner class Settings {
        // An explicit key. The enum is stored under it by its name, as checked below.
        var unit: TimeUnit by prefs.key<TimeUnit>("timeUnit").default_(TimeUnit.SECONDS)
        // No explicit key, so the key is count; the text-stored number test writes under that
        // name.
        var count: Int by prefs.default_(4).validator { require(it as Int > 0) }
        // No default, so an unset value reads as null.
        var name: String? by prefs.getKotlin()
        // A boolean array, stored and read back through the wrapper.
        var flags: BooleanArray? by KSharedPreferences(prefs)
    }

    @Test
    fun settingsReadTheirDefaultThenWhatWasStored() {
        val s = Settings()
        assertEquals(TimeUnit.SECONDS, s.unit)
        assertEquals(4, s.count)
        assertNull(s.name)
        s.unit = TimeUnit.DAYS
        s.count = 7
        s.name = "x"
        s.flags = booleanArrayOf(true, false)
        // A new instance holds no values of its own and reads what the first one wrote.
        val again = Settings()
        assertEquals(TimeUnit.DAYS, again.unit)
        assertEquals("DAYS", prefs.getString("timeUnit", null))
        assertEquals(7, again.count)
        assertEquals("x", again.name)
        assertArrayEquals(booleanArrayOf(true, false), again.flags)
        // After null is assigned, a fresh instance reads null again.
        again.name = null
        assertNull(Settings().name)
    }

    @Test
    fun aValueTheValidatorRefusesIsNotStored() {
        val s = Settings()
        try {
            // The validator throws for 0 before anything is written, so the stored default stays.
            s.count = 0
        } catch (expected: IllegalArgumentException) {
        }
        assertEquals(4, s.count)
    }

    @Test
    fun aNumberStoredAsTextReadsAsNumber() {
        // commit writes synchronously, so the value is in place before the read. The string is
        // parsed into the Int property.
        prefs.edit().putString("count", "12").commit()
        assertEquals(12, Settings().count)
    }
}
