package sk.quabevan.aedict3.dict.external

import android.net.Uri
import java.io.Serializable

data class ExternalDictionary(
        val enabled: Boolean,
        val name: String,
        val urlTemplate: String
) : Serializable {
    fun getUrl(jpKanjiOrReading: String): String {
        // The term is percent-encoded before insertion, e.g. "猫" becomes "%E7%8C%AB", so it cannot
        // break the URL.
        val escaped = Uri.encode(jpKanjiOrReading)
        // Every %s in the template is replaced; with none, the URL is the template unchanged.
        return urlTemplate.replace("%s", escaped)
    }

    fun withToggleEnabled(): ExternalDictionary {
        return copy(enabled = !enabled)
    }

    companion object {
        val default = listOf(
                ExternalDictionary(true, "Goo Dictionary", "http://dictionary.goo.ne.jp/srch/all/%s/m0u/"),
                ExternalDictionary(true, "ALC Dictionary", "http://eow.alc.co.jp/search?q=%s"),
                ExternalDictionary(true, "Yahoo Dictionary", "http://dic.search.yahoo.co.jp/search?ei=UTF-8&fr=dic&p=%s&stype=prefix"),
                ExternalDictionary(true, "Aedict Online", "https://online-dictionary.example/#!/%s")
        )

        /**
         * Each dictionary takes three lines: the enabled flag, the name and the URL template.
         */
        @JvmStatic
        fun fromConfigString(string: String): List<ExternalDictionary> {
            val list = ArrayList<ExternalDictionary>()
            // Trailing empty lines are dropped, so a final newline does not yield a partial entry.
            val dicts = string.split('\n').dropLastWhile(String::isEmpty)
            for (i in 0 until dicts.size step 3) {
                // toBoolean() gives false for anything but "true", ignoring case; the index math
                // assumes the line count is a multiple of three.
                list += ExternalDictionary(dicts[i].toBoolean(), dicts[i+1], dicts[i+2])
            }
            return list
        }
    }
}
