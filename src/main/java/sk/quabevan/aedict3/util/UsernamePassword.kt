/*
 * Credential pair whose create returns null if either input is null, empty or whitespace, and
 * otherwise trims both values.
 */
package sk.quabevan.aedict3.util

data class UsernamePassword(val username: String, val password: String) {
    companion object {
        fun create(username: String?, password: String?): UsernamePassword? {
            return if (username.isNullOrBlank() || password.isNullOrBlank()) {
                null
            } else {
                UsernamePassword(username.trim(), password.trim())
            }
        }
    }
}
