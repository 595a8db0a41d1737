/*
 * Creates, lists, restores and deletes zip backups of the user files through the backend chosen in
 * the configuration. A backup first trims old backups so that at most MAX_BACKUP_COUNT remain,
 * then writes one zip entry per UserFile value holding that file's serialized contents. A restore
 * reads the entries back and hands the wanted ones to FileStorage. The time of the newest backup
 * is cached in lastBackupAt: it is set after each backup and cleared when a backup file is
 * deleted. Reading it may need a backend listing, so it must run off the UI thread. Backup and
 * restore work runs as background jobs.
 */
package sk.quabevan.aedict3.cloud;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.android.Views;

public final class BackupStorage {

	private static final int MAX_BACKUP_COUNT = 10;

	/** logger */
	private static final Logger log = LoggerFactory.getLogger(BackupStorage.class);

	/**
	 * A fresh backend is obtained on every call, so a change of backend in the configuration
	 * applies to the next operation.
	 */
	@NotNull
	private static IBackupBackend getBackend() {
		return AedictApp.getConfig().newBackupBackend();
	}

	@NotNull
	public List<BackupFile> getBackups() throws IOException {
		List<IBackupBackend.Backup> zips = getBackend().list(IBackupBackend.Category.UserData);
		List<BackupFile> list = new ArrayList<BackupFile>(zips.size());
		for (IBackupBackend.Backup zip : zips) {
			list.add(new BackupFile(zip));
		}
		return list;
	}

	/**
	 * Example: with 12 backups listed, the entries at indexes 9 to 11 are deleted, leaving 9, and
	 * the new backup makes 10. Which backups are dropped depends on the backend's listing order,
	 * and failed deletes are only logged.
	 */
	@NotNull
	private IBackupBackend.Backup prepareNewBackupFile() throws IOException {
		List<BackupFile> backups = getBackups();
		if (backups.size() > MAX_BACKUP_COUNT-1) {
			for (BackupFile backupFile : backups.subList(MAX_BACKUP_COUNT-1, backups.size())) {
				try {
					getBackend().delete(backupFile.file);
				} catch (Exception e) {
					log.warn("Failed to delete backup file " + backupFile, e);
				}
			}
		}
		return IBackupBackend.Backup.newBackup();
	}

	/**
	 * @param showToastOnSuccess true if toast about operation success shall be shown
	 */
	synchronized void backup(final boolean showToastOnSuccess) {
		if (showToastOnSuccess) {
			AedictApp.toast("Performing backup, please wait");
		}
		// The success toast and the list refresh happen on the job's thread, only after the zip
		// has been fully written.
		AedictApp.submitBgjob("Failed to create backup", new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				doBackup(AedictApp.getFS(), showToastOnSuccess);
				BackupActivity.refreshIfPossible();
				return null;
			}
		});
	}

	private void doBackup(@NotNull FileStorage fs, boolean showToastOnSuccess) throws IOException {
		long start = System.currentTimeMillis();
		IBackupBackend.Backup backup = prepareNewBackupFile();
		ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(getBackend().write(backup)));
		try {
			for (UserFile userFile : UserFile.values()) {
				// Each entry is named by the user file's filename and holds that file's contents
				// as written by writeTo.
				final ZipEntry zipEntry = new ZipEntry(userFile.filename);
				zip.putNextEntry(zipEntry);
				DataOutputStream os = new DataOutputStream(zip);
				fs.getOrEmpty(userFile, true).writeTo(os);
				// The DataOutputStream is flushed, not closed, because closing it would also close
				// the zip stream.
				os.flush();
				zip.closeEntry();
			}
			// Closing explicitly lets a failure while finishing the zip propagate; the quiet close
			// in finally only covers earlier errors.
			zip.close();
		} finally {
			MiscUtils.closeQuietly(zip);
		}
		// Set only after the zip is closed, so a failed backup leaves the cache unchanged.
		lastBackupAt = System.currentTimeMillis();
		log.info("Backup " + new BackupFile(backup) + " created successfully in " + (System.currentTimeMillis() - start) + "ms");
		if (showToastOnSuccess) {
			AedictApp.toast("Backup created successfully");
		}
	}

	private static void showError(@NotNull String cause, @NotNull Throwable t) {
		log.error("Failure: " + cause, t);
		AedictApp.toast(cause + ": " + t.getMessage());
	}

	// cache
	private volatile long lastBackupAt = -1;

	/**
	 * A value of -1 marks the cache as unknown. With no backups it becomes 0, so any positive
	 * delay counts as elapsed; otherwise the first listed backup's creation time is taken.
	 */
	public synchronized long lastBackupAt() throws IOException {
		Views.checkNotUIThread();
		if (lastBackupAt < 0) {
			final List<BackupFile> backups = getBackups();
			lastBackupAt = backups.isEmpty() ? 0 : backups.get(0).file.createdAt;
		}

		return lastBackupAt;
	}

	public static final class BackupFile implements Comparable<BackupFile> {


		@NotNull
		public final IBackupBackend.Backup file;

		public synchronized void delete() throws IOException {
			// Clears the storage's cached time first, so the next lastBackupAt call lists the
			// backend again.
			AedictApp.getBackups().lastBackupAt = -1;
			getBackend().delete(file);
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			final BackupFile that = (BackupFile) o;

			if (!file.equals(that.file))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return file.hashCode();
		}

		public BackupFile(@NotNull IBackupBackend.Backup file) {
			this.file = file;
		}

		@Override
		@NotNull
		public String toString() {
			return file.toString();
		}

		/**
		 * Entries whose names match no UserFile are skipped. Each matching entry is deserialized
		 * into that UserFile's class and passed to the callback in zip order.
		 */
		private void read(@NotNull ReadCallback callback) throws IOException {
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(getBackend().read(file)));
			try {
				ZipEntry entry = zip.getNextEntry();
				while (entry != null) {
					final UserFile file = UserFile.fromFilename(entry.getName());
					if (file != null) {

						callback.onFile(file, Writables.read(file.javaClass, new DataInputStream(zip)));
					}
					entry = zip.getNextEntry();
				}
			} finally {
				MiscUtils.closeQuietly(zip);
			}
		}

		public interface ReadCallback {

			void onFile(@NotNull UserFile file, @NotNull Writable contents);
		}

		public void restore(@NotNull final FileStorage fs) {
			// Restores every UserFile kind.
			restore(fs, EnumSet.allOf(UserFile.class));
		}

		/**
		 * Restores only the given user files from the backup; the other files stay as they are.
		 */
		public void restore(@NotNull final FileStorage fs, @NotNull final Set<UserFile> files) {
			// The restore job runs in the background, which shows its failures itself.
			Views.checkUIThread();
			try {
				final long start = System.currentTimeMillis();
				AedictApp.submitBgjob("Failed to restore backup", new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						read(new ReadCallback() {
							@Override
							public void onFile(@NotNull UserFile file, @NotNull Writable contents) {
								// Files outside the requested set are read from the zip but not
								// written.
								if (files.contains(file)) {
									fs.restoreFileFromBackup(file, contents);
								}
							}
						});
						log.info(BackupFile.this + " restored successfully in " + (System.currentTimeMillis() - start) + "ms");
						AedictApp.toast("Backup restored successfully");
						return null;
					}
				});
			} catch (Throwable t) {
				showError("Failed to restore backup", t);
			}
		}

		@Override
		public int compareTo(@NotNull BackupFile another) {
			return file.compareTo(another.file);
		}

		public long fileLength() {
			return file.fileLength;
		}
	}


}
