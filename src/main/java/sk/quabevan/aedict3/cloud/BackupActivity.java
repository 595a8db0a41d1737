package sk.quabevan.aedict3.cloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.dict.ActionModes;
import sk.quabevan.aedict3.dict.CheckableListFragment;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.LoaderEx;

/**
 * Lists backups from the configured backend and lets the user create, restore or delete them.
 */
public class BackupActivity extends ActionBarActivity {

	public static void launch(@NotNull Activity context) {
		context.startActivity(new Intent(context, BackupActivity.class));
	}

	private static final Logger log = LoggerFactory.getLogger(BackupActivity.class);

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		AedictApp.preActivityCreate(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		AedictApp.postActivityCreate(this, R.attr.icon_action_aedict);
	}

	@Override
	public boolean onCreateOptionsMenu(@NotNull Menu menu) {
		getMenuInflater().inflate(R.menu.backup, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_backup:
				AedictApp.getABS().forceBackupByUser();
				return true;
			case R.id.action_refresh:
				refreshBackupList();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Deletes every file even when some fail; only the last failure's message is shown, and on
	 * success the count includes all files.
	 */
	static void delete(@NotNull List<BackupStorage.BackupFile> files) {
		Exception e = null;
		for (BackupStorage.BackupFile backupFile : files) {
			try {
				backupFile.delete();
			} catch (Exception ex) {
				log.warn("Failed to delete backup file " + backupFile, ex);
				e = ex;
			}
		}
		AedictApp.toast(e == null ? files.size() + " backup file(s) deleted successfully" : "A failure occurred when deleting some files: " + e.getMessage());
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.message)).setText("Looking for files in: " + AedictApp.getConfig().newBackupBackend().getName());
		refreshBackupList();
	}

	/**
	 * Safe to call from any thread: the check and refresh are posted to the UI thread and do
	 * nothing unless the backup screen is current.
	 */
	public static void refreshIfPossible() {
		AedictApp.postUI(new Runnable() {
			@Override
			public void run() {
				Activity activity = AedictApp.getCurrentActivity();
				if (activity instanceof BackupActivity) {
					((BackupActivity) activity).refreshBackupList();
				}
			}
		});
	}


	private void refreshBackupList() {
		getFragment().refresh();
	}

	@NotNull
	private BackupListFragment getFragment() {
		// The fragment is looked up by the "backup_list" tag, which the layout must declare.
		return (BackupListFragment) getSupportFragmentManager().findFragmentByTag("backup_list");
	}

	public static class BackupListFragment extends CheckableListFragment<BackupStorage.BackupFile> {

		@Override
		@NotNull
		protected LoaderEx.LoaderImpl<BackupStorage.BackupFile> newLoader() {
			return new MyLoader();
		}

		public void refresh() {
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
			listItemView.findViewById(R.id.tagEditBtn).setVisibility(View.GONE);
			listItemView.findViewById(R.id.tagColor).setVisibility(View.GONE);
			listItemView.findViewById(R.id.showNotepadBtn).setVisibility(View.GONE);
		}

		@Override
		protected void handleLoaderError(@NotNull Throwable error) {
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
				return new LoaderEx.LoadableItems<BackupStorage.BackupFile>(zips, null);
			}
		}
	}
}
