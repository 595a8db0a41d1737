package sk.quabevan.aedict3.util

// Validates the maximum number of entry activity columns.
internal val maxEntryActivityColumnsValidator: (Any?) -> Unit = { value ->
    if ((value as Int) !in 1..4) {
        // Takes any value but casts it to Int, so a non-Int input throws ClassCastException rather
        // than this message.
        throw IllegalArgumentException("Parameter maxEntryActivityColumns: invalid value $value: must be 1..4")
    }
}
