/*
 * Abstract list fragment that loads items of type T through a LoaderEx, shows them with an
 * ArrayAdapter whose rows subclasses fill in through show(), and offers a multi-select action mode
 * that starts on long-click. Data flows restartLoader, then the loader, then
 * loaderCallbacks.onResult, then update, which installs the adapter and replays any pending scroll
 * request. Checked state lives in the ListView. The getChecked* methods map it back to items and
 * skip any that isEnabled rejects. The fragment registers itself with AedictApp.getFS() between
 * onResume and onPause.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.IntRange;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.LoaderEx;
import sk.quabevan.aedict3.util.android.Views;

public abstract class CheckableListFragment<T> extends ListFragment {
	@SuppressWarnings("NonConstantFieldWithUpperCaseName")
	private static final Logger log = LoggerFactory.getLogger(CheckableListFragment.class);

	@Nullable
	private LoaderEx loader;

	@Nullable
	private LoaderEx.LoadableItems<T> data;

	/**
	 * Item to scroll to once both the view and the data exist; update replays it and scrollTo
	 * clears it when applied.
	 */
	private T scrollTo;

	/**
	 * Pending index request; update prefers it over scrollTo when both are set.
	 */
	private Integer scrollToIndex;
	/**
	 * Non-null only while the multi-select action mode is active; check, onListItemClick and
	 * onResume branch on it.
	 */
	@Nullable
	private ActionMode actionMode;


	@NotNull
	private final LoaderEx.OnResultCallback<T> loaderCallbacks = new LoaderEx.OnResultCallback<T>() {
		@Override
		public void onResult(@Nullable LoaderEx.LoadableItems<T> result) {
			// Results can arrive after the view is destroyed, and setEmptyText and setListShown
			// need a live view.
			if (getView() == null) {
				// there's no view, ignore
				log.info("Dead update, ignoring");
				return;
			}

			//noinspection ConstantConditions
			setEmptyText(getEmptyText());
			update(result);
		}

		@Override
		public void onFailure(@NotNull Throwable cause) {
			// The default handleLoaderError throws, so the lines below run only when a subclass
			// overrides it without throwing.
			handleLoaderError(cause);

			// Replaces the stale result so getData no longer returns the previous load.
			data = new LoaderEx.LoadableItems<T>();

			setEmptyText("Failure: " + cause.getMessage());
		}
	};

	protected final void restartLoader() {
		// Hides the list until update calls setListShown(true) with non-null data.
		setListShown(false);
		getLoader().load(newLoader(), loaderCallbacks);
	}

	@Deprecated
	protected final void initLoader() {
		getLoader().load(newLoader(), loaderCallbacks);
	}

	@Deprecated
	public final void destroyLoader() {
		// this method does NOT clear data upon destroy
		getLoader().cancel();
	}

	/**
	 * The listener is installed only once, because the choice mode set at the end acts as the
	 * "already enabled" flag.
	 */
	protected final void enableMultiSelect(@NotNull final ActionMode.Callback callback) {
		//noinspection ConstantConditions
		Check.requireNotNull(callback);
		final ActionBarActivity activity = (ActionBarActivity) getActivity();
		final ListView listView = getListView();
		if (!isMultiSelectEnabled()) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> adapterView, final View v, final int position, final long id) {
					// action mode (internally) handles long click and this can lead to cancelation of action mode
					// so we disable long-click
					listView.setLongClickable(false);

					// Wraps the caller's callback so the fragment can track actionMode and restore
					// the list when the mode ends; every other callback is delegated unchanged.
					actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

						@Override
						public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
							if (callback.onCreateActionMode(mode, menu)) {
								// keep long-click disabled while the action mode is active
								listView.setLongClickable(false);
								return true;
							} else {
								return false;
							}
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							return callback.onPrepareActionMode(mode, menu);
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
							return callback.onActionItemClicked(mode, item);
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
							// Cleared first so clicks go back to plain single-click handling.
							actionMode = null;
							// If getView is null, the fragment view is already gone
							if (getView() != null) {
								clearChoices();
								getListView().setLongClickable(true);
							}

							callback.onDestroyActionMode(mode);
						}
					});
					// Checks the pressed row, then onListItemClick sees a non-null actionMode and
					// calls updateActionMode, so the title reads "1 item(s)".
					listView.setItemChecked(position, true);
					onListItemClick(getListView(), v, position, id);
					return true;
				}
			});

			// Set after the listener, and read back by isMultiSelectEnabled.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}

	public final void checkAll() {
		check(new IntRange(0, getItemCount()));
	}

	public int getItemCount() {
		return getListView().getAdapter().getCount();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getEmptyText());
	}

	@NotNull
	protected String getEmptyText() {
		return getString(R.string.no_results);
	}

	/**
	 * Does nothing outside action mode. It clears old choices and then checks each index from
	 * start to end() inclusive; disabled items stay unchecked. If nothing ends up checked,
	 * updateActionMode finishes the mode.
	 */
	public final void check(@NotNull IntRange range) {
		if (actionMode != null) {
			clearChoices();
			for (int i = range.start; i <= range.end(); i++) {
				assert data != null;
				final T e = data.items.get(i);
				getListView().setItemChecked(i, isEnabled(e));
			}
			updateActionMode();
		}
	}

	protected void handleLoaderError(@NotNull Throwable cause) {
		// By default a load failure is fatal; subclasses override this to handle it.
		throw new RuntimeException("Loader failed: " + cause, cause);
	}

	private LoaderEx getLoader() {
		// Created lazily; onDestroy closes it and nulls the field, so a later call builds a fresh
		// one.
		if (loader == null) {
			loader = new LoaderEx();
		}
		return loader;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public void onDestroy() {
		if (loader != null) {
			MiscUtils.closeQuietly(loader);
			loader = null;
		}
		super.onDestroy();
	}

	@NotNull
	protected abstract LoaderEx.LoaderImpl<T> newLoader();

	@NotNull
	protected Checkable createListItemView(int position) {
		// The root of the item layout must implement Checkable, or this cast fails. It is inflated
		// without a parent.
		return (Checkable) getLayoutInflater(null).inflate(getItemLayout(), null);
	}

	protected abstract int getItemLayout();

	protected abstract void show(@NotNull T entryRef, @Nullable Object tag, @NotNull View view, int position);

	@Nullable
	protected final LoaderEx.LoadableItems<T> getData() {
		return data;
	}

	/**
	 * Receive the loaded data (or null) to process
	 *
	 * @param data data to update view
	 */
	@SuppressWarnings("NullableProblems")
	protected void update(@Nullable LoaderEx.LoadableItems<T> data) {
		if (getView() == null) {
			// there's no view, ignore
			log.info("Dead update, ignoring");
			return;
		}

		// Stored even when null, so getData reflects a cancelled load. listViews is cleared
		// because rows of the old adapter are dropped.
		this.data = data;
		listViews.clear();

		if (data == null) {
			// Loading most likely canceled, ignore
			log.info("Got null data, canceled?");
			setListShown(false);
		} else {
			log.info("Got data: " + data.items.size() + " item(s)");
			setListShown(true);
			setListAdapter(new ArrayAdapter<T>(getActivity(), getItemLayout(), data.items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final View view;
					// Only newly created rows are added to listViews; recycled convertViews are
					// already in it.
					if (convertView == null) {
						view = (View) createListItemView(position);
						view.setBackgroundResource(R.drawable.list_bg);
						listViews.add(view);
					} else {
						view = convertView;
					}

					final T entryRef = data.items.get(position);
					final Object tag = data.getTag(entryRef);
					//noinspection ConstantConditions
					CheckableListFragment.this.show(entryRef, tag, view, position);

					return view;
				}
			});

			// Both scroll methods clear their pending field here, because the view and data now
			// exist.
			if (scrollToIndex != null) {
				scrollToIndex(scrollToIndex);
			} else {
				scrollTo(scrollTo);
			}
		}
	}

	public final void scrollToIndex(final int index) {
		// Defers the request. For example, scrollToIndex(5) before a load stores 5 and update
		// replays it. Indices outside the list are ignored.
		if (getView() == null || data == null) {
			scrollToIndex = index;
			return;
		} else {
			scrollToIndex = null;
		}

		if (index >= 0 && index < data.items.size()) {
			getListView().setSelection(index);
		}
	}

	public final void scrollTo(@Nullable final T item) {
		if (getView() == null || data == null) {
			scrollTo = item;
			return;
		} else {
			scrollTo = null;
		}

		// indexOf uses equals. If the item is absent nothing happens, and the request is dropped
		// because scrollTo was already cleared.
		final int index = item == null ? -1 : data.items.indexOf(item);
		if (index >= 0) {
			scrollToIndex(index);
		}
	}

	protected final int getCheckedItemCount() {
		int result = 0;
		// The array can hold false entries for unchecked positions, so only true values are
		// counted.
		final SparseBooleanArray cp = getListView().getCheckedItemPositions();
		for (int i = 0; i < cp.size(); i++) {
			if (cp.valueAt(i)) {
				result++;
			}
		}
		return result;
	}

	private void updateActionMode() {
		assert actionMode != null;
		int checkedItemsCount = getCheckedItemCount();
		if (checkedItemsCount == 0) {
			// Finishing triggers onDestroyActionMode, which clears choices and re-enables
			// long-click.
			actionMode.finish();
		} else {
			actionMode.setTitle(checkedItemsCount + " item(s)");
		}
	}

	/**
	 * Hook with a default of every item enabled. Disabled items cannot be checked, clicked or
	 * returned by the getChecked* methods.
	 */
	protected boolean isEnabled(@NotNull T e) {
		return true;
	}

	@Override
	public final void onListItemClick(@NotNull ListView l, @NotNull View v, int position, long id) {
		assert data != null;
		final T e = data.items.get(position);
		// In multiple-choice mode the ListView has already toggled the row; a disabled row is
		// forced back to unchecked and the title is left as is.
		if (actionMode != null) {
			if (!isEnabled(e)) {
				getListView().setItemChecked(position, false);
				return;
			}
			updateActionMode();
		} else {
			// Outside action mode any stray check is cleared. The owner may then consume the
			// click; otherwise onEntryRefClick handles it.
			clearChoices();

			if (!isEnabled(e)) {
				return;
			}
			if (owner != null && owner.handleItemClick(e)) {
				return;
			}
			onEntryRefClick(e);
		}
	}

	private boolean isMultiSelectEnabled() {
		return getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
	}

	protected void notifyDataSetChanged() {
		// Raw cast; update always installs an ArrayAdapter.
		if (getListAdapter() != null) {
			((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	private void clearChoices() {
		getListView().clearChoices();
		notifyDataSetChanged();
	}

	@NotNull
	public final List<T> getCheckedItems() {
		final List<T> list = new ArrayList<T>();
		final SparseBooleanArray p = getListView().getCheckedItemPositions();
		for (int i = 0; i < p.size(); i++) {
			if (p.valueAt(i)) {
				assert data != null;
				final T e = data.items.get(p.keyAt(i));
				if (isEnabled(e)) {
					list.add(e);
				}
			}
		}
		return list;
	}

	@NotNull
	public final List<Integer> getCheckedEntryPositions() {
		final List<Integer> list = new ArrayList<Integer>();
		final SparseBooleanArray p = getListView().getCheckedItemPositions();
		for (int i = 0; i < p.size(); i++) {
			if (p.valueAt(i)) {
				assert data != null;
				final T e = data.items.get(p.keyAt(i));
				if (isEnabled(e)) {
					list.add(p.keyAt(i));
				}
			}
		}
		// getCheckedRange relies on this ascending order.
		Collections.sort(list);
		return list;
	}

	/**
	 * Return {@link IntRange} of selected positions, or null if selected range is discontinuous
	 *
	 * @return IntRange of selected positions
	 */
	@Nullable
	public final IntRange getCheckedRange() {
		// For example, positions [2,3,4] give minMax(2,4), while [2,4] has a gap of 2, which is
		// more than 1, and returns null. No checked positions return IntRange.EMPTY.
		final List<Integer> list = getCheckedEntryPositions();
		if (!list.isEmpty()) {
			Integer prev = null;
			for (Integer integer : list) {
				if (prev != null && integer - prev > 1) {
					return null;
				}
				prev = integer;
			}

			return IntRange.minMax(list.get(0), list.get(list.size() - 1));
		} else {
			return IntRange.EMPTY;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the title, since checked items may have changed while paused.
		if (actionMode != null) {
			updateActionMode();
		}

		AedictApp.getFS().registerListener(this);
	}

	@Override
	public void onPause() {
		AedictApp.getFS().unregisterListener(this);

		super.onPause();
	}

	protected abstract void onEntryRefClick(@NotNull T entryRef);

	/**
	 * Every row view created by the current adapter; it is cleared whenever the adapter or the
	 * fragment view is replaced.
	 */
	protected final Set<View> listViews = new HashSet<View>();

	@SuppressWarnings("NullableProblems")
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		listViews.clear();
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
		// A new fragment view means rows from the old one must not be kept.
		listViews.clear();

		super.onViewCreated(view, savedInstanceState);

		if (getListView() != null) {
			getListView().setBackgroundResource(Views.resolveAttributeResourceId(getActivity(), R.attr.bg_rounded_full));
		}
	}

	/**
	 * Package-visible and set from outside; onListItemClick checks it for null before use.
	 */
	@Nullable
	// must be Nullable because it's assigned to later on
	EntryRefListWithPreviewFragment owner;
}
