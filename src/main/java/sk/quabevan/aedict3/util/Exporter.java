/*
 * Builds exports of dictionary entries and hands them to other apps or to disk. showExportDialog
 * shows a single-choice list of formatting strings. Its listener remembers the chosen format; on
 * either button it writes the entries through an IExporter into a UTF-8 temp file, then sends that
 * file with ACTION_SEND or copies it to a file the user picks. exportToAnkiCSV fills that dialog
 * from ExportFormat and wraps the entries in an EntryRefListExporter. The flashcard methods and
 * createResultIntent put entry data into intent extras, and each EntryVariable.Processor is closed
 * in a finally block after use.
 */
package sk.quabevan.aedict3.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.MyFileChooserDialog;
import sk.quabevan.aedict3.util.android.Options;
import sk.quabevan.aedict3.util.android.Views;

public class Exporter {

	/**
	 * Sent as SOURCE_TEXT in the single-flashcard intent built by sendAsFlashcard.
	 */
	private static final String ANKI_IDENTIFIER = "Aedict Notepad";
	/**
	 * Action for one flashcard; isFlashcardApplicationInstalled also checks for it.
	 */
	private static final String INTENT_ACTION_FLASHCARD = "org.openintents.action.CREATE_FLASHCARD";

	private static final Logger log = LoggerFactory.getLogger(Exporter.class);
	/**
	 * Action for a batch of flashcards, used by sendAsFlashcardEx.
	 */
	private static final String INTENT_ACTION_FLASHCARDS = "org.openintents.action.CREATE_FLASHCARDS";

	/**
	 * Requires a non-empty option list and throws IllegalArgumentException otherwise; caption is
	 * not checked. The dialog is built here and handed to DialogUtils, and the export runs later
	 * from the click listener.
	 */
	public static void showExportDialog(final @NotNull FragmentActivity a, @NotNull String caption,
			final @NotNull Options<String> formattingStrings, final @NotNull IExporter exporter) {
		Check.requireNotNull(a);
		Check.requireNotNull(exporter);
		Check.requireNotNull(formattingStrings);
		if (formattingStrings.isEmpty()) {
			throw new IllegalArgumentException("Parameter formattingStrings: invalid value " + formattingStrings + ": must not be empty");
		}
		AlertDialog.Builder b = new AlertDialog.Builder(a);
		b.setTitle(caption);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			private String format = formattingStrings.get(0);

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// List item clicks pass their index (0 or more) and only record the choice,
				// leaving the dialog open; the buttons pass negative constants and start the
				// export.
				if (which >= 0) {
					format = formattingStrings.get(which);
				} else
					try {
						dialog.dismiss();
						// The export runs on the click thread. Any failure, including an
						// unparsable custom format, is caught below, logged and shown as a toast.
						File file = export(EntryVariable.Formatter.parse(format));
						if (which == Dialog.BUTTON_NEUTRAL) {
							saveToFile(file);
						} else if (which == Dialog.BUTTON_POSITIVE) {
							sendAsIntent(file);
						}
					} catch (Throwable e) {
						log.error("Failed to export stuff to " + exporter, e);
						AedictApp.toast("Failed to export: " + e);
					}
			}

			private @NotNull
			File export(@NotNull EntryVariable.Formatter f) throws IOException {
				long start = System.currentTimeMillis();
				// The file name is fixed, so each export overwrites the previous output.csv in the
				// temp directory.
				File temp = new File(AedictApp.tmpdir(Exporter.class), "output.csv");
				Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"));
				try {
					IRomanization r = AedictApp.getConfig().getDisplayRomanization();
					EntryVariable.Processor p = new EntryVariable.Processor(r, f);

					// The nested finally blocks close the processor first and then the writer.
					// Both are closed even if the exporter throws, and the exception still reaches
					// onClick.
					try {
						exporter.export(w, p);
					} finally {
						MiscUtils.closeQuietly(p);
					}
				} finally {
					MiscUtils.closeQuietly(w);
				}
				// Runs after the writer is closed, so the logged length includes all buffered
				// output.
				log.info("Exported stuff in " + (System.currentTimeMillis() - start) + "ms to " + temp + ", file size " + temp.length());
				return temp;
			}

			private void sendAsIntent(File file) throws IOException {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/csv");
				intent.putExtra(Intent.EXTRA_SUBJECT, "Aedict Anki CSV");
				// Files under 0x10000 (65536) bytes are sent inline as EXTRA_TEXT, while larger
				// ones are sent as a file Uri in EXTRA_STREAM. For example, a 40000-byte export
				// goes as text and a 70000-byte one as a stream.
				if (file.length() < 0x10000) {
					String contents = MiscUtils.readFully(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					intent.putExtra(Intent.EXTRA_TEXT, contents);
				} else {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				}

				Views.sendTo(a, intent, "Export Anki CSV to", true);
			}

			// The chooser lets the user create a new file and asks for confirmation. The listener
			// copies the already written temp file to the selected path, so no new export happens
			// here.
			private void saveToFile(final File file) {
				final MyFileChooserDialog dialog = new MyFileChooserDialog(a);
				dialog.setCanCreateFiles(true);
				dialog.setShowConfirmation(true, true);
				dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
					@Override
					public void onFileSelected(Dialog source, File selection) {
						source.dismiss();
						try {
							MiscUtils.copy(file, selection);
							AedictApp.toast("CSV exported to " + selection.getAbsoluteFile());
						} catch (Throwable e) {
							log.error("Failed to export stuff to " + exporter, e);
							AedictApp.toast("Failed to export: " + e);
						}
					}

					@Override
					public void onFileSelected(Dialog source, File folder, String name) {
						// The folder-plus-name variant delegates to the single-file variant, so
						// copying and error reporting live in one place.
						onFileSelected(source, new File(folder, name));
					}
				});
				DialogUtils.killOnActivityDestroy(a, dialog).show();
			}
		};
		// The same listener handles list clicks and both buttons; the initial check on item 0
		// matches the listener's default format.
		b.setSingleChoiceItems(formattingStrings.getLabels(), 0, listener);
		b.setPositiveButton("Send to apps", listener);
		b.setNeutralButton("Save to disk", listener);
		// The builder is handed over; killOnActivityDestroy creates and shows the dialog.
		DialogUtils.killOnActivityDestroy(a, b);
	}

	/**
	 * Lets the user pick a CSV format and exports the entries as Anki CSV, either sent to other apps or saved to disk.
	 */
	public static void exportToAnkiCSV(final @NotNull FragmentActivity a, final @NotNull EntryRef.EntryRefList entries) {
		// Empty entry lists are rejected before any dialog is shown.
		if (entries.getRefs().isEmpty()) {
			throw new IllegalArgumentException("Parameter entries: invalid value " + entries + ": must not be empty");
		}
		Options<String> items = new Options<String>();

		for (ExportFormat format : ExportFormat.values()) {
			String f = format.getFormattingString();
			// Only Custom can yield a blank string, because the other five formats always return
			// text. Skipping it when blank keeps the list non-empty, as showExportDialog requires.
			if (!MiscUtils.isBlank(f)) {
				items.add(format.caption, f);
			}
		}

		showExportDialog(a, "Select the CSV format", items, new EntryRefListExporter(entries));
	}

	/**
	 * Implementations write the entries to the given writer using the processor. The caller owns
	 * both and closes them afterwards.
	 */
	public static interface IExporter {
		void export(@NotNull Writer file, @NotNull EntryVariable.Processor p) throws IOException;
	}

	/**
	 * With the Custom flashcard format, all entries go as one batch through sendAsFlashcardEx;
	 * otherwise only the first entry is sent.
	 */
	public static void sendAsFlashcard(final @NotNull Activity activity, @NotNull EntryRef.EntryRefList entries) {
		Config.FlashcardFormat format = AedictApp.getConfig().getFlashcardFormat();
		if (format == Config.FlashcardFormat.Custom) {
			sendAsFlashcardEx(activity, entries);
		} else {
			// The empty check only guards the single-card path, which reads element 0.
			if (entries.getRefs().isEmpty()) {
				throw new IllegalArgumentException("Parameter entries: invalid value " + entries + ": empty");
			}

			// send the first word
			EntryRef entry = entries.getRefs().get(0);

			String[] frontBack = format.getFrontBack(entry);
			// Colons are stripped from both parts because a colon separates them in the text. For
			// example, {"a:b", "c"} becomes "[default]\nc:ab", with element 1 before element 0.
			String text = "[default]\n" + frontBack[1].replace(":", "") + ":" + frontBack[0].replace(":", "");

			Intent intent = new Intent(INTENT_ACTION_FLASHCARD);
			intent.putExtra("SOURCE_TEXT", ANKI_IDENTIFIER);
			intent.putExtra("TARGET_TEXT", text);

			log.debug("Sending flashcard: " + text);

			Views.sendTo(activity, intent, "Send Flashcard", false);
		}
	}

	/**
	 * The processor gets a null formatter because it is only used through toCache here. Each entry
	 * becomes one note map, and all notes travel in a single intent.
	 */
	public static void sendAsFlashcardEx(final @NotNull Activity activity, @NotNull EntryRef.EntryRefList entries) {
		long start = System.currentTimeMillis();

		EntryVariable.Processor p = new EntryVariable.Processor(AedictApp.getConfig().getDisplayRomanization(),
				null);

		try {
			List<Map<String, Serializable>> notes = new ArrayList<Map<String, Serializable>>();

			for (EntryRef ref : entries.getRefs()) {
				EntryVariable.Cache cache = p.toCache(ref);

				Map<String, Serializable> note = new HashMap<String, Serializable>();

				note.put("SOURCE_TEXT", cache.get(EntryVariable.Kanji));
				note.put("TARGET_TEXT", cache.get(EntryVariable.Sense));

				// Without an example sentence, the three example slots in OPTIONAL_PARAMETERS are
				// empty strings, so the array always has 11 elements in a fixed order.
				EntryVariable.Cache example = cache.findExampleSentence();
				note.put("OPTIONAL_PARAMETERS", new String[] {
						cache.get(EntryVariable.Reading),
						cache.get(EntryVariable.Strokes),
						cache.get(EntryVariable.Skip),
						cache.get(EntryVariable.Radical),
						cache.get(EntryVariable.Grade),
						cache.get(EntryVariable.Parts),
						example == null ? "" : example.get(EntryVariable.Kanji),
						example == null ? "" : example.get(EntryVariable.Sense),
						example == null ? "" : example.get(EntryVariable.Reading),
						cache.get(EntryVariable.GrammarCodes),
						cache.get(EntryVariable.Furigana),
				});

				notes.add(note);
			}

			Intent intent = new Intent(INTENT_ACTION_FLASHCARDS);
			// The list is an ArrayList of HashMaps, so it can be passed through the Serializable
			// putExtra overload; VERSION marks the layout of the notes.
			intent.putExtra("NOTES", (Serializable) notes);
			intent.putExtra("VERSION", 1);
			Views.sendTo(activity, intent, "Send Flashcards", false);

			log.info("Sent Intent " + INTENT_ACTION_FLASHCARDS + " with " + entries.getRefs().size() + " entries, took "
					+ (System.currentTimeMillis() - start) + "ms");
		} finally {
			MiscUtils.closeQuietly(p);
		}
	}

	/**
	 * True when at least one activity on the device handles the single-flashcard action.
	 */
	public static boolean isFlashcardApplicationInstalled(@NotNull Activity a) {
		return Views.getIntentListenerCount(a, INTENT_ACTION_FLASHCARD) > 0;
	}

	/**
	 * Writes one line per entry, formatted by the processor and ending in "\n".
	 */
	public static class EntryRefListExporter implements IExporter {
		private final @NotNull
		EntryRef.EntryRefList entries;

		public EntryRefListExporter(@NotNull EntryRef.EntryRefList entries) {
			super();
			this.entries = entries;
		}

		@Override
		public void export(@NotNull Writer file, @NotNull EntryVariable.Processor p) throws IOException {
			for (EntryRef entry : entries.getRefs()) {
				file.append(p.format(entry) + "\n");
			}
		}
	}

	/**
	 * Each constant pairs a caption shown in the export dialog with a CSV template of %variable%
	 * placeholders. The template is built on every call, so it follows the current configuration.
	 */
	public static enum ExportFormat {
		KanjiToReadingEnglish("2: Kanji, Reading+English") {
			@Override
			public String getFormattingString() {
				// Reading and sense share the second column. With furigana export off this gives
				// "%kanji%","%reading%: %sense%".
				return "\"%kanji%\",\"" + (AedictApp.getConfig().isExportFurigana() ? "%furigana%" : "%reading%") + ": %sense%\"";
			}
		},

		KanjiReadingToEnglish("2: Kanji+Reading, English") {
			@Override
			public String getFormattingString() {
				// This template always uses furigana, whatever the furigana export setting.
				return "\"%furigana%\",\"%sense%\"";
			}
		},

		EnglishToKanjiReading("2: English, Kanji+Reading") {
			@Override
			public String getFormattingString() {
				return "\"%sense%\",\"%furigana%\"";
			}
		},

		KanjiToReadingToEnglish("3: Kanji, Reading, English") {
			@Override
			public String getFormattingString() {
				return "\"%kanji%\",\"" + (AedictApp.getConfig().isExportFurigana() ? "%furigana%" : "%reading%") + "\",\"%sense%\"";
			}
		},

		EnglishToKanjiToReading("3: English, Kanji, Reading") {
			@Override
			public String getFormattingString() {
				return "\"%sense%\",\"%kanji%\",\"" + (AedictApp.getConfig().isExportFurigana() ? "%furigana%" : "%reading%")
						+ "\"";
			}
		},

		Custom("?: Custom") {
			@Override
			public String getFormattingString() {
				// Comes straight from configuration and may be blank; exportToAnkiCSV skips it
				// then.
				return AedictApp.getConfig().getCustomExportFormat();
			}
		};

		public final @NotNull
		String caption;

		private ExportFormat(@NotNull String caption) {
			this.caption = caption;
		}

		public abstract String getFormattingString();
	}

	/**
	 * Each entry becomes a map from variable name to value for every EntryVariable except
	 * Examples. An empty list yields an intent with an empty result list.
	 */
	public static @NotNull
	Intent createResultIntent(@NotNull List<EntryRef> entries) {
		long start = System.currentTimeMillis();

		Intent intent = new Intent("sk.quabevan.aedict3.action.ACTION_RESULT");

		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>(entries.size());

		EntryVariable.Processor p = new EntryVariable.Processor(AedictApp.getConfig().getDisplayRomanization(),
				null);

		try {
			for (EntryRef ref : entries) {

				EntryVariable.Cache cache = p.toCache(ref);

				Map<String, String> note = new HashMap<String, String>();

				for (EntryVariable var : EntryVariable.values()) {
					if (var != EntryVariable.Examples) {
						note.put(var.name, cache.get(var));
					}
				}

				result.add(note);
			}

			log.info("Created response Intent with " + entries.size() + " entries, took " + (System.currentTimeMillis() - start) + "ms");
		} finally {
			// The processor is closed before the list is attached, since the maps already hold
			// plain strings.
			MiscUtils.closeQuietly(p);
		}
		intent.putExtra("result", result);

		return intent;
	}
}
