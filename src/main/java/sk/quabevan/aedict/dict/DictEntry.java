/*
 * Holds one legacy dictionary entry as kanji, reading, English text and an optional common flag,
 * and is read back from Aedict 2 backups through Java serialization.
 */
package sk.quabevan.aedict.dict;

import java.io.Serializable;

/**
 * Basic entry in the dictionary.
 * 
 */
@Deprecated
public class DictEntry implements Serializable {
    /**
     * This value must stay 1L, or existing backup streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public final String english;
    public final String kanji;
    public final String reading;

    /**
     * Boxed so that null can mean the flag is unknown.
     */
    public final Boolean isCommon;

    public DictEntry(String kanji, String reading, String english) {
        this(kanji, reading, english, null);
    }

    public DictEntry(String kanji, String reading, String english, Boolean isCommon) {
        // English is the only required field, so kanji and reading may each be null.
        if (english == null) {
            throw new IllegalArgumentException("english must not be null");
        }
        this.kanji = kanji;
        this.reading = reading;
        this.english = english;
        this.isCommon = isCommon;
    }

    public final String getJapanese() {
        // Falls back to the reading for kana-only words.
        return kanji != null ? kanji : reading;
    }

    @Override
    public String toString() {
        return kanji + " [" + reading + "]: " + english;
    }
}
