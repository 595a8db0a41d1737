/*
 * Parses the stroke-count table once, on first use, into a lookup by part char. It finds the kanji
 * that hold a part by querying KanjidicFields' parts field with the part's base-36 code point.
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable

/**
 * The parts kanji are searched by: the radicals and components of the part pickers, with their
 * stroke counts. Which kanji hold a part is read from the kanji dictionary's parts field.
 */
object Parts {
    /** Each stroke count followed by its parts, in the pickers' order. */
    private const val PARTS = "1一丨丶丿乙亅2二亠人亻个儿入八并冂冖冫几凵刀刂力勹匕匚十卜卩厂厶又マ九ユ乃" +
            "3辶込口囗土士夂夕大女子宀寸小尚尢尸屮山川巛工已巾干幺广廴廾弋弓彐彑彡彳忄扌氵犭艾阝也亡及久" +
            "4老心戈戸手支攵文斗斤方无日曰月木欠止歹殳比毛氏气水火灬爪父爻爿片牛犬礻王元井勿尤五屯巴毋" +
            "5玄瓦甘生用田疋疒癶白皮皿目矛矢石示禸禾穴立衤世巨冊母罒牙6瓜竹米糸缶羊羽而耒耳聿肉自至臼舌舟艮色虍虫血行衣西" +
            "7臣見角言谷豆豕豸貝赤走足身車辛辰酉釆里舛麦8金長門隶隹雨青非奄岡免斉9面革韭音頁風飛食首香品" +
            "10馬骨高髟鬥鬯鬲鬼竜韋11魚鳥鹵鹿麻亀滴黄黒12黍黹無歯13黽鼎鼓鼠14鼻齊17龠"

    data class Part(@JvmField val part: Char, @JvmField val strokes: Int) : Serializable

    private val parts: Map<Char, Part> by lazy {
        // Each match is a stroke count and the chars that follow it: "2二亠" gives 二 and 亠 with 2
        // strokes each. If a char appeared twice, associateBy would keep the later entry.
        Regex("(\\d+)(\\D+)").findAll(PARTS).flatMap { m -> m.groupValues[2].map { Part(it, m.groupValues[1].toInt()) } }
                .associateBy { it.part }
    }

    @JvmStatic
    fun getPart(part: Char): Part? = parts[part]

    @JvmStatic
    fun getKanjisWithPart(part: Char): Set<Kanji> =
            KanjidicFields.kanjis("parts", JpCharacter(part).base36EncodedCodePoint).getUniqueKanjis()

    /** The kanji holding every one of [parts]; empty for no parts. */
    @JvmStatic
    fun getKanjisWithParts(parts: CharArray): Set<Kanji> =
            parts.map { getKanjisWithPart(it) }.reduceOrNull { a, b -> a.intersect(b) } ?: emptySet()
}
