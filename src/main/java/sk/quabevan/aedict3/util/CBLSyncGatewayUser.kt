/*
 * Holds a user id and password as two read-only strings.
 */
package sk.quabevan.aedict3.util

class CBLSyncGatewayUser(val userId: String, val userPassword: String)
