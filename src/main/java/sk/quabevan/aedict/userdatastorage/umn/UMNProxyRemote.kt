package sk.quabevan.aedict.userdatastorage.umn

/**
 * Credentials for the UMN Sync Proxy server, passed to the proxy client.
 */
data class UMNProxyRemote(val url: String, val username: String, val password: String)
