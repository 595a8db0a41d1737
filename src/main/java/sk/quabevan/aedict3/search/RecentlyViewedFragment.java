/*
 * Lists recently viewed entries for display, in the reverse of their stored order. The list is
 * reloaded on every resume and after each deletion. The static recentlyViewed method adds an entry
 * to the shared recently-viewed store that the loader reads.
 */
package sk.quabevan.aedict3.search;

import android.os.Bundle;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.dict.AbstractEntryRefListFragment;
import sk.quabevan.aedict3.dict.ActionModes;
import sk.quabevan.aedict3.dict.RefsActionModes;
import sk.quabevan.aedict3.util.android.LoaderEx;

public class RecentlyViewedFragment extends AbstractEntryRefListFragment {
	public void reload() {
		restartLoader();
	}
	@Override @NotNull protected LoaderEx.LoaderImpl<EntryRef> newLoader() {
		return new MyLoader();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume so that entries viewed elsewhere since the last
		// load appear.
		restartLoader();
	}
	@Override public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		enableMultiSelect(new RefsActionModes.EntryRefBuilder(this).m().deleteSelected(new ActionModes.OnDelete() {
			@Override public void delete(@NotNull List<Integer> positions) {
				// The checked items are removed from the store, and the list is then reloaded from
				// it.
				AedictApp.getFS().recentlyViewed.remove(getCheckedItems());
				restartLoader();
			}
		}).create());
	}
	public static void recentlyViewed(@NotNull EntryRef entry) {
		AedictApp.getFS().recentlyViewed.add(entry);
	}
	private static class MyLoader implements LoaderEx.LoaderImpl<EntryRef> {
		@NotNull @Override public LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws Exception {
			// The loader runs in the background, so the store is read through AedictApp.callUI,
			// which runs the read on the UI thread.
			EntryRef.EntryRefList rv = AedictApp.callUI(new Callable<EntryRef.EntryRefList>() {
				@Override public EntryRef.EntryRefList call() throws Exception {
					return new EntryRef.EntryRefList(AedictApp.getFS().recentlyViewed.get(true));
				}
			});
			// Reverses the stored order before display.
			Collections.reverse(rv.refs);
			return new LoaderEx.LoadableItems<EntryRef>(rv.refs, null);
		}
		@Override public String toString() {
			return "RecentlyViewed";
		}
	}
}
