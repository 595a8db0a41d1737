package sk.quabevan.aedict3.util

import android.text.style.ForegroundColorSpan

// Marks the middle pitch with a text color.
internal val markMidPitch3: () -> List<Any> = { listOf(ForegroundColorSpan(0xFFEC407A.toInt())) }
