/*
 * Makes and checks PBKDF2 (HMAC-SHA1) password hashes; the stored string carries its own iteration
 * count, salt and key, so validatePassword recomputes with those rather than with the constants.
 */
package com.gitlab.galnora.umn.sync

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted PBKDF2 password hashes, stored as `iterations:salt:hash` in hex.
 */
object PasswordHash {
    private const val ITERATIONS = 10000
    private const val BYTES = 24

    fun createHash(password: String): String {
        // A new random salt for each hash, so one password gives a different string each time.
        val salt = ByteArray(BYTES).also { SecureRandom().nextBytes(it) }
        return "$ITERATIONS:${salt.toHex()}:${pbkdf2(password, salt, ITERATIONS, BYTES).toHex()}"
    }

    /**
     * True if [password] gives [correctHash], as made by [createHash].
     */
    fun validatePassword(password: String, correctHash: String): Boolean {
        val (iterations, salt, hash) = correctHash.split(':')
        val expected = hash.fromHex()
        return MessageDigest.isEqual(expected, pbkdf2(password, salt.fromHex(), iterations.toInt(), expected.size))
    }

    /**
     * PBEKeySpec takes the key length in bits: 24 bytes ask for 192.
     */
    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int, bytes: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8)).encoded

    /**
     * %02x keeps two digits per byte: 10 gives 0a and -1 gives ff, which fromHex turns back into
     * -1.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    private fun String.fromHex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
