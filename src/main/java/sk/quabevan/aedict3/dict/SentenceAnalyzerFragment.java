/*
 * A tab fragment that lists the dictionary entries found in a Japanese sentence, computed by a
 * background loader started when the tab becomes visible. It is created from either a raw sentence
 * or an ExamplesEntry, never both. For an example entry that has deinflected words, each word is
 * resolved on its own: a single kanji through Kanjidic, otherwise through an exact JMDict match,
 * otherwise through a mocked entry, giving one result per word. In every other case the sentence
 * text goes through SentenceAnalyzer.analyzeByWords.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.ExamplesEntry;
import sk.quabevan.aedict.dict.MatcherEnum;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.search.SentenceAnalyzer;
import sk.quabevan.aedict.search.impl.EdictSearch;
import sk.quabevan.aedict.search.impl.IJMDictSearch;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.search.ResultActivity;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.LoaderEx;

public class SentenceAnalyzerFragment extends AbstractEntryRefListFragment implements OnTabVisible {
	private static final Logger log = LoggerFactory.getLogger(SentenceAnalyzerFragment.class);

	@Nullable private String getSentence() {
		return getArguments().getString("sentence");
	}

	@Nullable private ExamplesEntry getEntry() {
		return (ExamplesEntry) getArguments().getSerializable("entry");
	}

	@NotNull public static FragmentFactory<SentenceAnalyzerFragment> factory(@Nullable String sentence, @Nullable ExamplesEntry entry,
			@Nullable String tag) {
		// Exactly one source is allowed: both null or both non-null fails, so the loader always
		// has either a sentence or an entry.
		if (sentence == null && entry == null || sentence != null && entry != null) {
			throw new IllegalArgumentException("Parameter sentence: invalid value " + sentence + ": entry=" + entry);
		}
		Bundle b = new Bundle();
		// The unused argument is stored as null, which is why both getters are nullable.
		b.putSerializable("entry", entry);
		b.putString("sentence", sentence);
		return FragmentFactory.create(SentenceAnalyzerFragment.class, b, tag);
	}

	/**
	 * True only for a JMDict entry with no kanji writings, at most one sense, and an empty gloss
	 * in its first sense.
	 */
	static boolean isMocked(@NotNull EntryRef entry) {
		return entry.jmDictEntry != null && entry.jmDictEntry.getKanjis().isEmpty() && entry.jmDictEntry.senses.size() <= 1
				&& entry.jmDictEntry.senses.get(0).gloss.isEmpty();
	}

	@Override @NotNull
	protected LoaderEx.LoaderImpl<EntryRef> newLoader() {
		return new MyLoader(getSentence(), getEntry());
	}

	@Override
	public void tabVisible() {
		// Loading is deferred until the tab is actually shown.
		initLoader();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		enableMultiSelect(new RefsActionModes.EntryRefBuilder(this).m().create());
	}

	@Override
	protected void handleLoaderError(@NotNull Throwable error) {
		handleDictionaryCrash(error);
	}

	private static class MyLoader implements LoaderEx.LoaderImpl<EntryRef> {
		@Nullable private final String sentence;
		@Nullable private final ExamplesEntry entry;

		private MyLoader(@Nullable String sentence, @Nullable ExamplesEntry entry) {
			this.sentence = sentence;
			this.entry = entry;
		}

		@Override @NotNull
		public LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws Exception {
			// A local copy lets the fallback below replace the text with the entry's kanji
			// sentence without touching the final field.
			String sentence = this.sentence;
			if (entry != null) {
				// Pre-split deinflected words are used when present, which avoids running the word
				// splitter over the sentence.
				if (!entry.deinflectedWords.isEmpty()) {
					log.info("Analyzing " + entry);
					long start = System.currentTimeMillis();
					List<EntryRef> result = analyzeExample(canceled);
					log.info("Analysis complete in " + (System.currentTimeMillis() - start) + "ms, returning " + result.size()
							+ " item(s)");
					return new LoaderEx.LoadableItems<EntryRef>(result, null);
				} else {
					log.info("Cannot analyze " + entry.kanji + ", no deinflected words. Falling back to full sentence analysis.");
					// Without deinflected words the entry's own kanji text is analyzed as a plain
					// sentence.
					sentence = entry.kanji;
				}
			}
			// A sentence-only fragment with a blank sentence fails here, before the analyzer runs.
			Check.requireNotBlank(sentence);
			log.info("Analyzing " + sentence);
			long start = System.currentTimeMillis();
			List<EntryInfo> result = new SentenceAnalyzer().analyzeByWords(sentence, canceled);
			log.info("Analysis complete in " + (System.currentTimeMillis() - start) + "ms, returning " + result.size() + " item(s)");
			return ResultActivity.toLoadableItems(result);
		}

		@NotNull private List<EntryRef> analyzeExample(@NotNull AtomicBoolean canceled) throws Exception {
			assert entry != null;
			List<EntryRef> result = new ArrayList<EntryRef>();
			// One JMDict handle serves every word. It is closed in the finally block even on
			// cancellation or an exception.
			IJMDictSearch edict = EdictSearch.newDefaultJMDict();
			try {
				for (int i = 0; i < entry.deinflectedWords.size(); ++i) {
					// Cancellation is checked once per word and reported as CancellationException
					// instead of a partial result.
					if (canceled.get()) {
						throw new CancellationException();
					}
					String kanji = entry.deinflectedWords.get(i);
					List<EntryInfo> found;
					// A single kanji found in Kanjidic uses the first hit. Anything else,
					// including a single kanji with no Kanjidic hit, goes to the exact JMDict
					// lookup.
					if (Kanji.isSingleKanji(kanji) && !(found = KanjidicQuery.resolve(
							Collections.singletonList(new Kanji(kanji)), null, null).search(canceled)).isEmpty()) {
						result.add(found.get(0).ref);
					} else {
						// Only the first exact match is requested and kept.
						List<EntryRef> matches = edict.findByJapanese(kanji, MatcherEnum.Exact, 1, canceled);
						EntryRef ref;
						if (!matches.isEmpty()) {
							ref = matches.get(0);
						} else {
							// Falling back to a mocked entry keeps exactly one result per
							// deinflected word, e.g. 3 words give 3 rows even when nothing
							// matches.
							ref = SentenceAnalyzer.mockSingleKanjiEntry(kanji).ref;
						}
						result.add(ref);
					}
				}
				return result;
			} finally {
				MiscUtils.closeQuietly(edict);
			}
		}

		@Override
		public String toString() {
			// The sentence is preferred. When it is null, the factory rule guarantees the entry is
			// set.
			return "SentenceAnalyzerLoader:" + (sentence != null ? sentence : entry.toString());
		}
	}
}
