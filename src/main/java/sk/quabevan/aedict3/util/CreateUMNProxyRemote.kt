/*
 * Builds a new sync client on each call from the app config: a null user or password throws
 * IllegalStateException naming that key, and a null or blank sync URL falls back to
 * UMNProxyRemote.URL.
 */
package sk.quabevan.aedict3.util

import sk.quabevan.aedict.userdatastorage.umn.UMNProxyRemote
import sk.quabevan.aedict3.AedictApp

internal val createUMNProxyRemote: () -> UMNProxyRemote = {
    val user = checkNotNull(AedictApp.getConfig().aedictOnlineCblUser) { "aedictOnlineCblUser" }
    val password = checkNotNull(AedictApp.getConfig().aedictOnlineCblPassword) { "aedictOnlineCblPassword" }

    val result = UMNProxyRemote(AedictApp.getConfig().aedictOnlineSyncUrl?.takeIf { it.isNotBlank() } ?: UMNProxyRemote.URL, user, password)
    KConfig.log.info("Creating client for ${result.url} as ${result.username}")
    result
}
