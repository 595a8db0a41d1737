package sk.quabevan.aedict3.util

import android.text.style.StrikethroughSpan

// Marks the middle pitch with a strike-through.
internal val markMidPitch2: () -> List<Any> = { listOf(StrikethroughSpan()) }
