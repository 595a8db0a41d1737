/*
 * A tab fragment that runs JMDict searches for one kanji from Kanjidic2. It fills a spinner with
 * an "any reading" query plus one query per onyomi, kunyomi and namae reading, and shows the
 * results in a child SearchResultFragment. onActivityCreated builds the spinner first and then
 * adds the child fragment. A search runs when the spinner selection changes, when the tab becomes
 * visible, or when the romaji setting changes, which rebuilds the spinner. The spinner position is
 * the index into the shared `search` options, so the spinner and the options must always be filled
 * together.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.Kanjidic2Entry;
import sk.quabevan.aedict.dict.download.DictionaryMeta;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.search.JMDictQuery;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.search.SearchResultFragment;
import sk.quabevan.aedict3.util.ShowRomaji2;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.Options;

public class SearchKanjiInJMDictFragment extends Fragment implements OnTabVisible, ShowRomaji2.RomajiListener {
	/**
	 * Spinner labels and their queries, stored in the same order so a spinner position indexes
	 * straight into this list in performSearch.
	 */
	private final Options<ITermQuery> search = new Options<ITermQuery>();

	@NotNull
	public static FragmentFactory<SearchKanjiInJMDictFragment> factory(@NotNull Kanjidic2Entry kanji,
			@Nullable String tag) {
		Bundle b = new Bundle();
		// The entry is stored under "kanji", the key getEntry reads back. A null entry is rejected
		// here, before any fragment exists.
		b.putSerializable("kanji", Check.requireNotNull(kanji));
		return FragmentFactory.create(SearchKanjiInJMDictFragment.class, b, tag);
	}

	@NotNull
	private Kanjidic2Entry getEntry() {
		return (Kanjidic2Entry) getArguments().getSerializable("kanji");
	}

	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_kanji_in_jmdict, container, false);
	}

	@NotNull
	private SearchResultFragment getFragment(boolean create) {
		// The child is looked up by tag, so once it has been added it is reused instead of a
		// second result fragment being stacked into the placeholder.
		SearchResultFragment resultFragment = (SearchResultFragment) getChildFragmentManager().findFragmentByTag(
				"searchResultFragment");
		if (resultFragment == null) {
			// performSearch passes false because the child should already exist from
			// onActivityCreated, so a missing child there is treated as an error.
			if (!create) {
				throw new IllegalStateException("Invalid state: lebo medved");
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			resultFragment = new SearchResultFragment();
			transaction.add(R.id.srfPlaceholder, resultFragment, "searchResultFragment");
			transaction.commit();
		}
		return resultFragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The spinner is filled before the result fragment is added, and performSearch, run from
		// the spinner listener, later finds that fragment by its tag.
		updateSpinnerItems();
		getFragment(true);
	}

	private void updateSpinnerItems() {
		// Cleared first so a rebuild after a romaji change replaces the options instead of
		// appending duplicates behind the old ones.
		search.clear();
		Spinner readingSpinner = (Spinner) getView().findViewById(R.id.readings);
		Kanjidic2Entry entry = getEntry();
		// The display romanization is used only for the labels. The queries always get the
		// hiragana form of the reading.
		IRomanization romanization = AedictApp.getConfig().getDisplayRomanization();
		Kanji kanji = entry.kanji;
		Set<DictionaryMeta.DictionaryID> dict = AedictApp.getConfig().getJMDictSubclass();
		// A null reading matches any reading. This option comes first, so it is position 0 and the
		// default selection.
		search.add("Any reading of " + kanji, JMDictQuery.kanjiWithReading(kanji, null, dict));
		for (String s:entry.onyomi) {
			// Readings are normalized to hiragana before they are used in both the label and the
			// query, e.g. カ becomes か.
			s = katakanaToHiragana(s);
			search.add(kanji + ": onyomi " + romanization.toRomaji(s), JMDictQuery.kanjiWithReading(kanji, s, dict));
		}
		for (String s:entry.kunyomi) {
			s = katakanaToHiragana(s);
			search.add(kanji + ": kunyomi " + romanization.toRomaji(s), JMDictQuery.kanjiWithReading(kanji, s, dict));
		}
		for (String s:entry.namae) {
			s = katakanaToHiragana(s);
			search.add(kanji + ": namae " + romanization.toRomaji(s), JMDictQuery.kanjiWithReading(kanji, s, dict));
		}
		// Both callbacks run a search, so filling the spinner and any later change of selection
		// both refresh the child's results.
		search.fillTo(readingSpinner, null, new AdapterView.OnItemSelectedListener() {

			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				performSearch();
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {
				performSearch();
			}
		});
	}

	private static String katakanaToHiragana(@NotNull String katakana) {
		// Converts kana through Nihon-shiki romaji and back to hiragana, e.g. "カ" → "ka" → "か".
		return IRomanization.NIHON_SHIKI.toHiragana(IRomanization.NIHON_SHIKI.toRomaji(katakana));
	}

	@Override
	public void tabVisible() {
		performSearch();
	}

	private void performSearch() {
		Spinner readingSpinner = (Spinner) getView().findViewById(R.id.readings);
		// Valid only because `search` and the spinner adapter were filled from the same list in
		// the same order.
		int selectedPosition = readingSpinner.getSelectedItemPosition();
		getFragment(false).searchFor(search.get(selectedPosition), false, false);
	}

	@Override
	public void updateRomajiStatus() {
		// Only the labels depend on the romanization, but the whole spinner and options list are
		// rebuilt together so their positions stay aligned.
		updateSpinnerItems();
	}
}
