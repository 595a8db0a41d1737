package sk.quabevan.aedict3.util.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.ichi2.anki.api.AddContentApi;
import com.ichi2.anki.api.NoteInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.EntryVariable;
import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.SnackKt;

public class AnkiDroidConfig {
    private static final String TAGS = "Aedict";

    /** List of the names of the fields. */
    private static final String[] FIELDS = new String[] {
            "Expression", "Reading", "Meaning", "Furigana", "Grammar", "GrammarShort", "Sentence",
            "AedictTags", "CustomNotes", "Words"
    };

    private static final String[] FIELD_KEYS = new String[] {
            EntryVariable.Kanji.getVname(), EntryVariable.Reading.getVname(), EntryVariable.SenseNoFlags.getVname(), EntryVariable.FuriganaAnki.getVname(), EntryVariable.GrammarCodes.getVname(), EntryVariable.GrammarCodesShort.getVname(),
            EntryVariable.Examples.getVname(), EntryVariable.Tag.getVname(), "CustomNotes", EntryVariable.Words.getVname()
    };

    private static final String QFMT1 = "<div class=big>{{Expression}}</div><br><div class=small>{{GrammarShort}}</div><br><div class=small>{{CustomNotes}}</div>";

    private static final String QFMT2 = "<div class=big>{{furigana:Furigana}}</div><br><div class=small>{{GrammarShort}}</div><br><div class=small>{{CustomNotes}}</div>";

    private static final String QFMT3 = "{{Meaning}}<br><br><div class=small>{{GrammarShort}}</div><br><div class=small>{{CustomNotes}}</div>";

    private static final String[] QFMT = new String[] {
            QFMT1, QFMT2, QFMT3
    };

    private static final String AFMT1 =
            "<div class=big>{{furigana:Furigana}}</div><br>" +
                    "{{Meaning}}\n" +
                    "<br><div class=small>{{CustomNotes}}</div><br><br>\n" +
                    "<a href=\"#\" onclick=\"document.getElementById('hint').style.display='block';return false;\">Example Sentences</a>\n" +
                    "<div id=\"hint\" style=\"display: none\">{{Sentence}}</div>\n" +
                    "<br><br>\n" +
                    "<a href=\"#\" onclick=\"document.getElementById('grammar').style.display='block';return false;\">{{GrammarShort}}</a>\n" +
                    "<div id=\"grammar\" style=\"display: none\">{{Grammar}}</div>\n" +
                    "<br><div class=small>{{AedictTags}}</div>" +
                    "<br><div class=small>{{Tags}}</div>";

    private static final String[] AFMT = new String[] {
            AFMT1, AFMT1, AFMT1
    };

    private static final String[] CARD_NAMES = new String[] {
            "Kanji > Kana+English", "Kanji+Kana > English", "English > Japanese"
    };

    private static final String CSS = ".card {\n" +
            " font-family: NotoSansJP;\n" +
            " font-size: 24px;\n" +
            " text-align: center;\n" +
            " color: black;\n" +
            " background-color: white;\n" +
            " word-wrap: break-word;\n" +
            "}\n" +
            "@font-face { font-family: \"NotoSansJP\"; src: url('_NotoSansJP-Regular.otf'); }\n" +
            "@font-face { font-family: \"NotoSansJP\"; src: url('_NotoSansJP-Bold.otf'); font-weight: bold; }\n" +
            "\n" +
            ".big { font-size: 36px; }\n" +
            ".small { font-size: 18px;}\n";

    private static final String MODEL_NAME = "sk.quabevan.aedict3v8";
    private static final Logger log = LoggerFactory.getLogger(AnkiDroidConfig.class);

    static Set<String> getDeckNames() {
        final AddContentApi api = new AddContentApi(AedictApp.getApp());
        final Map<Long, String> decks = api.getDeckList();
        return decks == null ? Collections.<String>emptySet() : new HashSet<>(decks.values());
    }

    private static Long findModelIdByName(AddContentApi api, String name, int minSpaceRequired) {
        final Map<Long, String> models = api.getModelList(minSpaceRequired);
        if (models != null) {
            for (Map.Entry<Long, String> entry : models.entrySet()) {
                if (entry.getValue().equals(name)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static Long getDeckId(AddContentApi api, String deckName) {
        final Map<Long, String> decks = api.getDeckList();
        if (decks != null) {
            for (Map.Entry<Long, String> entry : decks.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(deckName)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static Long findDeckIdByName(AddContentApi api, String deckName) {
        return getDeckId(api, deckName);
    }

    /**
     * Adds the given cards to the given AnkiDroid deck, creating the deck and the note model if needed.
     */
    static void addCardsToAnkiDroid(Activity activity,  String deckName, List<? extends Map<String, String>> cardList) {
        log.info("Adding "+cardList.size()+" to AnkiDroid deck "+deckName);
        AedictApp.getConfig().setAnkiDroidLastExportedDeckName(deckName);
        AddContentApi ankiAPI = new AddContentApi(activity);

        Long did = findDeckIdByName(ankiAPI, deckName);
        if (did == null) {
            try {
                did = ankiAPI.addNewDeck(deckName);
            } catch (IllegalArgumentException e) {
                log.error("Anki failed", e);
                SnackKt.snack("Failed to add new deck: is Anki installed? "+e);
                return;
            }
        }

        String modelName = MODEL_NAME;
        String[] modelFieldNames = FIELDS;

        Long mid = findModelIdByName(ankiAPI, modelName, modelFieldNames.length);

        if (mid == null) {
            mid = ankiAPI.addNewCustomModel(modelName, modelFieldNames, CARD_NAMES, QFMT, AFMT, CSS, did, null);
        }

        String[] fieldNames = mid == null ? null : ankiAPI.getFieldList(mid);

        if (mid == null || did == null || fieldNames == null) {
            SnackKt.snack("Failed to add card: mid/did/fieldNames is null");
        } else {
            // Cards to add
            LinkedList<String[]> flds = new LinkedList<>();

            // Tags for notes (each item is a Set of note tags)
            LinkedList<Set<String>> tags = new LinkedList<>();

            for (Map<String, String> card : cardList) {
                String[] cardFields = new String[fieldNames.length];
                for (int i = 0,m=cardFields.length; i < m; i++) {
                    if (i < FIELDS.length)
                        cardFields[i] = card.get(FIELD_KEYS[i]);
                }
                tags.add(Collections.singleton(TAGS));
                flds.add(cardFields);
            }

            try {
                int originalSize = flds.size();

                if (!AedictApp.getConfig().isAnkiDroidAllowDuplicateEntries()) {
                    removeDuplicates(ankiAPI, flds, tags, mid);
                }

                int duplicites = originalSize - flds.size();

                final int added = ankiAPI.addNotes(mid, did, flds, tags);
                String msg = added + " card(s) added to AnkiDroid deck "+deckName;
                if (duplicites != 0) {
                    msg = msg + " ("+duplicites + " duplicite cards were not added)";
                }
                SnackKt.snack(msg);
            } catch (Exception e) {
                log.error("Exception adding cards to AnkiDroid", e);
                SnackKt.snack("Failed to add card: " + e);
            }
        }
    }

    private static void removeDuplicates(final AddContentApi ankiAPI, LinkedList<String[]> flds, final LinkedList<Set<String>> tags, final long mid) {
        final List<String> firstFieldValues = new ArrayList<>(flds.size());
        for (String[] strings : flds) {
            firstFieldValues.add(strings[0]);
        }

        // sanity check; the two lists must be of the same length
        if (!(tags.size() == flds.size())) {
            throw new IllegalStateException("List of tags must be the same length as the list of fields");
        }

        final SparseArray<List<NoteInfo>> dupes;
        dupes = ankiAPI.findDuplicateNotes(mid, firstFieldValues);

        //noinspection ConstantConditions
        if (dupes == null || dupes.size() == 0 || flds.size() == 0 || tags.size() == 0) {
            // No duplicates or error occurred
        } else if (dupes.keyAt(dupes.size() - 1) >= flds.size()) {
            throw new IllegalStateException("The array of duplicates goes outside the bounds of the original lists");
        } else {
            /*
             * Remember: The keys in the SparseArray are the indices of any duplicated notes
             * in the list passed to findDuplicateNotes.
             */
            ListIterator<String[]> fldsIt = flds.listIterator();
            ListIterator<Set<String>> tagIt = tags.listIterator();
            // Iterate over the fields and tags and remove duplicates
            int fldIndex = -1;
            for (int i = 0; i < dupes.size(); i++) {
                int dupeIndex = dupes.keyAt(i);
                // Move the ListIterators to the required index position
                while (fldIndex < dupeIndex) {
                    // Move both lists the same amount to keep them aligned
                    fldsIt.next();
                    tagIt.next();
                    fldIndex++;
                }
                // Now we should be aligned with the duplicated array
                fldsIt.remove();
                tagIt.remove();
            }
            /*
             * At this point we have removed all of the duplicates from
             * the original fields and tags lists.
             */
        }
    }


    public static class ExportAnkiDroidAsyncTask extends AsyncTask<Void, Integer, Throwable> {
        private final FragmentActivity activity;
        private final ProgressDialog dialog;
        private List<EntryInfo> entries;
        private final String deckName;

        public ExportAnkiDroidAsyncTask(FragmentActivity activity, List<EntryInfo> entries, String deckName) {
            this.activity = activity;
            this.entries = entries;
            this.deckName = deckName;
            this.dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Exporting "+entries.size() + " entries. This may take several minutes, please wait.");
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Throwable e) {
            dialog.dismiss();
            if (e != null) {
                new DialogUtils(activity).showErrorDialog("Failed to export to AnkiDroid: "+Exporter2.toString(e));
            }
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            try {
                ArrayList<HashMap<String, String>> data = new EntryVariable.Processor(AedictApp.getConfig().getDisplayRomanization(), null, new Exporter2.EntryVariableContext())
                        .export(entries, true);

                for (int i = 0; i < entries.size(); i++) {
                    ExportEditorDialog2Kt.postprocessForAnki(entries.get(i), data.get(i));
                }

                addCardsToAnkiDroid(activity, deckName, data);
                return null;
            } catch (Throwable e) {
                log.error("Failed to export to AnkiDroid", e);
                return e;
            }
        }
    }
}
