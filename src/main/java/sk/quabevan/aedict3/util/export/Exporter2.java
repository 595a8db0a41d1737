/*
 * Builds an export menu for a list of dictionary entries and sends each chosen action down one of
 * four paths: a plain-text share intent, a flashcard intent, AnkiDroid (an editor dialog for one
 * entry, or a background task into a configured or chosen deck for several), or a CSV file. One of
 * the setEntries, setEntryRefs or setEntry methods must run before any action, because getEntries
 * throws while no list is set. For CSV, showExportDialog lets the user pick a format, parses it
 * into a Formatter and starts ExportToCSVAsyncTask. That task writes each entry through an
 * EntryVariable.Processor backed by an EntryVariableContext into a temporary file on a background
 * thread, then either offers a save location or sends the file as an intent. A shared
 * AtomicBoolean lets dismissing the progress dialog stop the write loop.
 */
package sk.quabevan.aedict3.util.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.ichi2.anki.api.AddContentApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.EntryVariable;
import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB;
import sk.quabevan.aedict.userdatastorage.TagsDB;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.Language;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.UtilKt;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.dict.AbstractEntryRefListViewKt;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.MyFileChooserDialog;
import sk.quabevan.aedict3.util.android.Option;
import sk.quabevan.aedict3.util.android.OptionsKt;
import sk.quabevan.aedict3.util.android.Snack;
import sk.quabevan.aedict3.util.android.Views;
import sk.quabevan.android.DirUtils;

/**
 * Provides menu items which export a list of entries.
 * <p>
 * Populates the action list for an entry list:
 * <ul>
 * <li>Share</li>
 * <li>Send as Flashcard</li>
 * <li>Export to AnkiDroid (only if the AnkiDroid Instant API is available)</li>
 * <li>Export to CSV</li>
 * </ul>
 */
public class Exporter2 {
    /**
     * Used to inflate the menu, build dialogs, launch intents and check permissions.
     */
    private final FragmentActivity activity;

    /**
     * Null until a setter runs; once set it holds at least one entry, because setEntries rejects
     * empty lists.
     */
    private List<EntryInfo> entries;
    /**
     * Sent as the SOURCE_TEXT extra of the flashcard intent.
     */
    @NonNull
    private static final String ANKI_IDENTIFIER = "Aedict Notepad";

    /**
     * Entries are not given here, so a setter must be called before any menu action;
     * includeCsvExport only controls whether the CSV item is visible.
     */
    public Exporter2(@NonNull FragmentActivity activity, boolean includeCsvExport) {
        this.activity = activity;
        this.includeCsvExport = includeCsvExport;
    }

    /**
     * Every export action reads the entries through this method, so an action triggered before a
     * setter fails here with IllegalStateException rather than later with a NullPointerException.
     */
    @NonNull
    private List<EntryInfo> getEntries() {
        List<EntryInfo> entries = this.entries;
        if (entries == null) throw new IllegalStateException("Invalid state: entries not set");
        return entries;
    }

    /**
     * Rejecting an empty list keeps get(0) in sendAsFlashcard and shareIntentBuilder valid; the
     * list reference itself is stored, not a copy.
     */
    public Exporter2 setEntries(@NonNull List<EntryInfo> entries) {
        if (entries.isEmpty()) throw new IllegalArgumentException("Parameter entries: invalid value " + entries + ": empty");
        this.entries = entries;
        updateShareAction();
        return this;
    }

    /**
     * Wraps each ref in an EntryInfo whose other two fields are null; an empty input list reaches
     * setEntries and throws there.
     */
    public Exporter2 setEntryRefs(@NonNull List<EntryRef> entries) {
        List<EntryInfo> list = new ArrayList<>(entries.size());
        for (EntryRef e : entries) list.add(new EntryInfo(e, null, null));
        return setEntries(list);
    }

    /**
     * Convenience for a single ref; it wraps the ref like setEntryRefs does.
     */
    public Exporter2 setEntry(@NonNull EntryRef entry) {
        return setEntry(new EntryInfo(entry, null, null));
    }

    /**
     * A one-element list makes addDirectlyToAnkiDroid open the single-entry editor dialog instead
     * of the deck flow.
     */
    public Exporter2 setEntry(@NonNull EntryInfo entry) {
        return setEntries(Collections.singletonList(entry));
    }

    /**
     * Set once in the constructor and read only by onCreateMenu.
     */
    private final boolean includeCsvExport;

    /**
     * Inflates all four items, then hides the ones that cannot work: CSV when not requested,
     * flashcard when no app listens for the flashcard action, and AnkiDroid when its package is
     * not found. Share is never hidden here.
     */
    public void onCreateMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.export2, menu);
        if (!includeCsvExport) menu.findItem(R.id.action_export_anki_csv).setVisible(false);
        if (!isFlashcardApplicationInstalled()) menu.findItem(R.id.action_send_as_flashcard).setVisible(false);
        if (!isAnkiDroidInstantAPIAvailable()) menu.findItem(R.id.action_export_to_ankidroid).setVisible(false);
        updateShareAction();
    }

    /**
     * Returns true for the same four ids that handles() accepts, and false so the caller can
     * process any other item.
     */
    public boolean onMenuItemClicked(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_export_anki_csv:
                exportToAnkiCSV();
                return true;
            case R.id.action_send_as_flashcard:
                sendAsFlashcard();
                return true;
            case R.id.action_export_to_ankidroid:
                addDirectlyToAnkiDroid();
                return true;
            case R.id.action_export_share:
                share();
                return true;
            default:
                return false;
        }
    }

    /**
     * The three AsyncTask phases split the work: onPreExecute shows an indeterminate progress
     * dialog, doInBackground writes the CSV file, and onPostExecute dismisses the dialog and
     * either saves or sends the result.
     */
    private static class ExportToCSVAsyncTask extends AsyncTask<Void, Void, File> {
        /**
         * Written by the dialog's dismiss listener on the UI thread and polled by the exporter
         * loop on the background thread; the atomic makes the change visible across the two
         * threads.
         */
        @NonNull
        private final AtomicBoolean canceled = new AtomicBoolean();
        private final FragmentActivity activity;
        @NonNull
        private final IExporter exporter;
        @NonNull
        private final EntryVariable.Formatter formatter;
        /**
         * True when the user pressed "Save to disk" (the neutral button), false for "Send to
         * apps".
         */
        private final boolean saveToFile;
        private final ProgressDialog dialog;

        public ExportToCSVAsyncTask(FragmentActivity activity, @NonNull IExporter exporter, @NonNull EntryVariable.Formatter formatter, boolean saveToFile) {
            this.activity = activity;
            this.exporter = exporter;
            this.formatter = formatter;
            this.saveToFile = saveToFile;
            dialog = new ProgressDialog(activity);
        }

        // Runs on UI
        @Override
        protected void onPreExecute() {
            dialog.setMessage("Creating file. This may take several minutes, please wait.");
            dialog.setIndeterminate(true);
            dialog.show();
            // Touching outside the dialog dismisses it, and the dismiss listener below turns that
            // into a cancel request.
            dialog.setCanceledOnTouchOutside(true);
            // Every dismissal counts as a cancel, including the one onPostExecute performs itself;
            // onPostExecute therefore reads the flag before it dismisses.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    canceled.set(true);
                }
            });
        }

        // runs in the background thread
        private File export(@NonNull EntryVariable.Formatter formatter) throws IOException {
            final long start = System.currentTimeMillis();
            final File file;
            // On Q and later the file goes into a "csv" folder inside the app cache; on older
            // releases it goes to the root of external storage. The name is fixed, so each run
            // truncates and overwrites the previous output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android Q and newer: write into a dir in the application's cache instead of external storage
                final File out = new File(AedictApp.getApp().getCacheDir(), "csv").getAbsoluteFile();
                DirUtils.mkdirs(out);
                file = new File(out, "output.csv");
            } else {
                file = new File(Environment.getExternalStorageDirectory(), "output.csv");
            }
            log.info("Exporting CSV to temporary file " + file);
            final IRomanization romanization = AedictApp.getConfig().getDisplayRomanization();
            // The writer encodes UTF-8 and is closed in finally even when the exporter throws; the
            // exception then reaches doInBackground.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            try {
                // The context is created fresh here, so it captures the configuration as it is at
                // export time.
                EntryVariable.Processor processor = new EntryVariable.Processor(romanization, formatter, new EntryVariableContext());
                exporter.export(writer, processor, canceled);
            } finally {
                UtilKt.closeQuietly(writer);
            }
            // A canceled run still returns the partly written file; onPostExecute discards it by
            // checking the same flag.
            if (canceled.get()) log.error("Export canceled");
            log.info("Exported stuff in " + (System.currentTimeMillis() - start) + "ms to " + file + ", file size " + file.length());

            return file;
        }

        // runs in the background thread!
        @Override
        protected File doInBackground(Void... params) {
            // Any Throwable, errors included, is logged and shown, and null is returned so
            // onPostExecute knows there is nothing to deliver.
            try {
                return export(formatter);
            } catch (Throwable e) {
                log.error("Failed to export stuff to " + exporter, e);
                Snack.Companion.snack("Failed to export: " + e);
                return null;
            }
        }

        // runs on UI
        @Override
        protected void onPostExecute(File file) {
            // Must be read before dismiss(): dismissing fires the listener that sets canceled to
            // true, so reading afterwards would report every finished export as canceled.
            final boolean wasCanceled = canceled.get();
            dialog.dismiss();
            if (wasCanceled) {
                Snack.Companion.snack("CSV export canceled");
                return;
            }
            // Null means doInBackground already failed and reported the error to the user.
            if (file == null) return;
            // notify user about what has happened
            if (saveToFile) {
                saveToFile(file);
            } else try {
                sendAsIntent(file);
            } catch (Exception e) {
                log.error("Failed to send exported CSV via Intent", e);
                Snack.Companion.snack("Failed to export: " + e);
            }
        }

        /**
         * Opens a file chooser that can create files and asks for confirmation, then copies the
         * temporary file to the chosen target; the temporary file is left in place.
         */
        private void saveToFile(@NonNull final File file) {
            Objects.requireNonNull(file, "file");
            final MyFileChooserDialog dialog = new MyFileChooserDialog(activity);
            dialog.setCanCreateFiles(true);
            dialog.setShowConfirmation(true, true);
            // The chooser reports either an existing file or a folder plus a new name; the second
            // overload joins them into a File and reuses the first.
            dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                @Override
                public void onFileSelected(Dialog source, File targetFile) {
                    // The chooser is closed before the copy, so copy errors appear as a snackbar
                    // rather than in the dialog.
                    source.dismiss();
                    try {
                        DirUtils.copy(file, targetFile);
                        Snack.Companion.snack("CSV exported to " + targetFile.getAbsoluteFile());
                    } catch (Throwable e) {
                        log.error("Failed to export stuff to " + exporter, e);
                        Snack.Companion.snack("Failed to export: " + e);
                    }
                }

                @Override
                public void onFileSelected(Dialog dialog, File folder, String name) {
                    onFileSelected(dialog, new File(folder, name));
                }
            });
            DialogUtils.killOnActivityDestroy(activity, dialog).show();
        }

        // runs in the MAIN thread!
        private void sendAsIntent(@NonNull File file) throws IOException {
            Objects.requireNonNull(file, "file");
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Aedict Anki CSV");
            // The limit is 64 * 1024 = 65536 bytes: a 10 KB export goes inline as an EXTRA_TEXT
            // string, while a 100 KB export is passed as a file URI in EXTRA_STREAM.
            if (file.length() < 64 * 1024) {// small files are sent inline as text
                intent.putExtra(Intent.EXTRA_TEXT, MiscUtils.readFully(new InputStreamReader(new FileInputStream(file), "UTF-8")));
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            Views.sendTo(activity, intent, "Export Anki CSV to", true);
        }
    }

    /**
     * Writes one newline-terminated line per entry, formatted by the processor. The cancel flag is
     * checked before each entry, so after a cancel at most the entry in progress is finished.
     */
    public static class EntryRefListExporter implements IExporter {
        @NonNull
        private final List<EntryInfo> entries;

        public EntryRefListExporter(@NonNull List<EntryInfo> entries) {
            this.entries = entries;
        }

        @Override
        public void export(@NonNull Writer writer, @NonNull EntryVariable.Processor processor, @NonNull AtomicBoolean cancelSignal) throws IOException {
            for (EntryInfo e : entries) {
                if (cancelSignal.get()) break;
                writer.append(processor.format(e));
                writer.append('\n');
            }
        }
    }

    /**
     * Implementations write to the given writer and poll cancelSignal; the caller opens and closes
     * the writer.
     */
    public interface IExporter {
        void export(@NonNull Writer writer, @NonNull EntryVariable.Processor processor, @NonNull AtomicBoolean cancelSignal) throws IOException;
    }

    /**
     * Used both to count installed listeners and as the action of the outgoing flashcard intent.
     */
    private static final String INTENT_ACTION_FLASHCARD = "org.openintents.action.CREATE_FLASHCARD";
    private static final Logger log = LoggerFactory.getLogger(Exporter2.class);

    /**
     * Each format builds a comma-separated line of double-quoted fields containing %name%
     * variables; the caption begins with the column count. The strings are built at call time, so
     * a change to the furigana setting applies to the next export.
     */
    static public enum ExportFormat {
        KanjiToReadingEnglish("2: Kanji, Reading+English") {
            @Nullable
            @Override
            public String getFormattingString() {
                // With furigana off this yields "%kanji%","%reading%: %sense%", which has two
                // columns, the second combining reading and sense.
                return "\"%kanji%\",\"" + (AedictApp.getConfig().isExportFurigana() ? "%furigana_anki%" : "%reading%") + ": %sense%\"";
            }
        },
        KanjiReadingToEnglish("2: Kanji+Reading, English") {
            @Nullable
            @Override
            public String getFormattingString() {
                return "\"%furigana_anki%\",\"%sense%\"";
            }
        },
        EnglishToKanjiReading("2: English, Kanji+Reading") {
            @Nullable
            @Override
            public String getFormattingString() {
                return "\"%sense%\",\"%furigana_anki%\"";
            }
        },
        KanjiToReadingToEnglish("3: Kanji, Reading, English") {
            @Nullable
            @Override
            public String getFormattingString() {
                return "\"%kanji%\",\"" + (AedictApp.getConfig().isExportFurigana() ? "%furigana_anki%" : "%reading%") + "\",\"%sense%\"";
            }
        },
        EnglishToKanjiToReading("3: English, Kanji, Reading") {
            @Nullable
            @Override
            public String getFormattingString() {
                return "\"%sense%\",\"%kanji%\",\"" + (AedictApp.getConfig().isExportFurigana() ? "%furigana_anki%" : "%reading%") + "\"";
            }
        },
        /**
         * Returns the user's configured format, which may be null or blank; exportToAnkiCSV drops
         * such entries from the choices.
         */
        Custom("?: Custom") {
            @Nullable
            @Override
            public String getFormattingString() {
                return AedictApp.getConfig().getCustomExportFormat();
            }
        };
        @NonNull
        public final String caption;

        ExportFormat(@NonNull String caption) {
            this.caption = caption;
        }

        /**
         * @return string which can be parsed by {@link EntryVariable.Formatter#parse(String)}
         */
        @Nullable
        public abstract String getFormattingString();
    }


    /**
     * The five fixed formats return non-blank constants, so the option list handed to
     * showExportDialog is never empty even when the custom format is unset.
     */
    private void exportToAnkiCSV() {
        final List<Option<String>> formattingStrings = new ArrayList<>();
        for (ExportFormat e : ExportFormat.values()) {
            final String formatting = e.getFormattingString();
            if (!MiscUtils.isBlank(formatting)) {
                formattingStrings.add(new Option<>(e.caption, formatting));
            }
        }
        showExportDialog(activity, "Select the CSV format", formattingStrings, new EntryRefListExporter(getEntries()));
    }

    /**
     * Static and tied to IExporter rather than to this instance's entries, so any exporter can be
     * run through the same format chooser and async task.
     */
    public static void showExportDialog(@NonNull final FragmentActivity activity, @NonNull String title, @NonNull final List<Option<String>> formattingStrings, @NonNull final IExporter exporter) {
        Check.requireNotNull(activity);
        Check.requireNotNull(exporter);
        Check.requireNotNull(formattingStrings);
        if (formattingStrings.isEmpty())
            throw new IllegalArgumentException("Parameter formattingStrings: invalid value " + formattingStrings + ": must not be empty");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            // Starts at the first option to match the item pre-checked at index 0 below, so
            // pressing a button without touching the list exports in the first format.
            private String format = formattingStrings.get(0).getValue();

            @Override
            public void onClick(DialogInterface di, int position) {
                // List taps pass their index, which is zero or more, while buttons pass the
                // negative BUTTON_* constants; only the neutral button sets saveToFile, so the
                // positive one sends to apps.
                if (position >= 0) {
                    format = formattingStrings.get(position).getValue();
                } else { // a button was pressed: export
                    di.dismiss();
                    new ExportToCSVAsyncTask(activity, exporter, EntryVariable.Formatter.Companion.parse(format), position == DialogInterface.BUTTON_NEUTRAL)
                            .execute();
                }
            }
        };
        builder.setSingleChoiceItems(OptionsKt.getLabels(formattingStrings), 0, onClickListener);
        builder.setPositiveButton("Send to apps", onClickListener);
        builder.setNeutralButton("Save to disk", onClickListener);
        // The builder is handed over here; killOnActivityDestroy creates and shows the dialog,
        // and dismisses it when the activity is destroyed.
        DialogUtils.killOnActivityDestroy(activity, builder);
    }

    /**
     * Lets a caller check whether an item belongs to this exporter without an instance; the ids
     * must match those in onMenuItemClicked.
     */
    public static boolean handles(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_export_anki_csv:
            case R.id.action_send_as_flashcard:
            case R.id.action_export_to_ankidroid:
            case R.id.action_export_share:
                return true;
            default:
                return false;
        }
    }

    /**
     * Available only if AddContentApi names a package and the package manager can resolve it; a
     * null name or NameNotFoundException yields false.
     */
    private boolean isAnkiDroidInstantAPIAvailable() {
        final PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        try {
            final String name = AddContentApi.getAnkiDroidPackageName(activity);
            if (name == null) return false;
            packageManager.getApplicationInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Prefers a direct AnkiDroid export and falls back to a plain share when the AnkiDroid API is
     * not available.
     */
    public void export() {
        if (isAnkiDroidInstantAPIAvailable()) addDirectlyToAnkiDroid();
        else share();
    }

    /**
     * Returns true if there is an application installed which is able to figure out that an Intent
     * represents a flashcard, if that intent is {@link #INTENT_ACTION_FLASHCARD}.
     *
     * @return see above.
     */
    private boolean isFlashcardApplicationInstalled() {
        // Counts the components that listen for INTENT_ACTION_FLASHCARD; any count above zero
        // means some app can receive the card.
        return Views.getIntentListenerCount(activity, INTENT_ACTION_FLASHCARD) > 0;
    }

    /**
     * Only the first entry is sent. Colons are removed from both sides so the single joining colon
     * separates them; for example, front "猫" and back "cat: animal" give "[default]" followed by a
     * line "cat animal:猫".
     */
    private void sendAsFlashcard() {
        final String[] frontBack = AedictApp.getConfig().getFlashcardFormat().getFrontBack(getEntries().get(0).ref);
        final String targetText = "[default]" + '\n' + frontBack[1].replace(":", "") + ":" + frontBack[0].replace(":", "");
        final Intent intent = new Intent(INTENT_ACTION_FLASHCARD);
        intent.putExtra("SOURCE_TEXT", ANKI_IDENTIFIER);
        intent.putExtra("TARGET_TEXT", targetText);
        log.debug("Sending flashcard: " + targetText);
        Views.sendTo(activity, intent, "Send Flashcard", false);
    }

    /**
     * Like sendAsFlashcard, this uses only the first entry, via shareIntentBuilder.
     */
    private void share() {
        final Intent intent = shareIntentBuilder().getIntent();
        Views.sendTo(activity, intent, "Send Flashcard", false);
    }

    @NonNull
    private ShareCompat.IntentBuilder shareIntentBuilder() {
        // The back side of the card becomes the share text and the front side becomes the subject.
        final String[] frontBack = AedictApp.getConfig().getFlashcardFormat().getFrontBack(getEntries().get(0).ref);
        return ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(frontBack[1])
                .setSubject(frontBack[0]);
    }

    /**
     * Before Marshmallow permissions are granted at install time, so no runtime check is needed.
     */
    private boolean shouldRequestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        // checking for permission
        return ContextCompat.checkSelfPermission(activity, "com.ichi2.anki.permission.READ_WRITE_DATABASE") != PackageManager.PERMISSION_GRANTED;
    }

    private void addDirectlyToAnkiDroid() {
        // Without the AnkiDroid database permission it only requests the permission and returns,
        // so nothing is exported on this call.
        if (shouldRequestPermission()) {
            ActivityCompat.requestPermissions(activity, new String[]{"com.ichi2.anki.permission.READ_WRITE_DATABASE"}, 0);
            return;
        }
        try {
            // A single entry opens the editor dialog; several entries go to the configured deck
            // (trimmed) or, when none is configured, to a deck chooser.
            if (getEntries().size() == 1) {
                ExportEditorDialog2Kt.exportEditorDialog(activity, getEntries().get(0));
            } else {
                String deckName = AedictApp.getConfig().getAnkiDroidDeckName();
                if (!MiscUtils.isBlank(deckName)) {
                    new AnkiDroidConfig.ExportAnkiDroidAsyncTask(activity, getEntries(), deckName.trim()).execute();
                } else {
                    // show deck selection dialog
                    final List<Option<String>> opts = getDecks();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Select Deck");
                    builder.setItems(OptionsKt.getLabels(opts), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String deck = opts.get(which).getValue();
                            // A null value marks the "New Deck ..." option that getDecks puts at
                            // index 0.
                            if (deck == null) {
                                // ask for a new deck name, then export into that deck
                                new DialogUtils(activity).showStringEditDialog("Create New Deck", "Deck Name", "Aedict 3", new DialogUtils.OnValueSubmit() {
                                    @Override
                                    public void submit(String value) {
                                        new AnkiDroidConfig.ExportAnkiDroidAsyncTask(activity, getEntries(), value).execute();
                                    }
                                });
                            } else {
                                // Deck was selected, export into that deck
                                new AnkiDroidConfig.ExportAnkiDroidAsyncTask(activity, getEntries(), deck).execute();
                            }
                        }
                    });
                    builder.show();
                }
            }
        } catch (Exception e) {
            log.error("Failed to export to AnkiDroid", e);
            new DialogUtils(activity).showErrorDialog("Failed to export to AnkiDroid: " + toString(e));
        }
    }

    /**
     * Returns the list of flashcard decks. The first item is the "Create New Deck" item, with no value; the rest
     * of the options are the deck names, with values set.
     *
     * @return see above.
     */
    @NonNull
    static List<Option<String>> getDecks() {
        final List<Option<String>> opts = new ArrayList<>();
        opts.add(new Option<String>("New Deck ...", null, null));
        // Deck names are copied into a new list before sorting, so the source collection is not
        // reordered.
        final List<String> decks = new ArrayList<String>(AnkiDroidConfig.getDeckNames());
        // Sorting ignores case, so "anki" and "Basic" sort as a, b rather than uppercase first.
        Collections.sort(decks, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        for (String d : decks)
            opts.add(new Option<String>(d, d, null));
        return opts;
    }

    /**
     * Returns an entry in a style which is parsable by non-Aedicts. Compare to {@link EntryVariable.Processor}.
     *
     * @param entries the entries to send to the external application.
     * @return the entries, parsable by non-Aedicts.
     */
    @NonNull
    public static Intent createResultIntent(List<EntryInfo> entries) {
        final Intent result = new Intent("sk.quabevan.aedict3.action.ACTION_RESULT");
        final EntryVariable.Processor processor = new EntryVariable.Processor(AedictApp.getConfig().getDisplayRomanization(), null, new EntryVariableContext());
        result.putExtra("result", processor.export(entries, false));
        return result;
    }

    @NonNull
    static String toString(@NonNull Throwable e) {
        String msg = e.toString();
        if (e instanceof SecurityException) {
            msg += ". This means that Android rejected Aedict to send stuff to AnkiDroid. " +
                    "This is probably a bug in Android, please uninstall and install Aedict back, that should solve this issue. If not, please check " +
                    "security permission settings for Aedict App on your phone, and please make sure that the 'com.ichi2.anki.permission.READ_WRITE_DATABASE' permission is allowed for Aedict. " +
                    "Also read https://tracker.example/issues/723 for more details. ";
        }
        return msg;
    }

    /**
     * The three configuration values are captured once in the instance initializer, so one export
     * uses consistent settings; notepad categories and tags are looked up from user data on every
     * call.
     */
    public static final class EntryVariableContext implements EntryVariable.Context {
        @NonNull
        private final Language dictLang;
        @NonNull
        private final Language samplesDictLang;
        @NonNull
        private final String customExportSeparator;

        {
            dictLang = AedictApp.getConfig().getDictLang();
            samplesDictLang = AedictApp.getConfig().getSamplesDictLang();
            customExportSeparator = AedictApp.getConfig().getCustomExportSeparator();
        }

        @NonNull
        @Override
        public Language getDictLang() {
            return dictLang;
        }

        @NonNull
        @Override
        public Language getSamplesDictLang() {
            return samplesDictLang;
        }

        @NonNull
        @Override
        public String getCustomExportSeparator() {
            return customExportSeparator;
        }

        @NonNull
        @Override
        public String getNotepadCategory(@NonNull EntryInfo entry) {
            final List<NotepadCategoryDB> list = AedictApp.getUserData().getNotepad().findEntry(entry.ref, false);
            // Entries in no notepad category yield an empty string; when an entry is in several
            // categories, only the first is used.
            if (list.isEmpty()) return "";
            return list.get(0).getName();
        }

        @NonNull
        @Override
        public String getTag(@NonNull EntryInfo entry) {
            final TagsDB.Tag tag = AedictApp.getUserData().getTags().get(entry.ref);
            // Missing tags and tags without text both yield an empty string; tag text is trimmed.
            if ((tag == null) || (tag.getText() == null)) return "";
            return tag.getText().trim();
        }

        @Override
        public Integer getTagColor(@NonNull EntryInfo entry) {
            TagsDB.Tag tag = AedictApp.getUserData().getTags().get(entry.ref);
            // Unlike the other lookups this may return null, which is the result for an untagged
            // entry.
            return tag == null ? null : tag.getColor();
        }

        @NonNull
        @Override
        public String formatDeinflections(@NonNull EntryInfo entry) {
            // share the code with AbstractEntryRefListView
            final StringBuilder sb = new StringBuilder();
            // Deinflections are rendered by the same function the entry list view uses, so
            // exported text matches the on-screen form.
            AbstractEntryRefListViewKt.formatTo(entry.deinflections, sb);
            return sb.toString();
        }
    }

    private void updateShareAction() {
    }
}
