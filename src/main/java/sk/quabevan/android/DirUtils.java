/*
 * Turns java.io.File's boolean-returning create and delete calls into calls that throw IOException
 * on failure. An outcome that already holds counts as success: the directory is there, or nothing
 * is left to delete. The recursive delete goes depth-first, removing children before their
 * directory through deleteNonRec. It uses isSymlink so it never descends into a link's target. The
 * quiet variants call the throwing ones and log the exception instead, and copy streams bytes from
 * one file to another without any shared state.
 */
package sk.quabevan.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File and directory operations that throw IOException where java.io.File only returns false.
 */
public class DirUtils {
    private static final Logger log = LoggerFactory.getLogger(DirUtils.class);

    /**
     * Creates the directory with its missing parents (mkdir -p); an existing directory is fine.
     */
    public static void mkdirs(File dir) throws IOException {
        // mkdirs returns false when the directory already exists, including one another thread
        // created meanwhile; the isDirectory check lets that case pass, while a regular file at
        // the path still throws.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
    }

    /**
     * Creates the directory; its parent must exist. An existing directory is fine.
     */
    public static void mkdir(File dir) throws IOException {
        if (!dir.mkdir() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
    }

    /**
     * Deletes the file or the empty directory (rm); nothing to delete is fine.
     */
    public static void deleteNonRec(File f) throws IOException {
        // delete returns false both when it fails and when there was nothing to delete; exists
        // tells the two apart, so only a path that is still there throws.
        if (!f.delete() && f.exists()) {
            throw new IOException("Failed to delete " + f);
        }
    }

    /**
     * Like {@link #deleteNonRec(File)}, but a failure is only logged.
     */
    public static void deleteNonRecQuietly(File f) {
        try {
            deleteNonRec(f);
        } catch (IOException e) {
            log.warn("Failed to delete " + f, e);
        }
    }

    /**
     * Deletes the file, or the directory with all it holds (rm -rf); nothing to delete is fine. A
     * symbolic link is deleted, not followed.
     */
    public static void deleteRecursively(File f) throws IOException {
        // A link to a directory also reports isDirectory true, so without the isSymlink check the
        // loop would delete the files in the link's target.
        if (f.isDirectory() && !isSymlink(f)) {
            File[] children = f.listFiles();
            // listFiles returns null on an I/O error; the children are then skipped, and
            // deleteNonRec below throws because the directory still exists and is not empty.
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // This must run after the children, since only an empty directory can be deleted; a
        // failure on any child throws before this line and leaves the rest in place.
        deleteNonRec(f);
    }

    /**
     * Like {@link #deleteRecursively(File)}, but a failure is only logged.
     */
    public static void deleteRecursivelyQuietly(File f) {
        try {
            deleteRecursively(f);
        } catch (IOException e) {
            log.warn("Failed to delete " + f, e);
        }
    }

    /**
     * Copies the file's contents to the target file, which is replaced if it exists.
     */
    public static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream, so a read of 0 bytes writes nothing and loops
            // again.
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * A link's canonical path is its target's, which differs from the path of the link in its
     * canonical parent.
     */
    private static boolean isSymlink(File f) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        // A root has no parent, so it is compared as it is; otherwise only the parent is resolved
        // and the last name is kept as written. For example, if /tmp/l links to /data/x,
        // inCanonicalParent is /tmp/l while its canonical file is /data/x, and the two differ.
        File inCanonicalParent = parent == null ? f.getAbsoluteFile() : new File(parent.getCanonicalFile(), f.getName());
        return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent);
    }
}
