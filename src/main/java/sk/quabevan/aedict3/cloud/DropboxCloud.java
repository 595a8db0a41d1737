package sk.quabevan.aedict3.cloud;

import android.content.Context;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;
import sk.quabevan.aedict3.AedictApp;

/**
 * Cloud backend which uses Dropbox for storage.
 */
public class DropboxCloud implements ICloud {
	private static final Logger log = LoggerFactory.getLogger(DropboxCloud.class);

	@SuppressWarnings("SpellCheckingInspection")
	private static final String
			APP_KEY = "YOUR_DROPBOX_APP_KEY",
			APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

// -------------------------- OTHER METHODS --------------------------

	/**
	 * Obtains an instance of {@code DbxAccountManager} which is used for linking the application with the user's Dropbox
	 * account.
	 * @return the account manager instance
	 */
	@NotNull
	public static DbxAccountManager getManager() {
		Context context = AedictApp.getApp().getApplicationContext();
		return DbxAccountManager.getInstance(context, APP_KEY, APP_SECRET);
	}

	/**
	 * Obtains an uncached {@code Writable} value from Dropbox. Calling in a loop is not recommended as each call yields
	 * new instance of {@code T}, which might not match contents the user is looking at in the UI.
	 * @param clazz type of object to read
	 * @param file Dropbox file to read
	 * @param <T> type of object to read
	 * @return the instance
	 * @throws IOException on I/O error
	 */
	@NotNull
	private static <T extends Writable> T read(@NotNull Class<T> clazz, @NotNull DbxFile file) throws IOException {
		FileInputStream in = file.getReadStream();
		try {
			return Writables.read(clazz, new DataInputStream(new BufferedInputStream(in)));
		} finally {
			MiscUtils.closeQuietly(in);
		}
	}

	private DbxFileSystem fs;

	/**
	 * Gets the file system
	 * @return the file system
	 * @throws DbxException.Unauthorized if the account is not linked (logged in)
	 */
	@NotNull
	private DbxFileSystem fs() throws DbxException.Unauthorized {
		if (fs == null) {
			// Created lazily on first use and cached; the status listener is therefore registered
			// only once per instance.
			fs = DbxFileSystem.forAccount(accountManager.getLinkedAccount());
			fs.addSyncStatusListener(new DbxFileSystem.SyncStatusListener() {
				// Starts as true so a first status event reporting no download counts as a
				// finished download and triggers one notification.
				private boolean downloadInProgress = true;

				@Override
				public void onSyncStatusChange(DbxFileSystem fs) {
					boolean downloading = false;
					try {
						DbxSyncStatus status = fs.getSyncStatus();
						downloading = status.download.inProgress;
						// The callback fires only on the transition from downloading to not
						// downloading, and only while no notificator is active; with a
						// notificator, per-file listeners report changes instead.
						if (notificator == null && downloading != downloadInProgress && !downloading) {
							callback.onFileChangedOnServer();
						}
					} catch (DbxException e) {
						log.error("Failed to query DbxFileSystem status", e);
					} finally {
						// Updated in finally so a failed status query resets the state to not
						// downloading rather than keeping a stale value.
						downloadInProgress = downloading;
					}
				}
			});
		}
		return fs;
	}

	/**
	 * Makes sure the given file has been cached and its contents match what is on the remote server.
	 * @param f file to be checked
	 * @throws DbxException on Dropbox error
	 * @throws InterruptedException on interruption
	 */
	private static void awaitNewestCached(@NotNull DbxFile f) throws DbxException, InterruptedException {
		// Polls every 100 ms until no newer version is pending and the file is cached locally;
		// blocks indefinitely if the file never becomes cached.
		while (f.getNewerStatus() != null || !f.getSyncStatus().isCached) {
			f.update();
			Thread.sleep(100);
		}
	}

	/**
	 * Checks if the user has logged in with Dropbox and throws exception if not
	 * @throws IllegalStateException if not logged in
	 */
	private static void checkAccountLinked() {
		if (!getManager().hasLinkedAccount()) {
			throw new IllegalStateException("Invalid state: account not linked");
		}
	}

// --------------------------- MEMBER VARIABLES ---------------------------

	@NotNull
	private final CloudCallback callback;
	@NotNull
	private final DbxAccountManager accountManager;

	@Nullable
	private DropboxChangeNotificator notificator;

// --------------------------- CONSTRUCTORS ---------------------------

	/**
	 * Private constructor as this object is created via {@link DropboxManager}
	 * @param callback callback to be notified about cloud events
	 * @param manager cloud manager which created this object
	 */
	private DropboxCloud(@NotNull CloudCallback callback, @NotNull final Manager manager) {
		this.callback = Check.requireNotNull(callback);
		// Fails before any listener is registered, so an unlinked account leaves no listener
		// behind on the shared account manager.
		checkAccountLinked(); // early check for superfast error detection
		accountManager = getManager();
		accountManager.addListener(new DbxAccountManager.AccountListener() {
			@Override
			public void onLinkedAccountChange(DbxAccountManager changedManager, DbxAccount newAccount) {
				// Unlinking both informs the callback and stops this cloud through its manager,
				// which closes the notificator.
				if (!newAccount.isLinked()) {
					callback.onAccountUnlinked();
					manager.stopCloud();
				}
			}
		});
	}

// --------------------- INTERFACE ICloud ---------------------

	/**
	 * Writes the given value into the target file. If {@code alwaysCloseStream} is true, the stream is closed by this
	 * method before it returns; otherwise the caller is responsible for closing the returned stream.
	 * @param w writable value (to be written)
	 * @param target target file where to write the data
	 * @param alwaysCloseStream whether the stream is closed by this method after writing
	 * @return output stream used to write data
	 * @throws IOException on I/O error
	 */
	@NotNull
	private DataOutputStream write(@NotNull Writable w, @NotNull DbxFile target, boolean alwaysCloseStream) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(target.getWriteStream()));
		try {
			w.writeTo(out);
		} finally {
			// When alwaysCloseStream is false the stream is left open even if writing threw, so
			// the caller must close it.
			if (alwaysCloseStream) {
				MiscUtils.closeQuietly(out);
			}
		}
		return out;
	}

	@Override
	public void write(@NotNull UserFile target, @NotNull Writable w) throws IOException {
		if (notificator != null) { // fast path using watches
			// Writes through the file already opened by the notificator; it is not closed here
			// because the notificator owns it until close().
			write(w, notificator.files.get(target), true);
			log.debug("Successfully uploaded " + target + " to opened Dropbox file");
		} else { // we have a dbx filesystem but we are not monitoring the file
			DbxPath f = toPath(target);
			DbxFile dbxfile;
			if (fs().exists(f)) {
				dbxfile = fs().open(f);
			} else {
				dbxfile = fs().create(f);
			}
			try {
				// The stream is closed here, before the file is closed, so buffered data is
				// flushed into the Dropbox file while it is still open.
				write(w, dbxfile, false).close();
			} finally {
				dbxfile.close();
			}
			log.debug("Successfully uploaded " + target + " to Dropbox");
		}
	}

	/**
	 * Syncs the files now. Failures are only logged.
	 */
	private void syncNow() {
		log.info("Performing full Dropbox sync");
		try {
			fs().syncNowAndWait();
			// Waits for both an explicit sync and the first full sync so that existence checks
			// afterwards reflect the server.
			fs().awaitFirstSync();
		} catch (Throwable t) {
			// Any failure, including runtime errors, is swallowed; callers continue with whatever
			// state the file system has.
			log.error("Dropbox Sync failed", t); // just log

		}
	}

	@Override
	public void startNotificator() throws IOException {
		if (notificator == null) {
			// Proceeds even when not synced; the condition is only logged.
			if (!fs().hasSynced()) {
				log.error("Dropbox reports FS not synced");
			}
			this.notificator = new DropboxChangeNotificator();
		}
	}

	/**
	 * Converts the specified file to Dropbox path
	 * @param f file to be converted
	 * @return the converted path
	 */
	@NotNull
	private static DbxPath toPath(@NotNull UserFile f) {
		return new DbxPath(f.filename);
	}

	/**
	 * Checks if the given file exists.
	 * @param f file to be checked
	 * @return whether the file exists
	 * @throws DbxException on Dropbox error
	 */
	private boolean exists(UserFile f) throws DbxException {
		if (!fs().exists(toPath(f))) {
			// Both branches report missing; an unsynced file system may report a file as missing
			// even though it exists remotely.
			if (fs().hasSynced()) {
				return false;
			} else {
				log.error("Invalid state: NOT SYNCED???");
				return false;
			}
		}
		return true;
	}

	/**
	 * Attempts to fix the missing files.
	 * @param forceSync whether to force sync (if the file system hasn't been synced yet).
	 * Use this option to avoid mistakingly reporting that a file is missing (although just not locally yet).
	 * @throws IOException on I/O error
	 */
	private void hotfixMissingFiles(boolean forceSync) throws IOException {
		log.info("Hot-fixing missing files, forceSync=" + forceSync);
		// Sync is forced only when requested and not yet synced, avoiding uploading a local copy
		// over a file that merely has not arrived yet.
		if (!fs().hasSynced() && forceSync) {
			syncNow();
		}
		if (!fs().hasSynced()) {
			log.error("Dropbox FS not synced, not replacing files which may exist remotely");
			return;
		}

		for (UserFile f : UserFile.values()) {
			if (!exists(f)) {
				log.warn("File " + f + " does not exist remotely, perhaps it was deleted? Uploading local copy if " +
						"available");
				// Every missing file is overwritten with the local copy; a failure to load or
				// write aborts the remaining files.
				Writable w = FileStorage.loadLocal(f);
				write(f, w);
			}
		}
	}

	@Override
	public void stopNotificator() {
		MiscUtils.closeQuietly(notificator);
		notificator = null;
	}

	@NotNull
	@Override
	public <T extends Writable> T readCached(@NotNull Class<T> clazz, @NotNull UserFile file) throws IOException {
		if (!exists(file)) {
			// Called without forcing a sync; nothing is replaced until the file system has synced.
			hotfixMissingFiles(false);
		}
		if (notificator != null) { // reuse the already opened file
			DbxFile f = notificator.files.get(file);
			return read(clazz, f);
		} else {
			DbxFile f = fs().open(toPath(file));
			try {
				return read(clazz, f);
			} finally {
				f.close();
			}
		}
	}

	private class DropboxChangeNotificator implements Closeable {
		/**
		 * The watched files
		 */
		private final Map<UserFile, DbxFile> files = new HashMap<UserFile, DbxFile>();
		private final Map<UserFile, DbxFile.Listener> listeners = new HashMap<UserFile, DbxFile.Listener>();
		private boolean closed = false;

		public DropboxChangeNotificator() throws IOException {
			try {
				for (final UserFile file : UserFile.values()) {
					// Repairing missing files happens before opening, since open requires the file
					// to exist.
					if (!fs().exists(toPath(file))) {
						hotfixMissingFiles(true);
					}
					DbxFile f = fs().open(toPath(file));
					files.put(file, f);
					DbxFile.Listener l = new DbxFile.Listener() {
						@Override
						public void onFileChange(DbxFile dbxFile) {
							// Guards against late events arriving after close() has removed the
							// listeners.
							if (closed) {
								log.error("Shouldn't happen - the listeners should have been unregistered!");
								return;
							}
							try {
								// Defaults to true so that after restoring a deleted file the
								// listener still attempts a notification.
								boolean fileReloaded = true;
								try {
									fileReloaded = dbxFile.update();
								} catch (DbxException.NotFound ex) {
									// the file was deleted remotely, restore it from the local copy
									log.warn("Somebody deleted the file " + file +
											" from Dropbox! Copying from local copy; original exception: " + ex);
									hotfixMissingFiles(true);
								}
								if (fileReloaded) {
									notifyStorageIfFileAvailable(file, dbxFile);
								}
							} catch (Exception ex) {
								log.error("File change notification failed", ex);
							}
						}
					};
					listeners.put(file, l);
					f.addListener(l);
				}
			} catch (IOException ex) {
				// Closes files opened in earlier iterations so a partial failure leaves nothing
				// open; runtime exceptions bypass this cleanup.
				close(); // save from dangling resources
				throw ex;
			}
			log.info("Dropbox Notifications activated");
		}

		/**
		 * Notifies the callback about the new file contents, but only if there is no newer version, no operation is
		 * pending and the latest version of the file is cached.
		 * @param file the file which has changed
		 * @param f the Dropbox file pointing to the changed file
		 * @throws IOException on I/O error
		 */
		private void notifyStorageIfFileAvailable(@NotNull UserFile file, @NotNull DbxFile f) throws IOException {
			String path = f.getPath().getName();
			DbxFileStatus newerStatus = f.getNewerStatus();
			// Any pending newer version means this content is already stale, so nothing is
			// reported until the update arrives.
			if (newerStatus == null) {
				DbxFileStatus status = f.getSyncStatus();
				if (status.pending != DbxFileStatus.PendingOperation.NONE) {
					log.debug(path + " status pending, not notifying: " + status.pending);
				} else if (!status.isCached) {
					log.debug(path + " not yet cached, not notifying");
				} else if (!status.isLatest) {
					log.debug(path + ": we do not yet have the latest version of the file, not notifying");
				} else {
					log.debug(path + " notifying, status=" + status + " newerStatus=" + newerStatus);
					callback.onFileChangedOnServer(file, DropboxCloud.read(file.javaClass, f));
				}
			}
		}

		@Override
		synchronized public void close() throws IOException {
			for (UserFile f : files.keySet()) {
				DbxFile file = files.get(f);
				file.removeListener(listeners.get(f));
				file.close();
			}
			files.clear();
			listeners.clear();
			closed = true;
			log.info("DropboxChangeNotificator terminated");
		}
	}

	/**
	 * Helper utils to work with file system.
	 */
	private static class FSUtils {
// --------------------------- MEMBER VARIABLES ---------------------------

		@NotNull
		private final DbxFileSystem fs;

// --------------------------- CONSTRUCTORS ---------------------------

		private FSUtils(@NotNull DbxFileSystem fs) {
			this.fs = fs;
		}

// -------------------------- OTHER METHODS --------------------------

		/**
		 * Creates a new Dropbox file out of the given user file.
		 * As the two commands required to first create and then write to the file are necessarily not executed
		 * atomically, the newly created file is deleted when writing to it fails.
		 * @param source user file to be copied to Dropbox
		 * @param target target path where to store the file
		 * @throws IOException on I/O error
		 */
		public void createFromLocalAtomically(@NotNull UserFile source, @NotNull DbxPath target) throws IOException {
			Check.requireNotNull(source);

			// Fails if the target already exists; callers check existence first.
			DbxFile dbxfile = fs.create(target);
			try {
				// Passing true means an unreadable local file uploads an empty object instead of
				// failing.
				copyFromLocal(source, dbxfile, true);
			} finally {
				dbxfile.close();
			}

			log.info("Successfully uploaded local file " + source + " as new file to Dropbox " + target);
		}

		/**
		 * Copies the given {@code Writable} into the given Dropbox (Cloud) file. Does not perform atomic operation,
		 * just copies the data.
		 * @param source source file to be copied
		 * @param file target file to copy to
		 * @param writeEmpty write empty object to the specified file if reading of the (original) local file fails
		 * @throws IOException on I/O error
		 */
		public void copyFromLocal(@NotNull UserFile source, @NotNull DbxFile file, boolean writeEmpty) throws IOException {
			Check.requireNotNull(source);
			Check.requireNotNull(file);

			Writable w;
			try {
				w = FileStorage.loadLocal(source);
			} catch (IOException ex) {
				if (writeEmpty) {
					log.error("Failed to read " + source + ", using empty", ex);
					w = source.newEmpty();
				} else {
					throw ex;
				}
			}
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file.getWriteStream()));
			try {
				w.writeTo(out);
				out.close();
			} catch (IOException ex) {
				// The file must be closed before delete, and the partial file is removed so the
				// next sync does not read it as valid remote data.
				file.close(); // close before deleting the file
				try {
					fs.delete(file.getPath());
				} catch (Exception e) {
					// ok to let this attempt fail
					log.error("Failed to recover from unsuccessful Dropbox file creation by deleting the newly created file: " + file.getPath(), e);
				}
				throw ex;
			}
		}
	}

	/**
	 * Helper class used to start/stop synchronization with Dropbox
	 */
	public static class DropboxManager implements Manager {
// --------------------------- MEMBER VARIABLES ---------------------------

		private DropboxCloud cloud;
		private volatile boolean initialSyncOngoing = false;

// --------------------- INTERFACE Manager ---------------------

		@Override
		public void syncOnePassBlocking() throws IOException, InterruptedException {
			checkAccountLinked();

			try {
				initialSyncOngoing = true;

				log.info("Performing full initial sync");
				// Uses a separate file system from the one held by the cloud instance, so it works
				// without startCloud().
				DbxFileSystem fs = DbxFileSystem.forAccount(getManager().getLinkedAccount());
				fs.syncNowAndWait();
				fs.awaitFirstSync();

				log.info("First sync successful, syncing files");
				FSUtils fsutils = new FSUtils(fs);
				for (UserFile file : UserFile.values()) {
					DbxPath path = toPath(file);
					if (!fs.exists(path)) {
						fsutils.createFromLocalAtomically(file, path);
					} else {
						DbxFile f = fs.open(path);
						try {
							awaitNewestCached(f);
							// Remote content wins: the local file is overwritten with the newest
							// cached Dropbox version.
							FileStorage.writeLocal(file, DropboxCloud.read(file.javaClass, f));
							log.info("Overwritten " + file + " from Dropbox file " + path);
						} finally {
							f.close();
						}
					}
				}
				log.info("Initial sync successful");
			} finally {
				// Reset in finally so the flag never stays set after an exception or interruption.
				initialSyncOngoing = false;
			}
		}

		@Override
		public boolean isInitialSyncOngoing() {
			return initialSyncOngoing;
		}

		/**
		 * Starts the cloud and registers the callback notifying of changes. There may be only one
		 * callback for the cloud.
		 * @param callback which is notified about events such as the cloud change
		 * @return the started cloud
		 */
		@Override
		@NotNull
		public ICloud startCloud(@NotNull CloudCallback callback) {
			// Returns the existing cloud, ignoring the new callback, so only the first callback is
			// ever registered.
			if (cloud == null) {
				DropboxCloud result = new DropboxCloud(callback, this);
				this.cloud = result;
				return result;
			} else {
				return cloud;
			}
		}

		@Override
		public void stopCloud() {
			if (this.cloud != null) {
				this.cloud.stopNotificator();
				this.cloud = null;
			}
		}
	}
}
