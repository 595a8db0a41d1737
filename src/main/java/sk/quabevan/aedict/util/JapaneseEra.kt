/*
 * Lists Japanese eras with their Gregorian start years and converts years within one era.
 */
package sk.quabevan.aedict.util

enum class JapaneseEra(val jpname: String, val enname: String, val startingYearGregorian: Int) {
    KAEI("嘉永", "Kaei", 1848),
    ANSEI( "安政", "Ansei", 1854),
    MANEN("万延", "Man'en", 1860),
    BUNKYU("文久", "Bunkyū", 1861),
    GENJI("元治", "Genji", 1864),
    KEIO("慶応", "Keiō", 1865),
    MEIJI("明治", "Meiji", 1868),
    TAISHO("大正", "Taishō", 1912),
    SHOWA("昭和", "Shōwa", 1926),
    HEISEI("平成", "Heisei", 1989),
    REIWA("令和", "Reiwa", 2019);

    /**
     * Era years start at 1, so Heisei 1 is 1989 and Reiwa 5 is 2019 + 5 - 1 = 2023.
     */
    fun eraToGregorian(imperialYear: Int) = startingYearGregorian + imperialYear - 1
    /**
     * For example, Reiwa turns 2023 into 2023 - 2019 + 1 = 5.
     */
    fun gregorianToEra(gregorianYear: Int) = gregorianYear - startingYearGregorian + 1

    /**
     * The resulting range is 1848..2117, because 2019 + 99 - 1 = 2117.
     */
    companion object {
        // the last era is allowed to run for at most 99 years
        val validGregorianYearRange = JapaneseEra.values().first().startingYearGregorian .. JapaneseEra.values().last().startingYearGregorian + 99 - 1
    }
}
