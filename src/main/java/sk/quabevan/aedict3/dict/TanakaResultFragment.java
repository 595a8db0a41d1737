/*
 * A tab fragment that lists Tanaka example sentences containing a set of terms, with those terms
 * highlighted. The terms come straight from the factory or from a JMDict entry's kanji writings,
 * falling back to its readings when it has none. They are stored in the arguments and read both by
 * the loader and by every row render. The loader answers terms that satisfy HodorQuery.isHodor
 * with a HodorQuery. All other terms go to a multi-dictionary examples search capped at 100
 * results. Each row shows the sentence with the kanji part of each term highlighted, its romaji,
 * its translations in the preferred language, and the entry origin when enabled.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.ExamplesEntry;
import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.search.HodorQuery;
import sk.quabevan.aedict.search.impl.IExamplesSearch;
import sk.quabevan.aedict.search.impl.MultiExamplesSearch;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.search.ResultActivity;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.LoaderEx;
import sk.quabevan.aedict3.util.android.SpanStringBuilder;

public class TanakaResultFragment extends AbstractEntryRefListFragment implements OnTabVisible {
	private static final Logger log = LoggerFactory.getLogger(TanakaResultFragment.class);
	/**
	 * Bundle key shared by the factory, which writes the terms, and getHighlightTerms, which reads
	 * them.
	 */
	private static final String KEY_HIGHLIGHT_TERMS = "ht";

	@Override
	public void tabVisible() {
		// Loading starts only when the tab is shown.
		initLoader();
	}

	@NotNull private List<String> getHighlightTerms() {
		// The unchecked cast relies on the factory having stored a List under this key.
		return (List<String>) getArguments().getSerializable(KEY_HIGHLIGHT_TERMS);
	}

	@Override @NotNull
	protected LoaderEx.LoaderImpl<EntryRef> newLoader() {
		return new TanakaLoader(getHighlightTerms());
	}

	@NotNull private static List<String> getTanakaSearchTerms(@NotNull JMDictEntry entry) {
		// Kanji writings are preferred. A kana-only entry falls back to all of its readings.
		List<String> result = entry.getKanjis();
		if (result.isEmpty()) {
			result = new ArrayList<String>();
			for (JMDictEntry.ReadingData rd:entry.reading) {
				result.add(rd.reading);
			}
		}
		return result;
	}
	
	@NotNull
	public static FragmentFactory<TanakaResultFragment> factory(@NotNull List<String> highlightTerms, @Nullable String tag) {
		// An empty list is rejected, since the loader reads the first term for the Hodor case.
		if (highlightTerms.isEmpty()) {
			throw new IllegalArgumentException("Parameter highlightTerms: invalid value " + highlightTerms + ": must not be empty");
		}
		Bundle b = new Bundle();
		// The cast is needed because List itself is not Serializable. It throws ClassCastException
		// when the runtime list does not implement Serializable.
		b.putSerializable(KEY_HIGHLIGHT_TERMS, Check.requireNotNull((Serializable)highlightTerms));
		return FragmentFactory.create(TanakaResultFragment.class, b, tag);
	}

	@NotNull public static FragmentFactory<TanakaResultFragment> factory(@NotNull JMDictEntry entry, @Nullable String tag) {
		return factory(getTanakaSearchTerms(entry), tag);
	}

	@Override protected int getItemLayout() {
		return R.layout.tanakaexample_list_item;
	}

	@Override
	protected void show(@NotNull EntryRef ref, @Nullable Object tag, @NotNull View listItemView, int position) {
		// Rows are numbered from 1.
		print(position + 1, ref, listItemView);
	}

	/**
	 * Strips leading and trailing non-kanji characters, e.g. お茶です leaves 茶. A string with no kanji
	 * comes back unchanged.
	 */
	@NotNull private static String getKanjis(@NotNull String jp) {
		int start = 0;
		while (start < jp.length() && !Kanji.isKanji(jp.charAt(start))) {
			start++;
		}
		int end = jp.length() - 1;
		while (end >= 0 && !Kanji.isKanji(jp.charAt(end))) {
			end--;
		}
		// start <= end fails only when no kanji was found, because start then reaches the length
		// and end drops below 0.
		return start <= end ? jp.substring(start, end + 1) : jp;
	}
	
	private void print(int num, @NotNull EntryRef ref, @NotNull View view) {
		ExamplesEntry examples = Check.requireNotNull(ref.examplesEntry, "And once again, you have been bitten by the child fragment/loader mess bug");
		List<String> kanjis = new ArrayList<String>();
		// Terms are trimmed to their kanji core, so an inflected or kana-padded term still
		// highlights inside the sentence.
		for (String term:getHighlightTerms()) {
			kanjis.add(getKanjis(term));
		}
		TextView kanjiView = (TextView) view.findViewById(R.id.kanji);
		SpanStringBuilder sb = new SpanStringBuilder(getActivity());
		// Spans are set on a SpannableString of the sentence, which is then appended to the
		// builder that carries the highlight style.
		SpannableString spannable = new SpannableString(examples.kanji);
		for (String kanji:kanjis) {
			// Finds every occurrence, restarting one character past the last hit, so overlapping
			// matches are highlighted too. An empty term is skipped, since indexOf always finds it.
			if (kanji.isEmpty()) continue;
			for (int i = examples.kanji.indexOf(kanji); i >= 0; i = examples.kanji.indexOf(kanji, i+1)) {
				spannable.setSpan(sb.newForegroundStyle(R.attr.text_color_kanji_highlight), i, i + kanji.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		sb.append(spannable);
		kanjiView.setText(sb);

		TextView romajiView = (TextView) view.findViewById(R.id.romaji);
		// Romaji is derived from the sentence's reading, not from its kanji text.
		romajiView.setText(r().toRomaji(examples.reading));
		
		TextView englishView = (TextView) view.findViewById(R.id.english);
		// Translations in the configured samples language are preferred, and several sentences are
		// joined with "; ".
		englishView.setText(MiscUtils.join(examples.sentences.getAndPreferLang(AedictApp.getConfig().getSamplesDictLang()), "; "));

		TextView tagView = (TextView) view.findViewById(R.id.tagText);
		// The origin row is shown only for a non-blank origin with the option enabled. GONE
		// collapses it otherwise.
		boolean hasOrigin = !MiscUtils.isBlank(ref.origin) && isShowEntryOrigin();
		tagView.setVisibility(hasOrigin ? View.VISIBLE : View.GONE);
		if (hasOrigin) {
			tagView.setText(ref.origin);
		}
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
	
	private static class TanakaLoader implements LoaderEx.LoaderImpl<EntryRef> {
		@NotNull private final List<String> requestedHighlightTerms;

		private TanakaLoader(@NotNull List<String> requestedHighlightTerms) {
			this.requestedHighlightTerms = Check.requireNotNull(requestedHighlightTerms);
		}

		@Override @NotNull
		public LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws Exception {
			LoaderEx.LoadableItems retVal;
			// Terms recognized by HodorQuery skip the examples dictionaries and search only the
			// first term.
			if (HodorQuery.isHodor(requestedHighlightTerms)) {
				retVal = ResultActivity.toLoadableItems(new HodorQuery(true, requestedHighlightTerms.get(0)).search(canceled));
			} else {
				log.info("Searching in background for " + requestedHighlightTerms);
				long start = System.currentTimeMillis();
				IExamplesSearch search = MultiExamplesSearch.newSearch(canceled);
				try {
					// At most 100 example entries are requested.
					List<EntryRef> result = search.findByJapanese(requestedHighlightTerms, 100, new AtomicBoolean());
					log.info("Examples search result: " + result.size() + " item(s) in " + (System.currentTimeMillis() - start) + "ms");
					retVal = new LoaderEx.LoadableItems<EntryRef>(result, null);
				} finally {
					// The search is closed even when findByJapanese throws.
					MiscUtils.closeQuietly(search);
				}
			}
			return retVal;
		}

		@Override @NotNull
		public String toString() {
			return "TanakaLoader:" + requestedHighlightTerms.toString();
		}
	}
}
