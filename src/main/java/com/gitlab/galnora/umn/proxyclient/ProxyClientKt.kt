/*
 * Provides two OkHttp helpers: one sends an AbstractMessage as a binary websocket frame, and the
 * other releases a client's threads, connections and cache.
 */
@file:JvmName("ProxyClientKt")

package com.gitlab.galnora.umn.proxyclient

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString

@Throws(IOException::class)
internal fun WebSocket.send(msg: AbstractMessage) {
    val array = msg.asByteArray()
    send(ByteString.of(array, 0, array.size))
}

@Throws(IOException::class)
fun OkHttpClient.destroy() {
    // shutdown stops the executor from taking new calls but lets running ones finish.
    dispatcher().executorService().shutdown()
    connectionPool().evictAll()
    cache()?.close()
}
