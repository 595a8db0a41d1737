/*
 * Reads Aedict 2 notepad data back into EDICT entries and splits their gloss text.
 * parseFromPreferencesXml hands every line of every string value to parse, which cuts off the
 * Japanese part; getSenses and getMarkings then walk the same slash-separated glosses, peeling
 * leading parenthesized groups one at a time.
 */
package sk.quabevan.aedict.dict;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An EDICT entry as Aedict 2 kept it. english holds the EDICT gloss part: glosses split by '/',
 * markings such as (n) or (adj-na,vs) and sense numbers such as (1) in front of a gloss, e.g.
 * "(n) (1) kanji/Chinese characters/(2) writing/(P)".
 */
@Deprecated
public class EdictEntry extends DictEntry {
    private static final long serialVersionUID = 1L;
    /** Parenthesized codes or a sense number at the start of a gloss. */
    private static final Pattern LEADING_MARK = Pattern.compile("^\\(([\\w-]+(?:,[\\w-]+)*)\\)\\s*");

    public EdictEntry(String kanji, String reading, String english) {
        super(kanji, reading, english);
    }

    /** The glosses of each sense, without their markings. */
    public List<List<String>> getSenses() {
        final List<List<String>> senses = new ArrayList<List<String>>();
        for (String gloss : english.split("/")) {
            Matcher m;
            // The matcher is made anew each pass because gloss shrinks; the ^ anchor only sees
            // marks at the very start of what is left.
            while ((m = LEADING_MARK.matcher(gloss)).find()) {
                // A sense number opens a new sense, and so does the first mark when none is open
                // yet: in the class example (n) opens one, (1) opens a second for kanji and
                // Chinese characters, and (2) a third for writing.
                if (m.group(1).matches("\\d+") || senses.isEmpty()) {
                    senses.add(new ArrayList<String>());
                }
                gloss = gloss.substring(m.end());
            }
            gloss = gloss.trim();
            if (gloss.length() > 0) {
                if (senses.isEmpty()) {
                    senses.add(new ArrayList<String>());
                }
                senses.get(senses.size() - 1).add(gloss);
            }
        }
        // Drops senses left empty, such as the one opened by (n) in front of (1), giving [[kanji,
        // Chinese characters], [writing]].
        senses.removeIf(List::isEmpty);
        return senses;
    }

    /** The codes of all markings, e.g. n, adj-na, P; sense numbers are left out. */
    public List<String> getMarkings() {
        final List<String> markings = new ArrayList<String>();
        for (String gloss : english.split("/")) {
            Matcher m;
            while ((m = LEADING_MARK.matcher(gloss)).find()) {
                for (String code : m.group(1).split(",")) {
                    // Sense numbers are skipped, so the class example gives n and P.
                    if (!code.matches("\\d+")) {
                        markings.add(code);
                    }
                }
                gloss = gloss.substring(m.end());
            }
        }
        return markings;
    }

    /**
     * Reads an EDICT line: "KANJI [READING] /gloss/gloss/", or "READING /gloss/" for a kana word.
     * @return null when the line holds no gloss
     */
    private static EdictEntry parse(String line) {
        final int slash = line.indexOf('/');
        if (slash < 0) {
            return null;
        }
        final String jp = line.substring(0, slash).trim();
        // The text after the first slash with trailing slashes and spaces removed: 漢字 [かんじ] /(n)
        // kanji/ gives (n) kanji.
        final String english = line.substring(slash + 1).replaceAll("/+\\s*$", "");
        final int bracket = jp.indexOf('[');
        // No bracket means the Japanese part is the reading alone and kanji stays null.
        if (bracket < 0) {
            return new EdictEntry(null, jp, english);
        }
        return new EdictEntry(jp.substring(0, bracket).trim(), jp.substring(bracket + 1, jp.indexOf(']', bracket)).trim(), english);
    }

    /**
     * Reads the entries of an Aedict 2 notepad kept in Android's shared-preferences XML: each
     * string value holds EDICT lines, one entry per line.
     */
    public static List<EdictEntry> parseFromPreferencesXml(String prefsXml) throws Exception {
        final NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(prefsXml))).getElementsByTagName("string");
        final List<EdictEntry> result = new ArrayList<EdictEntry>();
        for (int i = 0; i < strings.getLength(); i++) {
            for (String line : strings.item(i).getTextContent().split("\n")) {
                final EdictEntry e = parse(line);
                // Lines without a slash, such as empty ones, give null and are skipped.
                if (e != null) {
                    result.add(e);
                }
            }
        }
        return result;
    }
}
