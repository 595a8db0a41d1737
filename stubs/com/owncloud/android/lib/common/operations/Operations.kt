package com.owncloud.android.lib.common.operations

import com.owncloud.android.lib.common.OwnCloudClient
import java.io.File
import java.io.IOException

/*
 * Stand-in for the ownCloud library's operation types: an operation runs on the client's local
 * folder (see OwnCloudClient) and answers with the HTTP code a server would give.
 */

abstract class RemoteOperation {
    /** Runs the operation; an I/O failure becomes a failed result carrying the exception. */
    fun execute(client: OwnCloudClient): RemoteOperationResult = try {
        run(client.root)
    } catch (e: IOException) {
        RemoteOperationResult(500, e)
    }

    protected abstract fun run(root: File): RemoteOperationResult
}

class RemoteOperationResult(val httpCode: Int, val exception: Exception? = null, val data: ArrayList<Any> = ArrayList()) {
    enum class ResultCode { OK, FILE_NOT_FOUND, CONFLICT, IO_ERROR }

    val isSuccess: Boolean get() = httpCode in 200..299

    /**
     * Failures other than 404 become IO_ERROR if they carry an exception and CONFLICT otherwise;
     * the library's ResultCode tells many more cases apart.
     */
    val code: ResultCode
        get() = when {
            isSuccess -> ResultCode.OK
            httpCode == 404 -> ResultCode.FILE_NOT_FOUND
            exception != null -> ResultCode.IO_ERROR
            else -> ResultCode.CONFLICT
        }
}
