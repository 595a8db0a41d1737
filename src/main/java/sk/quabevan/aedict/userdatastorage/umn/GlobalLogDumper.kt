/*
 * Runs a command-line listener on the remote global log. It decodes each received record with
 * BoxableSerializer and DocumentTypeEnum and prints one line per record kind. Two resources are
 * released in a fixed order: the log client when its use block ends, then the HTTP client in
 * finally.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.LogRecord
import com.gitlab.galnora.umn.proxyclient.destroy
import com.gitlab.galnora.umn.sync.GlobalLogClient

/**
 * Connects to the remote global log and prints every received record for ten seconds.
 * Arguments: the server URL (default [UMNProxyRemote.URL]), the username and the password.
 */
fun main(args: Array<String>) {
    val remote = UMNProxyRemote(
            args.getOrElse(0) { UMNProxyRemote.URL },
            args.getOrElse(1) { "YOUR_APP_ID" },
            args.getOrElse(2) { "YOUR_SECRET" }
    )
    val httpclient = createHttpClient()
    try {
        createUMNProxyClient(httpclient, remote).use { client: GlobalLogClient ->
            client.setReceiverCallback(0L) { data: ByteArray ->
                val rec = LogRecord.fromByteArray(data, BoxableSerializer, DocumentTypeEnum)
                // fromByteArray can return null, which is printed rather than skipped; created and
                // updated records also show the class resolved from their type number.
                when (rec) {
                    null -> println("null")
                    is LogRecord.DocumentCreated -> println("created ${rec.id}: ${DocumentTypeEnum.toClass(rec.type).java.simpleName}: ${rec.document}")
                    is LogRecord.DocumentCreated2 -> println("created2 ${rec.id}")
                    is LogRecord.DocumentUpdated -> println("updated ${rec.id}: ${DocumentTypeEnum.toClass(rec.type).java.simpleName}: ${rec.document}")
                    is LogRecord.DocumentDeleted -> println("deleted ${rec.id}")
                }
            }
            // This listener only reads, so any add request is treated as an error.
            client.setAddCallback {
                throw RuntimeException("Unexpected - this client doesn't add records!!!!")
            }
            client.start()
            // The main thread just waits ten seconds while the callbacks print, and leaving the
            // use block then closes the client.
            Thread.sleep(10000)
            println("CLOSING")
        }
    } finally {
        // This runs even when creating or starting the client throws, so the HTTP client is
        // released either way.
        httpclient.destroy()
        println("DONE")
    }
}
