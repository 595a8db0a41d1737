package sk.quabevan.aedict3.cloud;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict.util.Writable;

/**
 * Interface used for accessing the Cloud.
 */
public interface ICloud {
// -------------------------- INNER CLASSES --------------------------

	interface CloudCallback {
		/**
		 * The account was unlinked, most likely because the user logged out.
		 */
		void onAccountUnlinked();

		/**
		 * One or more cloud files changed.
		 */
		void onFileChangedOnServer();

		/**
		 * Callback to be notified about file changes.
		 * @param file file which has changed on the server
		 * @param contents current contents of the file
		 */
		void onFileChangedOnServer(@NotNull UserFile file, @NotNull Writable contents);
	}

	/**
	 * Cloud manager. Used for syncing cloud with local data and getting {@link ICloud} object.
	 */
	interface Manager {
		/**
		 * True only while syncOnePassBlocking runs.
		 */
		boolean isInitialSyncOngoing();

		/**
		 * Starts the cloud and registers the callback notifying of changes. There may be only one
		 * callback for the cloud.
		 * @param callback which is notified about events such as the cloud change
		 * @return started cloud
		 */
		@NotNull
		ICloud startCloud(@NotNull CloudCallback callback);

		/**
		 * Stops the cloud
		 */
		void stopCloud();

		/**
		 * Performs one pass of synchronization operation. "One pass" means to ensure that all local files
		 * exist on the server and - unlike with {@link #startCloud(CloudCallback)} - nothing more. <p /> If remote
		 * file does not exist, it is created from local file. Otherwise remote file is copied to the local version.
		 * @throws IllegalStateException if not logged in
		 * @throws IOException on I/O exception
		 * @throws InterruptedException if interrupted
		 */
		void syncOnePassBlocking() throws IOException, InterruptedException, IllegalStateException;
	}

// -------------------------- OTHER METHODS --------------------------

	/**
	 * Reads and parses data from the given file.
	 * @param clazz class of object to read
	 * @param file file to read
	 * @param <T> type of object to read
	 * @return the parsed object
	 * @throws IOException on I/O exception
	 */
	@NotNull
	<T extends Writable> T readCached(@NotNull Class<T> clazz, @NotNull UserFile file) throws IOException;

	/**
	 * Starts Cloud-related background activity which notifies the app of changes happening in the Cloud.
	 * @throws IOException on I/O exception
	 */
	void startNotificator() throws IOException;

	/**
	 * Stops the notificator started by {@link #startNotificator()}.
	 */
	void stopNotificator();

	/**
	 * Writes new value of the given file. This may take some time.
	 * @param file file to write
	 * @param w source writable
	 * @throws IOException on I/O error
	 */
	void write(@NotNull UserFile file, @NotNull Writable w) throws IOException;
}
