/*
 * Defines a storage backend for backup archives and the Backup value that names one archive by
 * category and file name. Backup rejects path-unsafe characters in names and orders backups by
 * category, then by name. Two backups are equal when category and name match, whatever their time
 * or size. A backend lists the backups of one category and opens streams to read or write each
 * one.
 */
package sk.quabevan.aedict3.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict.util.Check;

public interface IBackupBackend {
// -------------------------- INNER CLASSES --------------------------

	enum Category {UserData, Config, Notepad}

	/**
	 * Immutable structure containing basic information about a backup, along with {@link #compareTo(Backup)}
	 * implementation, which compares two Backup objects first by {@link #category}, then by {@link #fileName}, e.g.:
	 * 1. UserData/2 < UserData/a
	 * 2. UserData/a < Config/a
	 * 3. UserData/a < UserData/b
	 */
	final class Backup implements Comparable<Backup> {
		/**
		 * These characters are rejected in backup file names: slash, backslash, angle brackets,
		 * colon, double quote, pipe, question mark and asterisk.
		 */
		private static final char[] BAD_CHARS = "/\\<>:\"|?*".toCharArray();

		/**
		 * Computed on first use by getDisplayableName and skipped by Java serialization.
		 */
		private transient String displayName;

		public final long createdAt;
		public final long fileLength;
		@NotNull public final Category category;
		@NotNull public final String fileName;

		public Backup(long createdAt, long fileLength, @NotNull Category category, @NotNull String fileName) {
			this.createdAt = createdAt;
			this.fileLength = fileLength;
			this.category = category;
			// The name is checked for bad characters first and only then passed to
			// Check.requireNotBlank.
			this.fileName = Check.requireNotBlank(checkNoBadCharactersInFileName(fileName));
		}

		public String getDisplayableName() {
			if (displayName == null) {
				displayName = fileName;
				// reformat date if it looks like millis
				if (fileName.length() == 13) {
					try {
						long c = Long.parseLong(fileName);
						displayName = new Date(c).toString();
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			}
			return displayName;
		}

// --------------------------- STATIC METHODS ---------------------------

		@NotNull
		public static String checkNoBadCharactersInFileName(@NotNull String fileName) {
			for (char c : BAD_CHARS) {
				if (fileName.indexOf(c) >= 0) {
					throw new IllegalArgumentException("Parameter fileName: invalid value " + fileName + ": contains invalid character " + c);
				}
			}
			return fileName;
		}

		@NotNull
		public static String replaceBadCharactersInFileNameWithSpace(@NotNull String fileName) {
			for (char c : BAD_CHARS) {
				// Each bad character becomes a space and the result is trimmed, so "a/b?" becomes
				// "a b".
				fileName = fileName.replace(c, ' ');
			}
			return fileName.trim();
		}

		/**
		 * Creates new backup
		 * @return new backup created at this moment, named after the current date and time
		 */
		@NotNull
		public static Backup newBackup() {
			long now = System.currentTimeMillis();
			// The pattern uses hyphens and an underscore rather than colons, so the formatted name
			// passes checkNoBadCharactersInFileName.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			return new Backup(now, -1, Category.UserData, formatter.format(new Date(now)));
		}

// ------------------------ CANONICAL METHODS ------------------------

		@Override
		public int compareTo(@NotNull Backup another) {
			// Enum order gives UserData < Config < Notepad. Names then compare with
			// String.compareTo, so digits sort before lowercase letters.
			int result = category.compareTo(another.category);
			if (result == 0) {
				result = fileName.compareTo(another.fileName);
			}
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Backup backup = (Backup) o;
			// Only category and fileName are compared, matching compareTo and hashCode, so the
			// same name with a different size still counts as equal.
			if (category != backup.category) return false;
			if (!fileName.equals(backup.fileName)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = category.hashCode();
			result = 31 * result + fileName.hashCode();
			return result;
		}

		@NotNull
		@Override
		public String toString() {
			return "Backup{" +
					 category + "/" + fileName +
					" at " + new Date(createdAt) +
					", size " + fileLength + "b" +
					'}';

		}
	}

// -------------------------- OTHER METHODS --------------------------

	void delete(@NotNull Backup backup) throws IOException;

	@NotNull
	String getName();

	@NotNull
	List<Backup> list(@NotNull Category category) throws IOException;

	/**
	 * FileBackupBackend returns a plain file stream here, which the caller must close.
	 */
	@NotNull
	InputStream read(@NotNull Backup backup) throws IOException;

	@NotNull
	OutputStream write(@NotNull Backup backup) throws IOException;
}
