package sk.quabevan.aedict3.util

import sk.quabevan.aedict3.util.android.OverlineSpan

// Marks the middle pitch with an overline.
internal val markMidPitch1: () -> List<Any> = { listOf(OverlineSpan()) }
