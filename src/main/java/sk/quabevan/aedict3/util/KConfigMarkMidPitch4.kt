package sk.quabevan.aedict3.util

// Leaves the middle pitch unmarked.
internal val markMidPitch4: () -> List<Any> = { emptyList() }
