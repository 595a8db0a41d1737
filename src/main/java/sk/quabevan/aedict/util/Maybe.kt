package sk.quabevan.aedict.util

/**
 * Applies [f] only when [condition] holds, for example to wrap a stream in gzip.
 */
inline fun <T : R, R> T.maybe(condition: Boolean, f: (T) -> R): R = if (condition) f(this) else this
