/*
 * Splits a sentence into words, either on whitespace or with the platform word BreakIterator, and
 * can emit each Japanese character (as KanjiUtils.isJapaneseChar judges it) as a word of its own.
 * A fresh instance is configured by chaining: bySpaces or byPunctuation first, then splitKana or
 * noPunctuation. noPunctuation throws unless punctuation mode is on, and the break-iterator path
 * isolates Japanese characters by itself.
 */
package sk.quabevan.aedict.util;

import java.text.BreakIterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict.kanji.KanjiUtils;

/**
 * splits sentence into words using a few methods
 */
public class WordSplitter {
    private static final Pattern WHITESPACES = Pattern.compile("\\s+");
    private boolean splitByPunctuation = false;
    private boolean noPunctuation = false;
    private boolean splitKana = false;

    @NotNull
    public static WordSplitter bySpaces() {
        return new WordSplitter();
    }

    @NotNull
    public static WordSplitter byPunctuation() {
        return bySpaces().splitByPunctuation();
    }

    @NotNull
    private WordSplitter splitByPunctuation() {
        splitKana();
        splitByPunctuation = true;
        return this;
    }

    @NotNull
    public WordSplitter noPunctuation() {
        if (!splitByPunctuation)
            throw new IllegalStateException("Invalid state: must be called in punctuation mode only");
        noPunctuation = true;
        return this;
    }

    @NotNull
    public WordSplitter splitKana() {
        splitKana = true;
        return this;
    }

    @NotNull
    public String[] split(@NotNull String sentence) {
        // Whitespace mode trims first so leading spaces give no empty first word; a blank sentence
        // returns an empty array.
        if (!splitByPunctuation) {
            sentence = sentence.trim();
            if (sentence.length() == 0)
                return new String[0];
            String[] result = WHITESPACES.split(sentence);
            if (splitKana)
                return splitKana(result).toArray(new String[0]);
            else
                return result;
        } else {
            return splitUsingBreakIterator(sentence).toArray(new String[0]);
        }
    }

    @NotNull
    private static LinkedList<String> splitKana(@NotNull String[] words) {
        LinkedList<String> result = new LinkedList<>();
        for (String word : words) {
            for (int i1 = 0; i1 < word.length(); i1++) {
                // Each Japanese character cuts the word: the text before it and the character
                // itself are emitted, the rest becomes the new word, and i1 = -1 restarts the scan
                // at its start after the increment. E.g. "ab", a Japanese character, then "cd"
                // yields three words.
                int cp = word.codePointAt(i1);
                if (KanjiUtils.isJapaneseChar(cp)) {
                    if (i1 != 0) {
                        result.add(word.substring(0, i1));
                    }
                    String w = new String(new int[]{cp}, 0, 1);
                    result.add(w);
                    word = word.substring(w.length() + i1, word.length());
                    i1 = -1;
                }
            }
            if (word.length() > 0) {
                result.add(word);
            }
        }
        return result;
    }

    @NotNull
    private LinkedList<String> splitUsingBreakIterator(@NotNull String text) {
        final BreakIterator bi = BreakIterator.getWordInstance();
        bi.setText(text);
        final LinkedList<String> result = new LinkedList<>();
        while (true) {
            int current;
            // Japanese characters at the current boundary are emitted one at a time; the consumed
            // prefix is cut from text and the iterator is reset on the remainder, so current
            // starts over at 0.
            while (true) {
                current = bi.current();
                if (current < text.length()) {
                    int cp = text.codePointAt(current);
                    if (KanjiUtils.isJapaneseChar(cp)) {
                        String word = new String(new int[]{cp}, 0, 1);
                        result.add(word);
                        text = text.substring(word.length() + current);
                        bi.setText(text);
                        continue;
                    }
                }
                break;
            }
            int next = bi.next();
            if (next == BreakIterator.DONE) {
                return result;
            }
            // Whitespace segments trim to empty and are dropped; with noPunctuation, segments not
            // starting with a letter or digit are dropped as well.
            String word = text.substring(current, next).trim();
            if (word.length() != 0) {
                int c = word.codePointAt(0);
                if (!noPunctuation || isAlphabetic(c) || Character.isDigit(c)) {
                    result.add(word);
                }
            }
        }
    }

    /**
     * Letter categories and letter numbers such as Roman numerals count as alphabetic.
     */
    private static boolean isAlphabetic(final int c) {
        final int type = Character.getType(c);
        return type == Character.UPPERCASE_LETTER
                || type == Character.LOWERCASE_LETTER
                || type == Character.TITLECASE_LETTER
                || type == Character.MODIFIER_LETTER
                || type == Character.OTHER_LETTER
                || type == Character.LETTER_NUMBER;
    }
}
