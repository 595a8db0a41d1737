/*
 * Renders one JMDict entry as a vertical list of rows. Each group of kanji spellings that share
 * the same kanji info and readings gets one row per distinct reading-info set, showing the kanji,
 * the romanized readings and info labels; after those come one row per sense with part of speech
 * and glosses. The entry travels in the fragment arguments written by factory and is re-read
 * through getEntry on every use. update rebuilds all rows and runs on resume, on a romaji setting
 * change and on a notepad/tag change; the storage listener is registered in onResume and removed
 * in onPause.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.DictCode;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.inflection.InflectorKt;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.EdictEntryDetailActivity;
import sk.quabevan.aedict3.NotepadActivity;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.cloud.FileStorage;
import sk.quabevan.aedict3.jlptquiz.InflectionQuizActivity;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.Exporter;
import sk.quabevan.aedict3.util.ShowRomaji2;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.SpanStringBuilder;
import sk.quabevan.aedict3.util.android.TTS;
import sk.quabevan.aedict3.util.android.Views;

public class JMDictEntryFragment extends Fragment implements ShowRomaji2.RomajiListener, FileStorage.OnNotepadTagsChangedListener
{
	private static final Logger log = LoggerFactory.getLogger(JMDictEntryFragment.class);

	private static final String KEY_ENTRY = "entry";

	@NotNull
	private EntryRef getEntry()
	{
		// The bundle is filled by factory under the same key; nothing is cached, so every call
		// deserializes it again.
		final EntryRef e = (EntryRef) getArguments().getSerializable(KEY_ENTRY);
		Check.requireNotNull(e, "entry not provided");
		// Code below dereferences jmDictEntry right after getEntry, relying on this check.
		Check.requireNotNull(e.jmDictEntry, "Parameter entry: invalid value " + e + ": expected JMDict Entry");
		return e;
	}

	private boolean isLaunchDictEntryActivityOnClick()
	{
		return getArguments().getBoolean("launchDictEntryActivityOnClick");
	}

	/**
	 * Validates eagerly so a non-JMDict ref fails when the factory is built, not later when the
	 * fragment is created; the boolean is stored under the key read by
	 * isLaunchDictEntryActivityOnClick.
	 */
	public static FragmentFactory<JMDictEntryFragment> factory(@NotNull EntryRef entry, @Nullable String tag, boolean launchDictEntryActivityOnClick)
	{
		if (entry.jmDictEntry == null)
		{
			throw new IllegalArgumentException("Parameter entry: invalid value " + entry + ": expected JMDict Entry");
		}

		final Bundle b = new Bundle();
		b.putSerializable(KEY_ENTRY, entry);
		b.putBoolean("launchDictEntryActivityOnClick", launchDictEntryActivityOnClick);

		return FragmentFactory.create(JMDictEntryFragment.class, b, tag);
	}

	/**
	 * Clears and rebuilds every row, so repeated calls do not duplicate views; it needs the
	 * fragment view to exist because getContents reads getView.
	 */
	private void update()
	{
		final LinearLayout contents = getContents();
		contents.removeAllViews();

		final Config cfg = AedictApp.getConfig();
		final IRomanization rom = cfg.getDisplayRomanization();
		EntryRef entryRef = getEntry();
		final JMDictEntry entry = entryRef.jmDictEntry;
		//noinspection ConstantConditions
		assert entry != null;
		// Keys are value-compared groups, so kanji with equal info and equal readings collapse
		// into one key whose list holds all their spellings.
		Map<KanjiInfReading, List<String>> kanjiInfReadingListMap = groupByReadings(entry);
		// sanity check
		if (kanjiInfReadingListMap.isEmpty())
		{
			log.error("empty groupByReadings for entry " + entry);
		}
		for (Map.Entry<KanjiInfReading, List<String>> e : kanjiInfReadingListMap.entrySet())
		{
			// sanity check
			if (e.getKey().readings.isEmpty())
			{
				log.error("empty groupByReadings for entry "+entry);
			}
			// One row per reading-info set: a group whose readings fall into two info sets yields
			// two rows, each repeating the same kanji.
			for(Map.Entry<EnumSet<DictCode>, List<Reading>> enumSetListEntry: e.getKey().readings.entrySet())
			{
				final View view = getLayoutInflater(null).inflate(R.layout.jmdict_item_jp, contents, false);
				contents.addView(view);

				// The kanji label's common flag comes from the group's readings, not from the
				// kanji data, so a kanji with one common reading shows "kanji: (P) common".
				String inf = infToString(e.getKey().inf, e.getKey().isCommon());
				if (inf.length() != 0)
				{
					inf = "kanji: " + inf;
				}
				String readingInf = infToString(enumSetListEntry.getKey(),
					KanjiInfReading.isCommon(enumSetListEntry.getValue()));
				if (readingInf.length() != 0)
				{
					readingInf = "readings: " + readingInf;
					if (! inf.isEmpty())
					{
						readingInf = "; " + readingInf;
					}
				}
				// Example: "kanji: (P) common" plus "; readings: (x) y" gives "kanji: (P) common ;
				// readings: (x) y"; with no kanji info it trims to "readings: (x) y".
				inf = (inf+" "+readingInf).trim();

				TextView tvinf = (TextView) view.findViewById(R.id.inf);
				if (MiscUtils.isBlank(inf))
				{
					tvinf.setVisibility(View.GONE);
				}
				else
				{
					tvinf.setText(inf);
				}

				final SpanStringBuilder b = new SpanStringBuilder(getActivity());
				for (String s : e.getValue())
				{
					if (!b.isEmpty())
					{
						b.append(", ");
					}
					// Kanji are underlined only when the entry's own kanji data marks them common.
					final JMDictEntry.KanjiData k = entry.findByKanji(s);
					//noinspection ConstantConditions
					if (k != null && k.common)
					{
						b.append(s, b.underline());
					}
					else
					{
						b.append(s);
					}
				}
				final SpanStringBuilder reading = new SpanStringBuilder(getActivity());
				StringBuilder tts = new StringBuilder();
				// The leading space separates readings from kanji, so a length of exactly 1 means
				// no reading has been appended yet.
				reading.append(" ");
				for (Reading r: enumSetListEntry.getValue())
				{
					if (reading.length() != 1)
					{
						reading.append(", ");
						tts.append(' ');
					}
					// Speech gets the raw readings separated by spaces, while the display gets the
					// configured romanization.
					tts.append(r.reading);
					String re = rom.toRomaji(r.reading);
					if (r.common)
					{
						reading.append(re, reading.underline());
					}
					else
					{
						reading.append(re);
					}
				}
				// Readings follow the kanji in the same TextView at 0.618 relative size in the
				// secondary text colour.
				b.append(reading,
					b.newRelSize(0.618f),
					b.newForegroundStyle(R.attr.text_color_secondary));
				((TextView) view.findViewById(R.id.kanji)).setText(b);
				TTS.onClickSay(getActivity(), view, tts.toString());

				// Notepad and tag info are attached to each reading row, so an entry with several
				// rows repeats them.
				AbstractEntryRefListFragment.showNotepadInView(view, getEntry(), getActivity());
				AbstractEntryRefListFragment.showTagInView(view, getEntry(), getActivity(), cfg.isShowEntryOrigin(), null, cfg.isShowFirstTagLineOnly(), null);
			}
		}
		// Holds the previous sense's label so a run of senses with the same label shows it only on
		// the first; a label that returns after a different one is shown again.
		String lastInf = null;
		for (JMDictEntry.Sense sense : entry.senses)
		{
			final View view = getLayoutInflater(null).inflate(R.layout.jmdict_item_en, contents, false);
			contents.addView(view);

			// pos, inf
			TextView tvinf = (TextView) view.findViewById(R.id.inf);
			final String inf = infToString(sense.pos, entry.isCommon(sense));
			if (inf.equals(lastInf))
			{
				tvinf.setVisibility(View.GONE);
			}
			else
			{
				tvinf.setText(inf);
				lastInf = inf;
			}

			// sense
			TextView s = (TextView) view.findViewById(R.id.sense);
			StringBuilder sb = new StringBuilder();
			// Kanji and reading restrictions come first, e.g. stagKanji [A] and stagReading [b]
			// give "A, b: gloss1, gloss2 (inf)".
			final List<String> stag = new ArrayList<>();
			if (sense.stagKanji != null)
			{
				stag.addAll(sense.stagKanji);
			}
			if (sense.stagReading != null)
			{
				stag.addAll(sense.stagReading);
			}
			if (!stag.isEmpty())
			{
				sb.append(MiscUtils.join(stag, ", ") + ": ");
			}
			sb.append(MiscUtils.join(sense.gloss.getAndPreferLang(cfg.getDictLang()), ", "));
			if (!MiscUtils.isBlank(sense.inf))
			{
				sb.append(" (" + sense.inf + ")");
			}
			s.setText(sb.toString());
		}
	}

	@NotNull
	public static String infToString(@Nullable EnumSet<DictCode> inf, boolean common)
	{
		// Example: common true and a set with one code give "(P) common, (code) xml"; null or
		// empty info with common false gives "".
		final List<String> result = new ArrayList<>();
		if (common)
		{
			result.add("(P) common");
		}
		if (inf != null)
		{
			for (DictCode dictCode : inf)
			{
				result.add("(" + dictCode.jmdictCode + ") " + dictCode.jmdictXml);
			}
		}
		return MiscUtils.join(result, ", ");
	}

	/**
	 * Groups the kanji forms of the entry by their kanji info and readings, so that
	 * kanji sharing the same readings are shown together.
	 */
	@NotNull
	private static Map<KanjiInfReading, List<String>> groupByReadings(@NotNull JMDictEntry entry)
	{
		final Map<KanjiInfReading, List<String>> groupByReadings;

		// word has no kanji forms - group all readings
		if (entry.kanji.isEmpty())
		{
			// Entries without kanji get a single group with empty info and no spellings, so update
			// shows reading rows with empty kanji text.
			final KanjiInfReading kir = new KanjiInfReading(EnumSet.noneOf(DictCode.class));
			for (JMDictEntry.ReadingData rd : entry.reading)
			{
				kir.add(rd);
			}
			groupByReadings = Collections.singletonMap(kir, Collections.<String>emptyList());
		}
		else
		{
			final Map<String, KanjiInfReading> kanjiToReading = new HashMap<>();
			for (JMDictEntry.KanjiData kd : entry.kanji)
			{
				kanjiToReading.put(kd.kanji, new KanjiInfReading(kd.inf));
			}

			for (JMDictEntry.ReadingData rd : entry.reading)
			{
				Set<String> kanjis = rd.kanji;
				// A reading with no kanji restriction applies to every kanji of the entry.
				if (kanjis == null)
				{
					kanjis = kanjiToReading.keySet();
				}
				for (String kanji : kanjis)
				{
					final KanjiInfReading kir = kanjiToReading.get(kanji);
					kir.add(rd);
				}
			}

			// Groups are filled completely before being used as hash keys; changing a
			// KanjiInfReading after it is inserted would break lookups here.
			groupByReadings = new HashMap<>();
			for (Map.Entry<String, KanjiInfReading> e : kanjiToReading.entrySet())
			{
				List<String> k = groupByReadings.get(e.getValue());
				if (k == null)
				{
					k = new ArrayList<>();
					groupByReadings.put(e.getValue(), k);
				}
				k.add(e.getKey());
			}
		}
		return groupByReadings;
	}

	@Override
	public void updateRomajiStatus()
	{
		update();
	}

	@Override
	public void onNotepadTagsChanged()
	{
		update();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// sanity check
		getEntry();

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.jmdict, container, false);
	}

	@NotNull
	private LinearLayout getContents()
	{
		return (LinearLayout) getView().findViewById(R.id.contents);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		update();
		// The click listener that opens the detail activity is set on the whole contents only when
		// the factory flag was true.
		if (isLaunchDictEntryActivityOnClick())
		{
			getContents().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					EdictEntryDetailActivity.launch(getActivity(), getEntry());
				}
			});
		}
		// Paired with unregisterListener in onPause, so tag changes trigger update only while the
		// fragment is resumed.
		AedictApp.getFS().registerListener(this);
	}

	@Override
	public void onPause()
	{
		AedictApp.getFS().unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater)
	{
		//noinspection ConstantConditions
		final JMDictEntry e = getEntry().jmDictEntry;
		//noinspection ConstantConditions
		assert e != null;
		// The quiz item is offered only for inflectable verbs, and the flashcard item only when a
		// flashcard app is installed.
		if (InflectorKt.isInflectableVerb(e))
		{
			inflater.inflate(R.menu.inflection_quiz, menu);
		}
		inflater.inflate(R.menu.add_to_notepad, menu);
		inflater.inflate(R.menu.tag, menu);
		inflater.inflate(R.menu.copy_to_clipboard, menu);
		if (Exporter.isFlashcardApplicationInstalled(getActivity()))
		{
			inflater.inflate(R.menu.send_flashcard, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item)
	{
		// Any id not matched below is passed to the superclass, which decides the returned value.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.action_add_to_notepad:
				NotepadActivity.add(getActivity(), EntryRef.EntryRefList.of(getEntry()));
				break;
			case R.id.action_copy_to_clipboard:
				Views.copyToClipboard(getActivity(), EntryRef.EntryRefList.of(getEntry()));
				break;
			case R.id.action_inflection_quiz:
				final JMDictEntry e = getEntry().jmDictEntry;
				//noinspection ConstantConditions
				assert e != null;
				InflectionQuizActivity.launch(getActivity(), e);
				break;
			case R.id.action_send_flashcard:
				Exporter.sendAsFlashcard(getActivity(), EntryRef.EntryRefList.of(getEntry()));
				break;
			case R.id.action_tag:
				TagEditor.edit(getActivity(), null, EntryRef.EntryRefList.of(getEntry()), null);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Holds one kanji's info and its readings bucketed by reading-info set; its equals and
	 * hashCode compare both, which makes it usable as a grouping key.
	 */
	private static final class KanjiInfReading
	{
		@NotNull
		public final EnumSet<DictCode> inf;

		@NotNull
		public final Map<EnumSet<DictCode>, List<Reading>> readings = new HashMap<>();

		private KanjiInfReading(@NotNull EnumSet<DictCode> inf)
		{
			this.inf = inf;
		}

		/**
		 * Returns true if any reading is common; an empty collection gives false.
		 */
		public static boolean isCommon(@NotNull Collection<Reading> readings)
		{
			for (Reading reading : readings)
			{
				if (reading.common)
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * True when any reading in any bucket is common, false when there are no readings.
		 */
		public boolean isCommon()
		{
			for (List<Reading> readingList : readings.values())
			{
				if (isCommon(readingList))
				{
					return true;
				}
			}

			return false;
		}

		@SuppressWarnings("RedundantIfStatement")
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			KanjiInfReading that = (KanjiInfReading) o;

			if (!inf.equals(that.inf)) return false;
			if (!readings.equals(that.readings)) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = inf.hashCode();
			result = 31 * result + readings.hashCode();
			return result;
		}

		public void add(JMDictEntry.ReadingData rd)
		{
			// Readings are bucketed by their info set, and inside a bucket they keep the order of
			// entry.reading.
			List<Reading> r = readings.get(rd.inf);
			if (r == null)
			{
				r = new ArrayList<>();
				readings.put(rd.inf, r);
			}
			r.add(new Reading(rd.reading, rd.common));
		}
	}

	/**
	 * Equality and hash use the reading text alone, ignoring common, so groups that differ only in
	 * commonness compare equal and are merged.
	 */
	private static final class Reading
	{
		@NotNull
		public final String reading;

		public final boolean common;

		private Reading(@NotNull String reading, boolean common)
		{
			this.reading = reading;
			this.common = common;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final Reading other = (Reading) o;
			return reading.equals(other.reading);
		}

		@Override
		public int hashCode()
		{
			return reading.hashCode();
		}
	}
}
