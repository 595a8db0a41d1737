/*
 * Wraps a three-letter language code and gives the ISO 639-2/B form used in index field names,
 * falling back to the code itself.
 */
package sk.quabevan.aedict.util

import java.io.Serializable

/**
 * A language by its three-letter code, as the dictionaries store it (for example "eng").
 */
data class Language(val lang3: String) : Serializable {
    /**
     * The ISO 639-2/B code, which names the per-language index fields (for example senseger).
     */
    val ISO639BCode: String get() = TERMINOLOGY_TO_BIBLIOGRAPHIC[lang3] ?: lang3

    override fun toString() = lang3

    companion object {
        @JvmField
        val ENGLISH = Language("eng")

        /**
         * Only codes whose bibliographic form differs are listed, for example "deu" gives "ger";
         * "eng" is absent, so ISO639BCode returns it unchanged.
         */
        private val TERMINOLOGY_TO_BIBLIOGRAPHIC = mapOf("deu" to "ger", "fra" to "fre", "nld" to "dut",
                "ces" to "cze", "zho" to "chi", "fas" to "per", "ell" to "gre", "hye" to "arm", "eus" to "baq",
                "kat" to "geo", "isl" to "ice", "mkd" to "mac", "mri" to "mao", "msa" to "may", "mya" to "bur",
                "ron" to "rum", "slk" to "slo", "sqi" to "alb", "bod" to "tib", "cym" to "wel")
    }
}
