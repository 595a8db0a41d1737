package sk.quabevan.android.spi;

import java.io.File;
import java.io.IOException;

/**
 * File operations behind an interface so the way files are changed can be swapped.
 */
public interface FileSystemSpi {
    /**
     * @param f delete this item
     */
    void delete(File f) throws IOException;

    /**
     * @param f create this directory
     */
    void mkdir(File f) throws IOException;

    /**
     * @param f1 the item to rename
     * @param f2 the new name
     */
    boolean rename(File f1, File f2) throws IOException;
}
