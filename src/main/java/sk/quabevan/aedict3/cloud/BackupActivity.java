/*
 * Screen that lists the backups of the configured backend, with menu actions to force a backup or
 * refresh the list. The list is refreshed on each resume. Background jobs can also refresh it from
 * any thread through refreshIfPossible, but only while this activity is the current one.
 */
package sk.quabevan.aedict3.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.anko.AnkoKt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;

public class BackupActivity extends ActionBarActivity {

	public static void launch(@NotNull Activity context) {
		context.startActivity(new Intent(context, BackupActivity.class));
	}

	private static final Logger log = LoggerFactory.getLogger(BackupActivity.class);

	private final BackupUI ui = new BackupUI();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// The app hook runs before super.onCreate, and the icon setup runs after the content view
		// is set.
		AedictApp.preActivityCreate(this);
		super.onCreate(savedInstanceState);
		AnkoKt.setContentView(ui, this);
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
	 * Tries every file even after a failure and keeps only the last exception, whose message is
	 * shown instead of the success count. Each BackupFile.delete also resets the cached
	 * last-backup time.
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
		// Shows the backend's name, such as Dropbox, as the place being searched.
		ui.getMessage().setText("Looking for files in: " + AedictApp.getConfig().newBackupBackend().getName());
		refreshBackupList();
	}

	public static void refreshIfPossible() {
		// Posting to the UI thread lets background jobs call this; nothing happens if another
		// activity is in front.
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
		ui.getBackupListView().refresh();
	}
}
