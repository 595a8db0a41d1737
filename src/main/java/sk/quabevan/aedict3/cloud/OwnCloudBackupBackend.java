/*
 * Stores, lists, downloads and deletes backup zip archives on an ownCloud server, with one folder
 * per category, and turns failed library operations into IOExceptions. Every remote call goes
 * through run, which on a 404 creates the category folder once and then retries. Reads download
 * into a temporary directory and return a stream that deletes that directory on close. Writes go
 * to a temporary file that is uploaded only when the stream is closed. When a call fails on an
 * unverified certificate, a dialog offers to add the server certificate to a local keystore file,
 * and the library's static SSL state is then reset by reflection.
 */
package sk.quabevan.aedict3.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.network.CertificateCombinedException;
import com.owncloud.android.lib.common.network.NetworkUtils;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.CreateRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.DownloadRemoteFileOperation;
import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.RemoteFile;
import com.owncloud.android.lib.resources.files.RemoveRemoteFileOperation;
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.IOExceptionWithCause;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.android.DirUtils;

public class OwnCloudBackupBackend implements IBackupBackend {

    @NotNull
    private final OwnCloudClient client;
	private static final Logger log = LoggerFactory.getLogger(OwnCloudBackupBackend.class);
	private static String LOCAL_TRUSTSTORE_FILENAME = "knownServers.bks";
	private static String LOCAL_TRUSTSTORE_PASSWORD = "password";
	/**
	 * Category folders live directly under this root, and backups inside them are named
	 * <fileName>.zip.
	 */
	private static final String ROOT = "/Apps/Aedict/backups";

	public OwnCloudBackupBackend(@NotNull String url, @Nullable String username, @Nullable String password) {
        Uri uri = Uri.parse(url);
        client = OwnCloudClientFactory.createOwnCloudClient(uri, AedictApp.getApp(), true);
        // Credentials are cleared only when both values are blank; if just one is blank, basic
        // credentials are still built from both.
        if (MiscUtils.isBlank(username) && MiscUtils.isBlank(password))
			client.setCredentials(null);
		else
            client.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(username, password));
		client.setConnectionTimeout(15000);
	}

	@NotNull
	private RemoteOperationResult run(@NotNull String opname, @NotNull RemoteOperation op, @NotNull Category category) throws IOException {
		// Limits folder creation to one attempt per call, so a 404 that persists after creation
		// ends in an exception instead of looping forever.
		boolean createRemoteFolderTried = false;
		loop: while (true) {
			RemoteOperationResult result = op.execute(client);
			if (result.isSuccess()) {
				return result;
			}
			else if (!(op instanceof CreateRemoteFolderOperation) && !createRemoteFolderTried && result.getHttpCode() == 404) {
				log.info(opname + ": 404 returned, trying to create " + getRemotePath(category));
				// If creating the folder fails, the nested run throws and that exception leaves
				// this call; createFullPath true also creates any missing parent folders.
				run("create " + getRemotePath(category), new CreateRemoteFolderOperation(getRemotePath(category), true), category);
				createRemoteFolderTried = true;
				continue loop;
			}

			// otherwise, failure
			final String message = opname + " failed: " + result.getHttpCode() + " " + result.getCode();
			final Exception cause = result.getException();
			if (cause != null) {
				// This may only queue an import dialog; the exception is still thrown, so the
				// current operation fails and has to be retried after the certificate is imported.
				handleCertificateException(cause);
			}
			throw cause == null ? new IOException(message) : new IOExceptionWithCause(message, cause);
		}
	}

	/**
	 * Walks the cause chain and stops at the first CertificateCombinedException. The import dialog
	 * is offered only for peer-unverified or cert-path failures, not when the certificate is only
	 * expired or not yet valid.
	 */
	private static void handleCertificateException(@NotNull Throwable t) {
		while (t != null) {
			if (t instanceof CertificateCombinedException) {
				final CertificateCombinedException e = (CertificateCombinedException) t;
				log.debug("Caught CertificateCombinedException: host=" + e.getHostInUrl() +
						" SslPeerUnverified=" + e.getSslPeerUnverifiedException() +
						" CertPathValidator=" + e.getCertPathValidatorException() +
						" Expired=" + e.getCertificateExpiredException() +
						" NotYetValid=" + e.getCertificateNotYetValidException() +
						" Other=" + e.getOtherCertificateException()
				);
				log.debug("Certificate=" + e.getServerCertificate());
				if (e.getSslPeerUnverifiedException() != null || e.getCertPathValidatorException() != null) {
					importCertificateDialog(e.getServerCertificate());
				}
				break; // only one
			}
			t = t.getCause();
		}
	}

	@NotNull
	private static String getRemotePath(@NotNull Category category) {
		return ROOT + "/" + category.name();
	}

	/**
	 * For a backup named "mine" this gives ROOT/<category name>/mine.zip.
	 */
	private static String getRemotePath(@NotNull Backup file) {
		return getRemotePath(file.category) + "/" + file.fileName + ".zip";
	}

	@NotNull
	@Override
	public List<Backup> list(@NotNull Category category) throws IOException {
		final ReadRemoteFolderOperation op = new ReadRemoteFolderOperation(getRemotePath(category));
		final RemoteOperationResult result = run("list " + getRemotePath(category), op, category);
		// The result data is cast unchecked through a raw List, and each entry is treated as a
		// RemoteFile; toBackup drops entries it rejects.
		final List<RemoteFile> files = (List<RemoteFile>) (List) result.getData();
		final List<Backup> r = new ArrayList<>();
		for (RemoteFile file : files) {
			final Backup backup = toBackup(file, category);
			if (backup != null) {
				r.add(backup);
			}
		}
		return r;
	}

	@Nullable
	private Backup toBackup(@NotNull RemoteFile file, @NotNull Category category) {
		Backup backup = null;
		// Only zip or octet-stream entries whose file name ends in .zip, ignoring case, become
		// backups. For example, ".../mine.ZIP" gives the name "mine", and the four-character
		// extension is removed.
		if (file.getMimeType().equals("application/zip") || file.getMimeType().equals("application/octet-stream")) {
			String fname = file.getRemotePath();
			fname = fname.substring(fname.lastIndexOf('/') + 1);
			if (fname.toLowerCase().endsWith(".zip")) {
				final long createdAt = file.getModifiedTimestamp();
				final String name = fname.substring(0, fname.length() - 4);
				backup = new Backup(createdAt, file.getLength(), category, name);
			}
		}
		return backup;
	}

	private static File tmpdir() throws IOException {
		return AedictApp.tmpdir(OwnCloudBackupBackend.class);
	}

	@NotNull
	@Override
	public InputStream read(@NotNull Backup backup) throws IOException {
		final String remotePath = getRemotePath(backup);
		final File tmp = tmpdir();
		// The local path is the temp dir followed by the full remote path, which is where the code
		// expects the download operation to place the file under the target folder passed below.
		final File downloadedFile = new File(tmp + remotePath);
		// Parent directories are created before the download so that the nested target path
		// exists.
		DirUtils.mkdirs(downloadedFile.getParentFile());
		DownloadRemoteFileOperation op = new DownloadRemoteFileOperation(remotePath, tmp.getAbsolutePath());
		run("download " + remotePath, op, backup.category);
		// Closing this stream deletes the class's whole temp directory, not just this file.
		return new TempFileInputStream(downloadedFile);
	}

	@NotNull
	@Override
	public OutputStream write(@NotNull Backup backup) throws IOException {
		// Nothing reaches the server until the returned stream is closed; see
		// TempFileOutputStream.
		return new TempFileOutputStream(File.createTempFile("aedict-backup", "zip"), backup);
	}

	@Override
	public void delete(@NotNull Backup file) throws IOException {
		final RemoveRemoteFileOperation op = new RemoveRemoteFileOperation(getRemotePath(file));
		run("delete " + getRemotePath(file), op, file.category);
	}

	@NotNull
	@Override
	public String getName() {
		return "OwnCloud";
	}

	@NotNull
	private static File getKeystoreFile() {
		return new File(AedictApp.getApp().getFilesDir(), LOCAL_TRUSTSTORE_FILENAME);
	}

	@NotNull
	private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		loadKeyStore(keyStore);
		return keyStore;
	}

	/**
	 * If the file exists but cannot be loaded for any reason, the error is logged and an empty
	 * store is used. Loading from null initialises a new empty store.
	 */
	@NotNull
	private static void loadKeyStore(@NotNull KeyStore keyStore) throws GeneralSecurityException, IOException {
		final File localTrustStoreFile = getKeystoreFile();
		if (localTrustStoreFile.exists()) {
			try {
				InputStream in = new FileInputStream(localTrustStoreFile);
				try {
					keyStore.load(in, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
				}
				finally {
					MiscUtils.closeQuietly(in);
				}
				log.debug("known-servers store loaded from " + localTrustStoreFile.getAbsolutePath() + ", " + keyStore.size() +  " key(s)");
				return;
			}
			catch (Throwable t) {
				log.error("Failed to load key store, creating new empty", t);
			}
		}
		keyStore.load(null, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
		log.debug("known-servers store missing at " + localTrustStoreFile.getAbsolutePath() + ", created new with " + keyStore.size() +  " key(s)");
	}

	/**
	 * Overwrites the keystore file, then resets the library's cached SSL state so it reflects the
	 * saved store.
	 */
	private static void saveKeyStore(@NotNull KeyStore keyStore) throws GeneralSecurityException, IOException {
		final File localTrustStoreFile = getKeystoreFile();
		OutputStream out = new FileOutputStream(localTrustStoreFile);
		try {
			keyStore.store(out, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
		} finally {
			MiscUtils.closeQuietly(out);
		}
		log.debug("Saved known-servers store to " + localTrustStoreFile + " with " + keyStore.size() +  " key(s)");
		invalidateOwnCloudClientSSL();
	}

	private static void registerCertificate(@NotNull X509Certificate certificate) throws GeneralSecurityException, IOException {
		final KeyStore keyStore = loadKeyStore();
		// The alias is the current entry count; for example, with 2 entries the new certificate is
		// stored as "2".
		keyStore.setCertificateEntry("" + keyStore.size(), certificate);
		saveKeyStore(keyStore);
	}

	/**
	 * Replaces the saved keystore with an empty one and resets the library's SSL state.
	 */
	public static void clearKeyStore() throws GeneralSecurityException, IOException {
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
		saveKeyStore(keyStore);
	}

	private static void invalidateOwnCloudClientSSL() throws GeneralSecurityException, IOException {
		// Called first so that the static store field read below holds a store; the assert expects
		// it to be non-null.
		NetworkUtils.registerAdvancedSslContext(true, AedictApp.getApp());
		final Field mKnownServersStore;
		try {
			mKnownServersStore = NetworkUtils.class.getDeclaredField("mKnownServersStore");
			mKnownServersStore.setAccessible(true);
			final KeyStore store = (KeyStore) mKnownServersStore.get(null);
			assert store != null;
			// Collections.list copies the aliases first, so entries are not deleted while the
			// enumeration is still being walked.
			for (String alias : Collections.list(store.aliases())) {
				store.deleteEntry(alias);
			}
			assert store.size() == 0;
			// Refills the library's store in place from the saved file.
			loadKeyStore(store);

			log.debug("Current mKnownServersStore state: " + store.size() +  " key(s)");

			// Clearing both static fields afterwards drops the cached known-servers store and SSL
			// socket factory.
			NetworkUtils.registerAdvancedSslContext(false, AedictApp.getApp());
			mKnownServersStore.set(null, null);

			final Field mAdvancedSslSocketFactory = NetworkUtils.class.getDeclaredField("mAdvancedSslSocketFactory");
			mAdvancedSslSocketFactory.setAccessible(true);
			mAdvancedSslSocketFactory.set(null, null);
		}
		catch (Exception ex) {
			// Reflection and keystore errors are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Shows the subject, issuer and SHA-1, SHA-256 and MD5 fingerprints. Import saves the
	 * certificate through registerCertificate and reports the outcome in a toast. The dialog is
	 * built on the calling thread but shown through postUI.
	 */
	private static void importCertificateDialog(final @NotNull X509Certificate certificate) {
		final StringBuilder message = new StringBuilder("Subject: " + certificate.getSubjectX500Principal().getName() +
				"\nIssuer: " + certificate.getIssuerX500Principal().getName() + "\n\n");

		appendChecksum(message, certificate, "SHA-1");
		appendChecksum(message, certificate, "SHA-256");
		appendChecksum(message, certificate, "MD5");


		final AlertDialog.Builder b = new AlertDialog.Builder(AedictApp.getCurrentActivity());
		b.setMessage(message);
		b.setTitle("Import unverified certificate");
		b.setPositiveButton("Import", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					registerCertificate(certificate);
					AedictApp.toast("Certificate imported successfully");
				}
				catch (Throwable t) {
					log.error("Failed to import certificate", t);
					AedictApp.toast("Failed to import certificate: " + t.getMessage());
				}
			}
		});
		b.setNegativeButton("Cancel", null);
		AedictApp.postUI(new Runnable() {
			public void run() {
				b.show().show();
			}
		});
	}

	/**
	 * Appends a line such as "SHA-1 ab:cd:...". If computing the digest fails, the error is logged
	 * and the line is left out.
	 */
	private static void appendChecksum(StringBuilder b, X509Certificate certificate, String alg) {
		try {
			b.append(alg + " " + MiscUtils.toHex(MessageDigest.getInstance(alg).digest(certificate.getEncoded()), ":") + "\n");
		}
		catch (Throwable t) {
			log.error("Failed to compute " + alg, t);
		}
	}

	/**
	 * Non-static because close calls the outer instance's run, which uses its client.
	 */
	private class TempFileOutputStream extends FilterOutputStream {

		@NotNull
		private final File file;
		@NotNull
		private final Backup backup;

		private TempFileOutputStream(@NotNull File file, @NotNull Backup backup) throws FileNotFoundException {
			super(new FileOutputStream(file));
			this.file = file;
			this.backup = backup;
		}

		@Override
		public void close() throws IOException {
			// The local file is closed before the upload. The upload is still attempted if that
			// close throws, and the temp file is deleted whether or not the upload succeeds; an
			// upload failure propagates from close.
			try {
				super.close();
			}
			finally {
				try {
					final UploadRemoteFileOperation upload = new UploadRemoteFileOperation(file.getAbsolutePath(), getRemotePath(backup), "application/zip");
					run("upload to " + getRemotePath(backup), upload, backup.category);
				}
				finally {
					DirUtils.deleteRecursivelyQuietly(file);
				}
			}
		}
	}

	private static class TempFileInputStream extends FilterInputStream {

		public TempFileInputStream(@NotNull File file) throws FileNotFoundException {
			super(new FileInputStream(file));
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			}
			finally {
				// Deletes the entire temp directory returned by tmpdir, which read also uses for
				// its downloads.
				DirUtils.deleteRecursivelyQuietly(tmpdir());
			}
		}
	}
}
