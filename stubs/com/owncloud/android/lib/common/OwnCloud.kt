package com.owncloud.android.lib.common

import android.content.Context
import android.net.Uri
import java.io.File

/*
 * Stand-in for the ownCloud client library: a local folder stands for the server. A URL
 * https://host/path maps to the folder owncloud/host/path in the app's files folder, where the
 * operations really write, read and list files. No request leaves the device.
 */

class OwnCloudClient internal constructor(val root: File) {
    /** Kept as given; the local folder asks for no login. */
    var credentials: OwnCloudCredentials? = null
    /** Kept as given; the local folder never times out. */
    var connectionTimeout = 0
}

class OwnCloudCredentials(val username: String?, val password: String?)

object OwnCloudClientFactory {
    /**
     * followRedirects is ignored here, whereas the library's factory makes the client follow
     * redirects as asked.
     */
    @JvmStatic
    fun createOwnCloudClient(uri: Uri, context: Context, followRedirects: Boolean) =
        OwnCloudClient(File(context.filesDir, "owncloud/" + uri.host + uri.path.orEmpty()))
}

object OwnCloudCredentialsFactory {
    @JvmStatic
    fun newBasicCredentials(username: String?, password: String?) = OwnCloudCredentials(username, password)
}
