/*
 * Adds nothing to DictEntry but a fixed serialVersionUID for Java serialization.
 */
package sk.quabevan.aedict.dict;

/**
 * A kanji entry as Aedict 2 kept it in the notepad; kanji holds the one kanji.
 */
@Deprecated
public class KanjidicEntry extends DictEntry {
    private static final long serialVersionUID = 1L;

    public KanjidicEntry(String kanji, String reading, String english) {
        super(kanji, reading, english);
    }
}
