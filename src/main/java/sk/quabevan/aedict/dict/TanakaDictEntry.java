/*
 * A legacy example-sentence entry that also keeps the sentence's words, split from one
 * whitespace-separated string.
 */
package sk.quabevan.aedict.dict;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TanakaDictEntry extends DictEntry {
    private static final long serialVersionUID = 1L;

    public final List<String> wordList;

    public TanakaDictEntry(String kanji, String reading, String english, String s) {
        super(kanji, reading, english);

        if (s == null) {
            // Null input leaves wordList null rather than empty.
            this.wordList = null;
        } else {
            this.wordList = new ArrayList<String>();
            // Runs of whitespace produce empty pieces, which are skipped, so "a  b" gives [a, b].
            for (String word: s.split("\\s")) {
                word = word.trim();
                if (word.length() > 0) {
                    this.wordList.add(word);
                }
            }
        }
    }
}
