/*
 * Schedules automatic backups on the given Handler so that a new backup runs no sooner than the
 * configured delay after the last one. When data files change, a background job reads the last
 * backup time. The UI thread then cancels any pending backup and posts a new one, either
 * immediately or delayed by the remaining time. A null delay turns auto-backup off and cancels any
 * pending backup; closing the service or a backup forced by the user also cancels it.
 */
package sk.quabevan.aedict3.cloud;

import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.android.Views;

public final class AutomaticBackupService implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(AutomaticBackupService.class);

	@NotNull
	private final Handler handler;

	public AutomaticBackupService(@NotNull Handler handler) {
		this.handler = handler;
	}

	public synchronized void onDataFilesChanged() {
		final Long autoBackupDelayMillis = AedictApp.getConfig().getAutoBackupDelayMillis();
		if (autoBackupDelayMillis != null) {
			AedictApp.submitBgjob("Failed to create automatic backup", new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Read inside the background job because lastBackupAt may have to list the
					// backend's backups and refuses to run on the UI thread.
					final long lastBackupAt = AedictApp.getBackups().lastBackupAt();
					AedictApp.postUI(new Runnable() {
						@Override
						public void run() {
							long millisSinceLastBackup = System.currentTimeMillis() - lastBackupAt;
							if (millisSinceLastBackup > autoBackupDelayMillis) {
								log.info("Last backup done " + (millisSinceLastBackup / 1000) + "s ago, requested to auto-backup each " + (autoBackupDelayMillis / 1000) + "s, scheduling immediate auto-backup");
								// Removing first keeps at most one pending backup on the handler.
								handler.removeCallbacks(backup);
								handler.post(backup);
							} else {
								// Example: with a delay of 3600000 ms and a last backup 1000000 ms
								// ago, the backup is posted 2600000 ms later.
								long delayedBackup = autoBackupDelayMillis - millisSinceLastBackup;
								log.debug("Last backup done " + (millisSinceLastBackup / 1000) + "s ago, requested to auto-backup each " + (autoBackupDelayMillis / 1000) + "s, scheduling backup in " + (delayedBackup / 1000) + "s");
								handler.removeCallbacks(backup);
								handler.postDelayed(backup, delayedBackup);
							}
						}
					});

					return null;
				}
			});
		} else {
			handler.removeCallbacks(backup);
		}
	}

	public synchronized void onConfigurationChanged() {
		Views.checkUIThread();
		final Long autoBackupDelayMillis = AedictApp.getConfig().getAutoBackupDelayMillis();
		if (autoBackupDelayMillis == null) {
			handler.removeCallbacks(backup);
		}
	}

	private final Runnable backup = new Runnable() {
		@Override
		public void run() {
			AedictApp.getBackups().backup(false);
		}
	};

	private static void showError(@NotNull String cause, @NotNull Throwable t) {
		log.error("Failure: " + cause, t);
		AedictApp.toast(cause + ": " + t.getMessage());
	}

	@Override
	public synchronized void close() throws IOException {
		handler.removeCallbacks(backup);
	}

	public synchronized void forceBackupByUser() {
		// backup(true) only submits a job that shows toasts; the pending automatic backup is then
		// dropped.
		AedictApp.getBackups().backup(true);
		handler.removeCallbacks(backup);
	}
}
