/*
 * Shows the results of one term query. searchFor stores the query and display flags, then restarts
 * the loader, or destroys it when the query is null. A repeated identical query is skipped unless
 * forced or nothing has loaded yet. The query survives recreation through the saved instance
 * state. In the background the loader runs the query, loads SOD data for the results and converts
 * them for display.
 */
package sk.quabevan.aedict3.search;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.dict.AbstractEntryRefListFragment;
import sk.quabevan.aedict3.dict.RefsActionModes;
import sk.quabevan.aedict3.util.android.LoaderEx;
import sk.quabevan.aedict3.util.sod.SodLoader2;

public class SearchResultFragment extends AbstractEntryRefListFragment {
	private static final Logger log = LoggerFactory.getLogger(SearchResultFragment.class);
	@Nullable private ITermQuery term;
	@Nullable public ITermQuery getQuery() {
		return term;
	}
	public void searchFor(@Nullable ITermQuery term, boolean senseShowMaxOneLine, boolean force) {
		// Example: searching the same term twice without force, after results have loaded, logs
		// and does nothing. With force true, or with no data loaded, the search runs again.
		if (!force && MiscUtils.equals(this.term, term) && getData() != null) {
			log.info("Already performed search for term " + term + ", ignoring request");
		}
		else {
			this.term = term;
			this.senseShowMaxOneLine = senseShowMaxOneLine;
			// Large kanji display is used only for queries that produce Kanjidic entries only.
			this.largeKanji = term != null && term.producesKanjidicEntriesOnly();
			// Without a view the term and flags are stored, but nothing is loaded.
			if (getView() == null) {
				log.error("Fucking retarded Android failed to remove fragment properly");
			} else if (term == null) {
				setHighlight(null);
				// A null term clears the highlight and destroys the loader instead of running an
				// empty search.
				destroyLoader();
			} else {
				setHighlight(term.getHighlight());
				restartLoader();
			}
		}
	}
	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Only the term is restored here, and no search is started.
			term = (ITermQuery) savedInstanceState.getSerializable("term");
		}
	}
	@Override public void onSaveInstanceState(@NotNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("term", term);
	}
	@Override @NotNull protected LoaderEx.LoaderImpl<EntryRef> newLoader() {
		// MyLoader passes the term through Check.requireNotNull, and searchFor restarts the loader
		// only for a non-null term.
		return new MyLoader(this.term);
	}
	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Callable<Boolean> addToScratchPadVisible = new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				// The callable reads the field each time it runs, so it reflects whichever query
				// is current, not the one present at creation.
				return term != null && term.producesKanjidicEntriesOnly();
			}
		};
		enableMultiSelect(new RefsActionModes.EntryRefBuilder(this).m().addSelectedToScratchPad(addToScratchPadVisible).create());
	}
	@Override protected void handleLoaderError(@NotNull Throwable error) {
		handleDictionaryCrash(error);
	}
	private static class MyLoader implements LoaderEx.LoaderImpl<EntryRef> {
		private final ITermQuery query;
		private MyLoader(ITermQuery query) {
			this.query = Check.requireNotNull(query);
		}
		@NotNull @Override public LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws Exception {
			List<EntryInfo> result = query.search(canceled);
			// SOD loading gets the same cancel flag as the search, so a canceled load can stop
			// during either step.
			SodLoader2.loadSOD(result, canceled);
			return ResultActivity.toLoadableItems(result);
		}
		@Override public String toString() {
			return "Query:" + query;
		}
	}
}
