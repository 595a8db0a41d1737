/*
 * Stores backups as .zip files in a "backups" directory under the FileStorage root. UserData
 * backups sit directly in that directory, and each other category has a subdirectory named after
 * the category. read, write and delete resolve a Backup to the file named by its category and
 * fileName plus ".zip". list rebuilds Backup objects from the archives it finds and returns them
 * newest first.
 */
package sk.quabevan.aedict3.cloud;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

import sk.quabevan.android.DirUtils;

/**
 * Backup backend which uses local filesystem for storing the backups.
 */
public class FileBackupBackend implements IBackupBackend {
	private static final Logger log = LoggerFactory.getLogger(FileBackupBackend.class);

	@NotNull
	private static File getBackupDir(@NotNull Category category) throws IOException {
		// The directory is resolved and passed to DirUtils.mkdirs on every call, so list, read,
		// write and delete all work from the same path.
		File result = new File(FileStorage.getRoot(), "backups").getAbsoluteFile();
		if (category != Category.UserData) { // UserData backups are stored directly in the "backups" dir
			result = new File(result, category.name());
		}
		DirUtils.mkdirs(result);
		return result;
	}

	@NotNull
	@Override
	public List<Backup> list(@NotNull Category category) throws IOException {
		File dir = getBackupDir(category);
		File[] zips = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only regular files ending in .zip in any letter case count, so the Config and
				// Notepad subdirectories inside the UserData directory are not listed as UserData
				// backups.
				return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".zip");
			}
		});

		List<Backup> list = new ArrayList<Backup>(zips.length);
		for (File zip : zips) {
			Backup b = toBackup(zip, category);
			if (b != null) {
				list.add(b);
			}
		}

		// Backups of one category order by fileName, and names in the newBackup format have
		// fixed-width fields from year down to second. Reversing the ascending sort therefore puts
		// the newest first.
		Collections.sort(list);
		Collections.reverse(list); // Sort from newest to oldest

		log.info("Found " + list.size() + " backup(s) in " + dir);
		return list;
	}

	@NotNull
	@Override
	public InputStream read(@NotNull Backup backup) throws IOException {
		return new FileInputStream(file(backup));
	}

	@Nullable
	private static Backup toBackup(@NotNull File file, Category category) {
		// The name is lowercased before ".zip" is stripped, so "Backup.ZIP" becomes the fileName
		// "backup".
		String name = file.getName().toLowerCase();
		if (!name.endsWith(".zip")) {
			throw new IllegalArgumentException("Parameter file: invalid value " + file + ": not a zip file");
		}
		// The file's last-modified time is used as createdAt, and its length as fileLength.
		long created = file.lastModified();

		String fname = name.substring(0, name.length() - 4);
		return new Backup(created, file.length(), category, fname);
	}

	@NotNull
	@Override
	public OutputStream write(@NotNull Backup backup) throws IOException {
		return new FileOutputStream(file(backup));
	}

	@NotNull
	private File file(@NotNull Backup backup) throws IOException {
		//noinspection ConstantConditions
		return new File(getBackupDir(backup.category), backup.fileName + ".zip").getAbsoluteFile();
	}

	@Override
	public void delete(@NotNull Backup backup) throws IOException {
		// File.delete reports failure only by returning false, so that result is turned into an
		// IOException.
		if (!file(backup).delete()) {
			throw new IOException("Failed to delete " + file(backup).getAbsolutePath() + " for unknown reason");
		}
	}

	@NotNull
	@Override
	public String getName() {
		return "Internal phone memory";
	}
}
