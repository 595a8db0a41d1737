/*
 * Holds tables of traditional Japanese units, each giving the metric amount of one unit. A
 * converter's convert picks the first spelling that ends the input, strips it, parses the rest as
 * a Double and multiplies.
 */
@file:JvmName("JapaneseMeasuresQuickAnswerKt")

package sk.quabevan.aedict.search.quickanswers

/**
 * For example, "3尺" parses 3.0 and multiplies by 30.3, giving roughly 90.9 cm. Units with several
 * spellings share one converter.
 */
private val lengthConverters = listOf(
        MeasureConverter(setOf("曲尺"), "kanejaku", 0.303030303030303030303030, "m"),
        MeasureConverter(setOf("鯨尺"), "kujirajaku", 0.378787878787878787878787, "m"),
        MeasureConverter(setOf("毛", "毫"), "mō", 0.0303, "mm"),
        MeasureConverter(setOf("厘"), "rin", 0.303, "mm"),
        MeasureConverter(setOf("分"), "bu", 3.03, "mm"),
        MeasureConverter(setOf("寸"), "sun", 3.03, "cm"),
        MeasureConverter(setOf("尺"), "shaku", 30.3, "cm"),
        MeasureConverter(setOf("間"), "ken", 1.818, "m"),
        MeasureConverter(setOf("尋"), "hiro", 1.818, "m"),
        MeasureConverter(setOf("丈"), "jō", 3.03, "m"),
        MeasureConverter(setOf("町"), "chō", 109.0, "m"),
        MeasureConverter(setOf("里"), "ri", 3.927, "km")
)

/**
 * 勺 and 合 also appear among the volume units, so inputs ending in them produce both an area
 * reading and a volume reading.
 */
private val areaConverters = listOf(
        MeasureConverter(setOf("勺"), "shaku", 330.58, "cm²"),
        MeasureConverter(setOf("合"), "gō", 0.33058, "m²"),
        MeasureConverter(setOf("坪"), "tsubo", 3.3058, "m²"),
        MeasureConverter(setOf("歩"), "bu", 3.3058, "m²"),
        MeasureConverter(setOf("畝"), "se", 99.1736, "m²"),
        MeasureConverter(setOf("段", "反"), "tan", 991.736, "m²"),
        MeasureConverter(setOf("町"), "chō or chōbu", 9917.36, "m²")
)

private val volumeConverters = listOf(
        MeasureConverter(setOf("勺"), "shaku", 18.039, "ml"),
        MeasureConverter(setOf("合"), "gō", 180.39, "ml"),
        MeasureConverter(setOf("升"), "shō", 1.8039, "litres"),
        MeasureConverter(setOf("斗"), "to", 18.039, "litres"),
        MeasureConverter(setOf("石"), "koku", 180.39, "litres")
)

/**
 * 分 is also a length unit, so "2分" gives a length and a weight. For 貫目 the plain 貫 suffix fails,
 * and the second spelling matches.
 */
private val weightConverters = listOf(
        MeasureConverter(setOf("分"), "fun", 375.0, "mg"),
        MeasureConverter(setOf("匁"), "momme", 3.75, "g"),
        MeasureConverter(setOf("百目"), "hyakume", 375.0, "g"),
        MeasureConverter(setOf("斤"), "kin", 600.0, "g"),
        MeasureConverter(setOf("貫", "貫目"), "kan or kanme", 3.75, "kg")
)

/**
 * A converter with multiplier 1.0 only restates the amount with the English unit name.
 */
private val otherUnitConverters = listOf(
        MeasureConverter(setOf("型"), "gata", 1.0, "inch"),
        MeasureConverter(setOf("カロリー", "\u330d"), "karorii", 1.0, "kilocalorie")
)

/**
 * The order of this concatenation fixes the order of the results: length, area, volume, weight,
 * then other.
 */
internal val allConverters = lengthConverters + areaConverters + volumeConverters + weightConverters + otherUnitConverters
