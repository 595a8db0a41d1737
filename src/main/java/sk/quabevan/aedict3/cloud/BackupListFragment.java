/*
 * Lists the backup files reported by AedictApp.getBackups() in a checkable list, loading them with
 * a background loader and showing each row's name and size. Tapping a row asks whether to restore
 * it into AedictApp.getFS(). Selecting rows enables an action mode that deletes them on a
 * background job and then refreshes through BackupActivity. A load failure shows as a toast, and
 * an empty result shows the fixed empty text.
 */
package sk.quabevan.aedict3.cloud;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.dict.ActionModes;
import sk.quabevan.aedict3.dict.CheckableListFragment;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.LoaderEx;

public class BackupListFragment extends CheckableListFragment<BackupStorage.BackupFile> {

	@Override
	@NotNull
	protected LoaderEx.LoaderImpl<BackupStorage.BackupFile> newLoader() {
		// MyLoader is a static nested class, so the loader holds no reference to this fragment.
		return new MyLoader();
	}

	public void refresh() {
		// Runs MyLoader again so the list shows the backend's current files.
		restartLoader();
	}

	@Override
	protected int getItemLayout() {
		return R.layout.simple_list_item_2;
	}

	@Override
	protected void onEntryRefClick(@NotNull final BackupStorage.BackupFile item) {
		// Restore only starts after the user confirms with yes.
		new DialogUtils(getActivity()).showYesNoDialog("Restore data files from backup " + item.file.getDisplayableName() + "?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				item.restore(AedictApp.getFS());
			}
		});
	}

	@Override
	protected void show(@NotNull BackupStorage.BackupFile ref, @Nullable Object tag, @NotNull View listItemView, int position) {
		((TextView)listItemView.findViewById(R.id.text1)).setText(ref.file.getDisplayableName());
		((TextView)listItemView.findViewById(R.id.text2)).setText("Backup file size: " + ref.fileLength() + "b");
		((TextView)listItemView.findViewById(R.id.tagText)).setVisibility(View.GONE);
		// The shared checkable-list row has tag and notepad controls, and a backup has neither, so
		// they are hidden each time a row is bound.
		listItemView.findViewById(R.id.tagEditBtn).setVisibility(View.GONE);
		listItemView.findViewById(R.id.tagColor).setVisibility(View.GONE);
		listItemView.findViewById(R.id.showNotepadBtn).setVisibility(View.GONE);
	}

	@Override
	protected void handleLoaderError(@NotNull Throwable error) {
		// getMessage() can be null, in which case string concatenation prints "null".
		AedictApp.toast("Failed to retrieve list of backups: " + error.getMessage());
	}

	@Override
	@NotNull
	protected String getEmptyText() {
		return "No backups have been created yet";
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is set up after super.onActivityCreated, with select-all and delete actions, and
		// create() yields the action mode passed to enableMultiSelect.
		enableMultiSelect(new ActionModes<BackupStorage.BackupFile>(this)
				.selectAll()
				.deleteSelected(new ActionModes.OnDelete() {
					@Override
					public void delete(@NotNull List<Integer> positions) {
						// Reads the checked items from the fragment rather than using the
						// positions, then deletes them on a background job so backend calls
						// stay off the UI thread.
						final List<BackupStorage.BackupFile> files = getCheckedItems();
						AedictApp.toast("Deleting " + files.size() + " backup(s)");
						// The first argument is the text tied to a failure of the job. The
						// Callable's null return carries nothing.
						AedictApp.submitBgjob("A failure occurred when deleting some files", new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								BackupActivity.delete(files);
								// Refreshes the list afterwards because deleted files would
								// otherwise stay shown.
								BackupActivity.refreshIfPossible();
								return null;
							}
						});
					}
				})
				.create());
	}

	private static class MyLoader implements LoaderEx.LoaderImpl<BackupStorage.BackupFile> {

		@Override
		@NotNull
		public LoaderEx.LoadableItems<BackupStorage.BackupFile> loadItemsInBackground(@Nullable AtomicBoolean canceled) throws CancellationException, Exception {
			// Runs on the loader's background thread; the backend returns the newest backup
			// first.
			List<BackupStorage.BackupFile> zips = AedictApp.getBackups().getBackups();
			// The list is passed on in the backend's order without sorting.
			return new LoaderEx.LoadableItems<BackupStorage.BackupFile>(zips, null);
		}
	}
}
