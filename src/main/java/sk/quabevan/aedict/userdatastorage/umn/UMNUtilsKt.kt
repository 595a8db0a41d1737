package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.proxyclient.ProxyClient
import com.gitlab.galnora.umn.sync.GlobalLogClient

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The UMN indices used by the app.
 */
val umnIndices: Set<IndexingUMN.IndexDef<*, *, *>> =
    setOf(rvUMNIndexDef, srsUMNIndex, idxTagDoc, idxCategories, idxCategoryItems, idxEntryRefKeyToCategory, idxCategoryItemsByFCR)

/**
 * Creates a HTTP client which sends a ping every minute.
 */
fun createHttpClient(): OkHttpClient {
    // Pings keep an idle WebSocket sync connection from being dropped silently.
    val client = OkHttpClient.Builder()
        // WebSocket only: enable pings every minute.
        .pingInterval(1, TimeUnit.MINUTES)
        .build()
    return client
}

fun createUMNProxyClient(httpClient: OkHttpClient, umnProxyRemote: UMNProxyRemote): GlobalLogClient = ProxyClient(
    httpClient, Request.Builder().url(umnProxyRemote.url),
    umnProxyRemote.username, umnProxyRemote.password
)
