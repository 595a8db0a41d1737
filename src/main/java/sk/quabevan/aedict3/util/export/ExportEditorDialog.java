/*
 * Builds and shows a dialog where the user edits the exported fields of one dictionary entry and
 * then sends them to AnkiDroid as a single card. The constructor computes the entry's variable map
 * once, then wires up the deck spinner, the furigana multi-select and one Row per editable field.
 * Each Row registers itself in rows under its variable name. On Save, every Row writes its text
 * back into entryMap, and the selected furiganas overwrite the FuriganaAnki, Kanji and Reading
 * values. The map then goes to AnkiDroidConfig with the chosen deck, or with a deck name the user
 * types in.
 */
package sk.quabevan.aedict3.util.export;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.EntryVariable;
import sk.quabevan.aedict.dict.DictKt;
import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.RubyFurigana;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.search.ExamplesQuery;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.JpLocaleTextView;
import sk.quabevan.aedict3.util.android.MultiSpinner;
import sk.quabevan.aedict3.util.android.Option;
import sk.quabevan.aedict3.util.android.OptionsKt;
import sk.quabevan.aedict3.util.android.Snack;

public final class ExportEditorDialog {
	@NotNull
	private final FragmentActivity activity;
	@NotNull
	private final EntryInfo entry;
	@NotNull
	private final Map<String, String> entryMap;
	@NotNull
	private final AlertDialog.Builder builder;
	@NotNull
	private final View contents;
	@NotNull
	private final Spinner deck;
	@NotNull
	private final List<Option<String>> decks;

	@NotNull
	private List<RubyFurigana> furiganas;

	@NotNull
	private final Map<String, Row> rows = new HashMap<String, Row>();

	static void show(@NotNull FragmentActivity activity, @NotNull EntryInfo entry) {
		new ExportEditorDialog(activity, entry).show();
	}
	
	private ExportEditorDialog(@NotNull final FragmentActivity activity, @NotNull EntryInfo entry) {
		this.activity = activity;
		this.entry = entry;
		EntryVariable.Processor processor = new EntryVariable.Processor(AedictApp.getConfig().getDisplayRomanization(), null, new Exporter2.EntryVariableContext());
		// Only one entry is exported, so get(0) takes its sole variable map.
		entryMap = processor.export(Collections.singletonList(entry), true).get(0);
		final Context themedContext = new ContextThemeWrapper(activity, AedictApp.getConfig().isLightTheme() ? R.style.Aedict_Theme_Light : R.style.Aedict_Theme_Dark);
		builder = new AlertDialog.Builder(themedContext);
		contents = ((LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.export_editor, null);
		builder.setView(contents);

		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// An empty selection returns before any Row is committed or anything is exported.
				if (furiganas.isEmpty()) {
					Snack.Companion.toast("Please select at least one kanji/reading");
					return;
				}

				// Copies each row's edited text into entryMap so the export sees the user's
				// changes.
				for (Row row : rows.values()) {
					row.commit();
				}

				entryMap.put(EntryVariable.FuriganaAnki.getVname(), MiscUtils.join(getFuriganasFormattedAnki(), ", "));
				// Linked sets drop duplicates but keep selection order; for example, two
				// selections with the same kanji and different readings yield one kanji and two
				// readings.
				LinkedHashSet<String> kanjis = new LinkedHashSet<String>();
				LinkedHashSet<String> readings = new LinkedHashSet<String>();
				for (RubyFurigana furigana : furiganas) {
					if (furigana.getKanji() != null) {
						kanjis.add(furigana.getKanji());
					}
					readings.add(furigana.getReading());
				}
				// Kana-only selections have no kanji, so the readings are reused as the Kanji
				// value rather than leaving it empty.
				if (kanjis.isEmpty()) {
					kanjis.addAll(readings);
				}
				entryMap.put(EntryVariable.Kanji.getVname(), MiscUtils.join(kanjis, ", "));
				entryMap.put(EntryVariable.Reading.getVname(), MiscUtils.join(readings, ", "));

				dialog.dismiss();

				String deckName = getDeck();
				// A deck option with no value means a new deck: the user is asked for a name,
				// prefilled "Aedict 3", and the card is added only once that name is submitted.
				if (deckName == null) {
					new DialogUtils(activity).showStringEditDialog("Create New Deck", "Deck Name", "Aedict 3", new DialogUtils.OnValueSubmit() {
						@Override
						public void submit(@NotNull String value) {
							AnkiDroidConfig.addCardsToAnkiDroid(activity, value, Collections.singletonList(entryMap));
						}
					});
				} else {
					AnkiDroidConfig.addCardsToAnkiDroid(activity, deckName, Collections.singletonList(entryMap));
				}
			}
		});

		deck = (Spinner) contents.findViewById(R.id.deck);
		decks = Exporter2.getDecks(activity);
		// The last exported deck is preselected only if it is still in the list; a negative index
		// becomes null, meaning no preselection.
		Integer preselect = null;
		String lastExportedDeck = AedictApp.getConfig().getAnkiDroidLastExportedDeckName();
		if (!MiscUtils.isBlank(lastExportedDeck)) {
			preselect = OptionsKt.indexOf(decks, lastExportedDeck);
			if (preselect < 0) {
				preselect = null;
			}
		}
		OptionsKt.fillTo(decks, deck, preselect, null);

		final List<Option<RubyFurigana>> furigana = new ArrayList<Option<RubyFurigana>>();
		for (RubyFurigana rf : entry.ref.getRubyFuriganas()) {
			furigana.add(new Option<RubyFurigana>(rf.format(RubyFurigana.FORMATTER_ANKI), rf));
		}
		MultiSpinner furiganaSpinner = (MultiSpinner) contents.findViewById(R.id.furigana);
		boolean[] selected = new boolean[furigana.size()];
		// The first furigana starts selected so that furiganas is non-empty from the start; this
		// requires the entry to have at least one ruby furigana.
		selected[0] = true;
		furiganas = OptionsKt.getSelected(furigana, selected);
		furiganaSpinner.setItems(OptionsKt.getLabelsAsList(furigana), null, selected, new MultiSpinner.MultiSpinnerListener() {
			@Override
			public void onItemsSelected(@NotNull boolean[] selected) {
				furiganas = OptionsKt.getSelected(furigana, selected);
			}
		});

		// Each Row constructor adds itself to rows, so the instances need no variable; the Tag row
		// gets no add button and therefore no suggestions.
		new Row(R.id.customNotes, R.id.customNotesPlus, "CustomNotes");
		new Row(R.id.sense, R.id.sensePlus, EntryVariable.SenseNoFlags);
		new Row(R.id.examples, R.id.examplesPlus, EntryVariable.Examples);
		new Row(R.id.tag, null, EntryVariable.Tag);
	}

	@NotNull
	private List<String> getFuriganasFormattedAnki() {
		List<String> list = new ArrayList<String>(furiganas.size());
		for (RubyFurigana rf : furiganas) {
			list.add(rf.format(RubyFurigana.FORMATTER_ANKI));
		}
		return list;
	}

	@Nullable
	private String getDeck() {
		// Uses the spinner position as an index into decks, so the spinner must list the options
		// in the same order.
		return decks.get(deck.getSelectedItemPosition()).getValue();
	}

	private void show() {
		builder.show();
	}

	/**
	 * Binds one EditText to one entryMap key, with an optional button that appends picked
	 * suggestions to the text.
	 */
	private class Row {
		private final @NotNull String key;
		private final @NotNull EditText editText;
		private final @Nullable ImageView addBtn;
		private @Nullable List<Option<String>> options;

		private Row(@IdRes int edit, @IdRes Integer add, @NotNull EntryVariable ev) {
			this(edit, add, ev.getVname());
		}

		private Row(@IdRes int edit, @IdRes Integer add, @NotNull final String key) {
			rows.put(key, this);
			this.key = key;
			editText = (EditText) contents.findViewById(edit);
			JpLocaleTextView.init(editText);
			editText.setText(entryMap.get(key));
			addBtn = (ImageView) (add == null ? null : contents.findViewById(add));
			if (addBtn != null) {
				addBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Suggestions are built on the first click and cached; a null result is
						// rebuilt on every click because options stays null.
						if (options == null) {
							options = getAddOptions(key);
						}
						if (options == null || options.isEmpty()) {
							Snack.Companion.toast("No options");
						} else {
							AlertDialog.Builder b = new AlertDialog.Builder(activity);
							b.setItems(OptionsKt.getLabels(options), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String text = editText.getText().toString();
									// Adds the ", " separator only when there is existing text;
									// for example, "abc" plus a pick of "x" gives "abc, x".
									if (!MiscUtils.isBlank(text)) {
										text += ", ";
									}
									text += options.get(which);
									editText.setText(text);
									// Puts the caret at the end of the appended text.
									editText.setSelection(editText.getText().toString().length());
								}
							});
							b.show();
						}
					}
				});
			}
		}

		public String getOriginalValue() {
			return entryMap.get(key);
		}

		public boolean isChanged() {
			return !getOriginalValue().equals(editText.getText().toString());
		}

		public void commit() {
			entryMap.put(key, editText.getText().toString());
		}

		@Nullable
		private List<Option<String>> getAddOptions(@NotNull String key) {
			List<Option<String>> list;
			IRomanization r = AedictApp.getConfig().getDisplayRomanization();
			EntryVariable.Context context = new Exporter2.EntryVariableContext();
			if (key.equals("CustomNotes")) {
				list = new ArrayList<Option<String>>();
				list.add(Option.of(EntryVariable.Kanji.read(entry, r, context)));
				list.add(Option.of(EntryVariable.Reading.read(entry, r, context)));
				for (String kanji : entry.ref.getKanjis()) {
					list.add(Option.of(r.toRomaji(kanji)));
				}
				for (String kanji : entry.ref.getReadings()) {
					list.add(Option.of(r.toRomaji(kanji)));
				}
			} else if (key.equals(EntryVariable.SenseNoFlags.getVname())) {
				list = new ArrayList<Option<String>>();
				list.add(new Option<String>("All", EntryVariable.SenseNoFlags.read(entry, r, context)));
				List<String> entries = entry.ref.getSenses().getAndPreferLang(AedictApp.getConfig().getDictLang());
				for (String s : entries) {
					list.add(Option.of(s));
				}
			} else if (key.equals(EntryVariable.Examples.getVname())) {
				list = new ArrayList<Option<String>>();
				// Any failure in the example search is rethrown unchecked, so it propagates out of
				// the click handler.
				try {
					ITermQuery query = ExamplesQuery.examplesFor(entry.ref, AedictApp.getConfig().getSamplesDictLang(), 20);
					if (query != null) {
						List<EntryInfo> examples = query.search(new AtomicBoolean());
						for (EntryInfo example : examples) {
							// Each example becomes its kanji, its reading and a one-line sense,
							// joined by the configured export separator.
							String value = DictKt.getJapaneseKanji(example) + AedictApp.getConfig().getCustomExportSeparator() + example.ref.getJapaneseReading(r) + AedictApp.getConfig().getCustomExportSeparator() + example.ref.getSenseOneLiner(AedictApp.getConfig().getSamplesDictLang(), false);
							list.add(Option.of(value));
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			} else {
				list = null;
			}
			return list;
		}
	}
}
