package com.gitlab.galnora.umn.sync

/**
 * Thrown when the user/pass combination is invalid.
 */
public class InvalidUsernamePasswordException(message: String, cause: Throwable? = null) : Exception(message, cause)
