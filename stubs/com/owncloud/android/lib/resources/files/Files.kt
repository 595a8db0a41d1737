package com.owncloud.android.lib.resources.files

import com.owncloud.android.lib.common.operations.RemoteOperation
import com.owncloud.android.lib.common.operations.RemoteOperationResult
import java.io.File

/*
 * Stand-in for the ownCloud library's file operations, done on the client's local folder (see
 * OwnCloudClient). A missing file or folder answers 404.
 */

class RemoteFile(val remotePath: String, file: File) {
    val mimeType = if (file.isDirectory) "DIR" else if (file.name.endsWith(".zip", true)) "application/zip" else "application/octet-stream"
    val length = file.length()
    val modifiedTimestamp = file.lastModified()
}

class ReadRemoteFolderOperation(private val remotePath: String) : RemoteOperation() {
    /** The data are the folder's entries as RemoteFiles. */
    override fun run(root: File): RemoteOperationResult {
        // The data hold only the entries; the library's result lists the folder itself first, then
        // its entries.
        val files = File(root, remotePath).listFiles() ?: return RemoteOperationResult(404)
        return RemoteOperationResult(207, data = files.mapTo(ArrayList()) { RemoteFile(remotePath.trimEnd('/') + "/" + it.name, it) })
    }
}

class CreateRemoteFolderOperation(private val remotePath: String, private val createFullPath: Boolean) : RemoteOperation() {
    override fun run(root: File): RemoteOperationResult {
        val dir = File(root, remotePath)
        return when {
            dir.exists() -> RemoteOperationResult(405)
            (if (createFullPath) dir.mkdirs() else dir.mkdir()) -> RemoteOperationResult(201)
            else -> RemoteOperationResult(409)
        }
    }
}

/** Writes the file to targetFolder + remotePath. */
class DownloadRemoteFileOperation(private val remotePath: String, private val targetFolder: String) : RemoteOperation() {
    override fun run(root: File): RemoteOperationResult {
        val file = File(root, remotePath)
        if (!file.isFile) return RemoteOperationResult(404)
        file.copyTo(File(targetFolder + remotePath), true)
        return RemoteOperationResult(200)
    }
}

/** The type is not kept: a listing tells it from the name. */
class UploadRemoteFileOperation(private val localPath: String, private val remotePath: String, mimeType: String) : RemoteOperation() {
    override fun run(root: File): RemoteOperationResult {
        val target = File(root, remotePath)
        // A missing parent folder answers 404 here; a WebDAV server refuses a PUT under a missing
        // folder with 409.
        if (target.parentFile?.isDirectory != true) return RemoteOperationResult(404)
        File(localPath).copyTo(target, true)
        return RemoteOperationResult(201)
    }
}

class RemoveRemoteFileOperation(private val remotePath: String) : RemoteOperation() {
    override fun run(root: File): RemoteOperationResult {
        val file = File(root, remotePath)
        if (!file.exists()) return RemoteOperationResult(404)
        return RemoteOperationResult(if (file.deleteRecursively()) 204 else 409)
    }
}
