/*
 * Renders the pinyin readings of a Kanjidic2 entry as one space-separated line. ToneNumerals joins
 * the stored strings as they are, while ToneDiacritics parses them and joins each reading with
 * diacritics.
 */
package sk.quabevan.aedict3.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict.dict.Kanjidic2Entry;
import sk.quabevan.aedict.kanji.Pinyin;
import sk.quabevan.aedict.util.MiscUtils;

public enum PinyinRomanizationEnum {

	ToneNumerals {
		@Override
		public @NotNull String getJapaneseOneLiner(@NotNull Kanjidic2Entry entry) {
			return MiscUtils.join(entry.getPinyin(), " ");
		}
	},

	ToneDiacritics {
		@Override
		public @NotNull String getJapaneseOneLiner(@NotNull Kanjidic2Entry entry) {
			// The output keeps the order of parsePinyin, one converted reading per parsed item.
			List<Pinyin> pinyins = entry.parsePinyin();
			List<String> list = new ArrayList<String>(pinyins.size());
			for (Pinyin pinyin : pinyins) {
				list.add(pinyin.getReadingWithDiacritics());
			}
			return MiscUtils.join(list, " ");
		}
	};

	public abstract @NotNull
	String getJapaneseOneLiner(@NotNull Kanjidic2Entry entry);
}
