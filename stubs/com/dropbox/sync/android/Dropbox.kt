package com.dropbox.sync.android

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Stand-in for the Dropbox Sync API. A local folder, "dropbox" in the app's files folder, stands for the
 * remote Dropbox: files are really written, read and listed there. The account counts as linked while
 * that folder exists. The folder is the store itself, so everything is always synced and cached, and
 * nothing watches it for changes made by others.
 */

open class DbxException(message: String) : IOException(message) {
    class Unauthorized(message: String) : DbxException(message)
    class Exists(message: String) : DbxException(message)
    class NotFound(message: String) : DbxException(message)
}

class DbxAccount internal constructor(internal val root: File) {
    val isLinked: Boolean get() = root.isDirectory
}

class DbxAccountManager private constructor(private val account: DbxAccount) {
    interface AccountListener {
        fun onLinkedAccountChange(manager: DbxAccountManager, account: DbxAccount)
    }

    private val listeners = CopyOnWriteArrayList<AccountListener>()
    private var wasLinked = account.isLinked

    fun addListener(listener: AccountListener) {
        listeners.add(listener)
    }

    /** Tells the listeners when the folder has come or gone since the last look. */
    fun hasLinkedAccount(): Boolean {
        // Listeners are called only from inside this check, on the caller's thread, once it sees
        // the folder come or go; the library calls them itself when the link changes.
        val linked = account.isLinked
        if (linked != wasLinked) {
            wasLinked = linked
            listeners.forEach { it.onLinkedAccountChange(this, account) }
        }
        return linked
    }

    fun getLinkedAccount(): DbxAccount? = if (hasLinkedAccount()) account else null

    companion object {
        private val managers = HashMap<String, DbxAccountManager>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, appKey: String, appSecret: String): DbxAccountManager {
            val root = File(context.filesDir, "dropbox")
            return managers.getOrPut(root.absolutePath) { DbxAccountManager(DbxAccount(root)) }
        }
    }
}

/** A path in the store, always starting with "/". */
class DbxPath(path: String) {
    constructor(parent: DbxPath, name: String) : this("$parent/$name")

    private val path = "/" + path.trim('/')
    val name: String get() = path.substringAfterLast('/')
    /**
     * Without equals or hashCode, two DbxPaths for the same path are unequal here, while the
     * library's DbxPath compares by path.
     */
    override fun toString() = path
}

class DbxFileInfo(@JvmField val path: DbxPath, @JvmField val isFolder: Boolean, @JvmField val size: Long, @JvmField val modifiedTime: Date?)

class DbxSyncStatus(@JvmField val download: Operation) {
    class Operation(@JvmField val inProgress: Boolean)
}

class DbxFileStatus(@JvmField val isCached: Boolean, @JvmField val isLatest: Boolean, @JvmField val pending: PendingOperation) {
    enum class PendingOperation { NONE }
}

class DbxFileSystem private constructor(private val root: File) {
    interface SyncStatusListener {
        fun onSyncStatusChange(fs: DbxFileSystem)
    }

    private val listeners = CopyOnWriteArrayList<SyncStatusListener>()

    fun addSyncStatusListener(listener: SyncStatusListener) {
        listeners.add(listener)
    }

    /** Nothing is left to sync; the listeners hear that no download is in progress. */
    @Throws(DbxException::class)
    fun syncNowAndWait() {
        listeners.forEach { it.onSyncStatusChange(this) }
    }

    fun awaitFirstSync() {}

    fun hasSynced() = true

    @Throws(DbxException::class)
    fun getSyncStatus() = DbxSyncStatus(DbxSyncStatus.Operation(false))

    internal fun file(path: DbxPath) = File(root, path.toString())

    fun exists(path: DbxPath) = file(path).exists()

    @Throws(DbxException::class)
    fun createFolder(path: DbxPath) {
        val dir = file(path)
        if (dir.exists()) throw DbxException.Exists("$path exists")
        if (!dir.mkdirs()) throw DbxException("Cannot create $path")
    }

    @Throws(DbxException::class)
    fun listFolder(path: DbxPath): List<DbxFileInfo> =
        (file(path).listFiles() ?: throw DbxException.NotFound("$path is no folder")).map {
            DbxFileInfo(DbxPath(path, it.name), it.isDirectory, it.length(), Date(it.lastModified()))
        }

    @Throws(DbxException::class)
    fun open(path: DbxPath) = DbxFile(this, path).also { it.local() }

    @Throws(DbxException::class)
    fun create(path: DbxPath): DbxFile {
        val f = file(path)
        f.parentFile?.mkdirs()
        if (!f.createNewFile()) throw DbxException.Exists("$path exists")
        return DbxFile(this, path)
    }

    @Throws(DbxException::class)
    fun delete(path: DbxPath) {
        val f = file(path)
        if (!f.exists()) throw DbxException.NotFound("$path not found")
        if (!f.deleteRecursively()) throw DbxException("Cannot delete $path")
    }

    companion object {
        @JvmStatic
        @Throws(DbxException.Unauthorized::class)
        fun forAccount(account: DbxAccount?): DbxFileSystem {
            if (account == null || !account.isLinked) throw DbxException.Unauthorized("No linked account")
            // Each call makes a new file system, so sync listeners added to one are not kept by
            // the next; the library hands back one file system per account.
            return DbxFileSystem(account.root)
        }
    }
}

class DbxFile internal constructor(private val fs: DbxFileSystem, private val path: DbxPath) {
    interface Listener {
        fun onFileChange(file: DbxFile)
    }

    private var version = fs.file(path).lastModified()

    fun getPath() = path

    internal fun local(): File = fs.file(path).takeIf { it.isFile } ?: throw DbxException.NotFound("$path not found")

    @Throws(IOException::class)
    fun getReadStream() = FileInputStream(local())

    @Throws(IOException::class)
    fun getWriteStream() = FileOutputStream(local())

    /** The file read is always the newest version. */
    fun getNewerStatus(): DbxFileStatus? = null

    fun getSyncStatus() = DbxFileStatus(true, true, DbxFileStatus.PendingOperation.NONE)

    /** Returns whether the file changed since it was opened or last updated. */
    @Throws(DbxException::class)
    fun update(): Boolean {
        // Any change to the local file's time counts, this app's own writes included; the
        // library's update only moves to a newer remote version.
        val v = local().lastModified()
        return (v != version).also { version = v }
    }

    /** Nothing watches the folder, so a listener is never called. */
    fun addListener(listener: Listener) {}

    fun removeListener(listener: Listener) {}

    fun close() {}
}
