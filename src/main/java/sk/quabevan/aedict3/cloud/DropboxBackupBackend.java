/*
 * Stores backups as .zip files under /backups/<category> in the linked Dropbox account, using the
 * Dropbox Sync API file system. Every path lookup first syncs and creates the category folder if
 * needed, so listing, reading, writing and deleting all work against the synced remote state.
 * Streams returned by read and write also close the underlying Dropbox file when they are closed.
 */
package sk.quabevan.aedict3.cloud;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropboxBackupBackend implements IBackupBackend {

	private static final Logger log = LoggerFactory.getLogger(DropboxBackupBackend.class);

	@NotNull
	private static DbxFileSystem fs() throws DbxException.Unauthorized {
		return DbxFileSystem.forAccount(DropboxCloud.getManager().getLinkedAccount());
	}

	@NotNull
	private static synchronized DbxPath getBackupDir(@NotNull Category category) throws IOException {
		final DbxFileSystem fs = fs();
		// sync
		fs.syncNowAndWait();
		fs.awaitFirstSync();

		DbxPath path = new DbxPath("/backups/" + category.name());
		if (!fs.exists(path)) {
			try {
				fs.createFolder(path);
			} catch (DbxException.Exists e) {
				log.debug("Perhaps concurrency issue on multiple devices", e);
			}
		}
		return path;
	}

	@Override
	@NotNull
	public List<Backup> list(@NotNull Category category) throws IOException {
		DbxPath dir = getBackupDir(category);
		final DbxFileSystem fs = fs();
		List<DbxFileInfo> dbxFileInfos = fs.listFolder(dir);
		List<Backup> list = new ArrayList<Backup>();
		for (DbxFileInfo zip : dbxFileInfos) {
			Backup backup = toBackup(zip, category);
			if (backup != null) {
				list.add(backup);
			}
		}
		// Sorting and then reversing returns the backups in descending Backup order.
		Collections.sort(list);
		Collections.reverse(list);
		log.info("Found " + list.size() + " backup(s) in " + dir);
		return list;
	}

	@Override
	@NotNull
	public InputStream read(@NotNull Backup backup) throws IOException {
		final DbxFile file = fs().open(file(backup));
		// The DbxFile is closed in finally even when closing the stream throws.
		return new FilterInputStream(file.getReadStream()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					closeQuietly(file);
				}

			}
		};
	}

	private static void closeQuietly(@NotNull DbxFile file) {
		try {
			file.close();
		} catch (Throwable t) {
			log.error("Failed to close " + file, t);
		}
	}

	@Nullable
	private Backup toBackup(@NotNull DbxFileInfo file, Category category) {
		Backup backup = null;
		if (!file.isFolder) {
			// The name is lowercased before the check, so a file named Backup1.ZIP becomes
			// fileName backup1; a missing modified time becomes -1.
			String name = file.path.getName().toLowerCase();
			if (name.endsWith(".zip")) {
				long modifiedAt = file.modifiedTime == null ? -1 : file.modifiedTime.getTime();
				String fname = name.substring(0, name.length() - 4);
				backup = new Backup(modifiedAt, file.size, category, fname);
			}
		}
		return backup;
	}

	@Override
	@NotNull
	public OutputStream write(@NotNull Backup backup) throws IOException {
		final DbxFile file = fs().create(file(backup));
		return new FilterOutputStream(file.getWriteStream()) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					closeQuietly(file);
				}
			}
		};
	}

	@NotNull
	private DbxPath file(@NotNull Backup backup) throws IOException {
		DbxPath dir = getBackupDir(backup.category);
		return new DbxPath(dir, backup.fileName + ".zip");
	}


	@Override
	public void delete(@NotNull Backup file) throws IOException {
		fs().delete(file(file));
	}

	@Override
	@NotNull
	public String getName() {
		return "Dropbox";
	}

}
