/*
 * Turns a fixed text list of pairs into a two-way map on first use; callers pass an entry's kanji
 * forms and readings, and the readings are searched only as a fallback.
 */
package sk.quabevan.aedict.kanji

import sk.quabevan.aedict.dict.EntryRef

/**
 * Words of opposite meaning, looked up by any kanji form or reading of an entry.
 */
object Antonyms {
    /** Pairs of opposites, a pair per line; kana forms are listed too, so readings match. */
    private const val PAIRS = """大 小
大きい 小さい
おおきい ちいさい
上 下
左 右
前 後
内 外
入る 出る
入口 出口
入れる 出す
高い 低い
高い 安い
たかい やすい
長い 短い
ながい みじかい
新しい 古い
あたらしい ふるい
多い 少ない
早い 遅い
速い 遅い
暑い 寒い
熱い 冷たい
暖かい 涼しい
明るい 暗い
強い 弱い
重い 軽い
太い 細い
広い 狭い
厚い 薄い
深い 浅い
近い 遠い
良い 悪い
いい わるい
易しい 難しい
好き 嫌い
すき きらい
上手 下手
男 女
父 母
兄 弟
姉 妹
朝 晩
昼 夜
春 秋
夏 冬
東 西
南 北
天 地
行く 来る
開ける 閉める
開く 閉まる
始まる 終わる
始め 終わり
売る 買う
貸す 借りる
教える 習う
押す 引く
勝つ 負ける
生きる 死ぬ
着る 脱ぐ
乗る 降りる
上がる 下がる
増える 減る
表 裏
有る 無い
ある ない
賛成 反対
成功 失敗
安全 危険
輸入 輸出
入学 卒業
出発 到着
原因 結果
肯定 否定
積極的 消極的
主観 客観
具体 抽象
以上 以下
最高 最低
最初 最後
過去 未来
権利 義務
需要 供給
長所 短所
利益 損失
先輩 後輩"""

    /**
     * Each line must hold exactly two words split by one space; both directions are added, so 高い
     * maps to 低い and 安い, and 遅い to 早い and 速い.
     */
    private val antonyms: Map<String, List<String>> by lazy {
        PAIRS.lines().map { it.split(' ') }.flatMap { (a, b) -> listOf(a to b, b to a) }
                .groupBy({ it.first }, { it.second })
    }

    /** The antonyms of any of [kanjis], each once; the readings' antonyms only when the kanjis have none, so a word is not listed again in kana. */
    @JvmStatic
    fun getAntonymsForJMDict(kanjis: Collection<String>, readings: Collection<String>): List<String> =
            kanjis.flatMap { antonyms[it].orEmpty() }.ifEmpty { readings.flatMap { antonyms[it].orEmpty() } }.distinct()

    /** The antonyms of a word or kanji entry; example sentences have none. */
    @JvmStatic
    fun getAntonyms(ref: EntryRef): List<String> = when {
        // For kanji 高い and reading たかい the result is 低い and 安い; やすい would come only if no kanji
        // form matched.
        ref.jmDictEntry != null -> getAntonymsForJMDict(ref.jmDictEntry.kanjis, ref.jmDictEntry.readings)
        // Only the one kanji is passed, with no readings, so just single-kanji pairs such as 大 小
        // can match.
        ref.kanjidicEntry != null -> getAntonymsForJMDict(listOf(ref.kanjidicEntry.kanji.kanji()), listOf())
        else -> listOf()
    }
}
