package sk.quabevan.aedict.userdatastorage.umn

/**
 * Credentials for the UMN Sync Proxy server, passed to the proxy client.
 */
data class UMNProxyRemote(val url: String, val username: String, val password: String) {
    companion object {
        /**
         * The URL of the UMN Sync Proxy server; a setting, so runs may point it elsewhere (e.g. at a local server).
         */
        var URL = "wss://userdata.example:10146"
    }
}
