/*
 * Builds the contextual action-bar menus shown while entries in a checkable list are selected.
 * Each builder method appends one ActionMode.Callback to the inherited modes list and returns
 * this, so calls can be chained. Each callback adds its own menu items, acts on
 * owner.getCheckedItems() only when the clicked id is its own, and otherwise returns false. The
 * selection is read at click time, not when the callback is registered. EntryRefBuilder assembles
 * the standard set in a fixed order, adding move only inside the notepad and add-to-notepad only
 * outside it.
 */
package sk.quabevan.aedict3.dict;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.JpCharKt;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.search.ScratchpadQuery;
import sk.quabevan.aedict.util.Timing;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.NotepadActivity;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.jlptquiz.QuizActivity;
import sk.quabevan.aedict3.search.ResultActivity;
import sk.quabevan.aedict3.util.EntryTagsEditorDialog;
import sk.quabevan.aedict3.util.android.Snack;
import sk.quabevan.aedict3.util.android.list.ActionModes;
import sk.quabevan.aedict3.util.android.list.ICheckableList;
import sk.quabevan.aedict3.util.export.Exporter2;
import sk.quabevan.aedict3.util.sod.SodUtilsKt;

/**
 * Modes supported by EntryRef lists.
 */
public class RefsActionModes extends ActionModes<EntryRef, Object> {
	private static final Logger log = LoggerFactory.getLogger(RefsActionModes.class);
	/**
	 * Kept so the anonymous callbacks can reach both the hosting activity and the current
	 * selection.
	 */
	private final ICheckableList<EntryRef, ?> owner;

	public RefsActionModes(ICheckableList<EntryRef, Object> owner) {
		super(owner);
		this.owner = owner;
	}

	/**
	 * Passes every checked ref to NotepadActivity.add and closes the mode; no de-duplication
	 * happens here.
	 */
	public RefsActionModes addToNotepad() {
		modes.add(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				owner.getActivity().getMenuInflater().inflate(R.menu.add_to_notepad, menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_add_to_notepad) {
					NotepadActivity.add(owner.getActivity(), owner.getCheckedItems());
					mode.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				// Returning false tells the framework the menu was not changed; the other
				// callbacks do the same.
				return false;
			}
		});
		return this;
	}

	public RefsActionModes tag() {
		modes.add(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				owner.getActivity().getMenuInflater().inflate(R.menu.tag, menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_tag) {
					// The mode is not finished here but handed to the dialog together with the
					// selection.
					EntryTagsEditorDialog.Companion.edit(owner, owner.getCheckedItems(), mode);
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}
		});
		return this;
	}

	public RefsActionModes buddySearch() {
		modes.add(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				owner.getActivity().getMenuInflater().inflate(R.menu.buddy_search, menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_buddy_search) {
					// Concatenates the kanji text of all checked refs so that getUniqueKanjis sees
					// them as one string.
					StringBuilder sb = new StringBuilder();
					for (EntryRef ref : owner.getCheckedItems()) {
						sb.append(ref.getKanjis());
					}
					List<Kanji> list = new ArrayList<>(JpCharKt.getUniqueKanjis(sb.toString()));
					if (list.isEmpty()) {
						Snack.Companion.toast("Searches for 'buddy' words: words containing" +
							" all of the selected kanjis. Unfortunately, couldn't find any kanjis in the selected entries");
					} else {
						// Caps the query at 500 kanji: with 620 found, only the first 500 in list
						// order are searched.
						if (list.size() > 500) {
							list = list.subList(0, 500);
						}
						ScratchpadQuery query = new ScratchpadQuery(list, AedictApp.getConfig().getJMDictSubclass(), SodUtilsKt.getStrokeResolver());
						ResultActivity.launch(owner.getActivity(), query, false);
						mode.finish();
					}
					// Returns true even when no kanji were found; the mode then stays open, so the
					// user can change the selection.
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}
		});
		return this;
	}

	public RefsActionModes launchQuiz() {
		modes.add(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				owner.getActivity().getMenuInflater().inflate(R.menu.quiz, menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_quiz) {
					// Timing marks each phase below, and the debug log reports the total once the
					// quiz is launched.
					final Timing timing = new Timing("getCheckedEntries");
					List<EntryRef> entries = owner.getCheckedItems();
					if (entries.isEmpty()) {
						Snack.Companion.snack("No entries selected");
					} else {
						timing.mark("removeDuplicates");
						// A HashSet drops refs that are equal to one another and loses their
						// order, which the shuffle that follows randomizes anyway.
						entries = new ArrayList<>(new HashSet<>(entries));
						timing.mark("shuffle");
						Collections.shuffle(entries);
						timing.mark("launchQuiz");
						QuizActivity.Companion.launch(owner.getActivity(), entries);
						log.debug("Quiz launched in " + timing.finish());
					}
					// The mode is finished whether or not a quiz started.
					mode.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}
		});
		return this;
	}

	public RefsActionModes copyToClipboard() {
		modes.add(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				owner.getActivity().getMenuInflater().inflate(R.menu.copy_to_clipboard, menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_copy_to_clipboard) {
					DictUtilsKt.copyToClipboard(owner.getActivity(), owner.getCheckedItems());
					mode.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}
		});
		return this;
	}

	public RefsActionModes export() {
		// One Exporter2 is created eagerly per export() call and reused for every click, so the
		// entries set on it are replaced each time.
		final Exporter2 exporter = new Exporter2(owner.getActivity(), true);
		modes.add(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				exporter.onCreateMenu(menu);
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
				if (Exporter2.handles(menuItem)) {
					// Lists that implement IEntryRefList supply full entry infos; any other list
					// supplies only the refs.
					if (owner instanceof IEntryRefList) {
						exporter.setEntries(((IEntryRefList)owner).getCheckedEntryInfos());
					} else {
						exporter.setEntryRefs(owner.getCheckedItems());
					}
					exporter.onMenuItemClicked(menuItem);
					// Share leaves the mode open, while every other export item closes it.
					if (menuItem.getItemId() != R.id.action_export_share) {
						mode.finish();
					}
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}
		});
		return this;
	}

	/**
	 * Collects the options that decide which action modes a ref list gets, then builds them with
	 * m().
	 */
	public static class EntryRefBuilder<T> {
		public boolean inNotepad = false;
		public final ICheckableList<EntryRef, T> fragment;
		private OnMove move = null;
		public EntryRefBuilder(ICheckableList<EntryRef, T> fragment) {
			this.fragment = fragment;
		}
		/**
		 * With a null move this still sets inNotepad, which suppresses add-to-notepad, but no move
		 * mode is added.
		 */
		public EntryRefBuilder inNotepad(OnMove move) {
			this.inNotepad = true;
			this.move = move;
			return this;
		}
		/**
		 * The call order below fixes the order of the registered modes. The raw cast lets a list
		 * of any second type parameter fit the constructor.
		 */
		public RefsActionModes m() {
			final RefsActionModes res = new RefsActionModes((ICheckableList) fragment);
			if (inNotepad && move != null) {
				res.move(move);
			}
			res.selectAll();
			if (!inNotepad) {
				res.addToNotepad();
			}
			res.copyToClipboard();
			res.launchQuiz();
			res.buddySearch();
			res.tag();
			res.export();
			return res;
		}
	}
}
