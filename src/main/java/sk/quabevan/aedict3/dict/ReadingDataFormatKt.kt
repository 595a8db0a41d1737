/*
 * Renders a JMDict reading, with optional pitch accent, either as styled text or as HTML.
 * formatAccent wraps high-pitch runs in <> and </> markers and adds nasal and downstep marks. Both
 * public functions pass that string through the configured romanization and processJP. format
 * turns the markers into spans via formatAccent2, and formatToHtml replaces them with red span
 * tags.
 */
@file:JvmName("ReadingDataFormatKt")

package sk.quabevan.aedict3.dict

import android.app.Activity
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.kanji.PitchAccent
import sk.quabevan.aedict.kanji.nasalMarker
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.listitems.processJP
import sk.quabevan.aedict3.util.android.SpanStringBuilder

fun JMDictEntry.ReadingData.format(a: Activity, colorSpan: (() -> ForegroundColorSpan)?): CharSequence {
   val altReading = AedictApp.getConfig().displayRomanization.toRomaji(formatAccent())
   val s = formatAccent2(a, processJP(altReading), colorSpan)
   // Common readings get one underline over the whole text, on top of the accent spans.
   if (common) {
      s.setSpan(s.underline(), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
   }
   return s
}

fun JMDictEntry.ReadingData.formatToHtml(): String {
   val altReading = AedictApp.getConfig().displayRomanization.toRomaji(formatAccent())
   return processJP(altReading)
         .replace("<>", "<span style='color:red'>")
         .replace("</>", "</span>")
}

/**
 * Example, pitches 2 then 0 on two kana: the first kana opens a marker, the 2 closes it and
 * appends the downstep character, and the second kana stays plain. Returns the bare reading when
 * there is no accent or pitch display is off.
 */
private fun JMDictEntry.ReadingData.formatAccent(): String {
   val accent: PitchAccent? = accent
   return if (accent == null) {
      reading
   } else {
      val showPitch = AedictApp.getConfig().showPitchAccent
      if (!showPitch.showPitch) {
         reading
      } else {
         val downstep = AedictApp.getConfig().downstepChar
         val sb = StringBuilder()
         var inRed = false
         for (i in 0..reading.lastIndex) {
            val newAccent = accent.getPitch(i)
            if (newAccent.toInt() != 0 && !inRed) {
               sb.append("<>")
               inRed = true
            }
            if (newAccent.toInt() == 0 && inRed) {
               sb.append("</>")
               inRed = false
            }
            sb.append(reading[i])
            if (accent.isNasal(i) && showPitch.showNasal) {
               sb.append(nasalMarker)
            }
            if (newAccent.toInt() == 2) {
               sb.append("</>").append(downstep)
               inRed = false
            }
         }
         // Closes a run still open at the end so each <> has its </>.
         if (inRed) {
            sb.append("</>")
         }
         sb.toString()
      }
   }
}

/**
 * Processes accent string (<> </> marked) to spans.
 *
 * @param a activity to get theme from
 * @param s string to process
 * @param colorSpan to apply; `null` if none
 * @return span string builder
 */
private fun formatAccent2(a: Activity, s: String, colorSpan: (() -> ForegroundColorSpan)?): SpanStringBuilder {
   val sb = SpanStringBuilder(a as ContextThemeWrapper)
   var i = 0
   // A marked run is appended as one piece; every other character is appended alone, with a fresh
   // colour span from the factory each time.
   while (i < s.length) {
      if (i <= s.length - 2 && s.substring(i, i + 2) == "<>") {
         val i2 = s.indexOf("</>", i + 2)
         val bold = AedictApp.getConfig().markMidPitch.spans()
         sb.append(s.substring(i + 2, i2), *(
               if (colorSpan == null || bold.any { it is ForegroundColorSpan }) {
                  bold
               } else {
                  bold + colorSpan()
               }).toTypedArray()
         )
         // Together with the i++ below, this steps past the three-character closing marker.
         i = i2 + 2
      } else {
         if (colorSpan == null) {
            sb.append(s[i].toString())
         } else {
            sb.append(s[i].toString(), colorSpan())
         }
      }
      i++
   }
   return sb
}
