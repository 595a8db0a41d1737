/*
 * Builds one horizontal list row for a JMDict entry: a weighted text column (kanji with readings,
 * inflection badges, tag line, antonyms), a side pane with speech and info buttons, and a thin
 * colour strip at the right edge. The constructor builds the view tree once, and show() fills it
 * for each bound item. show() fills the badges first, then the kanji and readings text, the speech
 * texts, the shared meta, the antonyms and the info button's click handler. The DictEntryMeta
 * instance is shared across calls and drives the side pane, the strip and the tag line together.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import java.util.EnumSet
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.kanji.Antonyms
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.DictEntryMeta
import sk.quabevan.aedict3.listitems.EntryMetaChangedListener
import sk.quabevan.aedict3.listitems.EntrySidePaneView
import sk.quabevan.aedict3.listitems.entrySidePane
import sk.quabevan.aedict3.listitems.processJP
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.onClickSay
import sk.quabevan.aedict3.util.ttsView
import sk.quabevan.aedict3.util.android.Badges
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedict3.util.android.jpLocaleTextView
import sk.quabevan.aedict3.util.android.jpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle

/**
 * The listener is kept for the row's lifetime and is handed to showMeta on every show() call.
 */
class JMDictItemJP(ctx: Context, val entryMetaChangedListener: EntryMetaChangedListener) : _LinearLayout(ctx) {

    /**
     * These lateinit fields are assigned inside the layout lambdas in init, while the plain vals
     * below are assigned directly in init.
     */
    private lateinit var kanji: JpTextView
    private lateinit var antonyms: AntonymsView
    private lateinit var tagText: JpLocaleTextView // "meta" tag text
    private lateinit var infBadges: Badges
    private val entrySidePane: EntrySidePaneView
    private lateinit var showEntryInfo: ImageView
    private lateinit var tts: ImageView
    private val tagColor: View
    private val entryMeta: DictEntryMeta

    /**
     * Children are added in order, so the weighted column comes first, then the side pane, and the
     * 4dp strip ends up at the right edge.
     */
    init {
        orientation = HORIZONTAL
        backgroundDrawable = attrDrawable(R.attr.bg_rounded_weaker)
        dip(3).let{ padding->
            setPadding(padding, padding, padding, padding)
        }

        verticalLayout {
            kanji = jpTextView {
                textColor = attrColor(R.attr.text_color_primary)
                textSize = 32f
            }.lparams(matchParent, wrapContent) {
                verticalMargin = dip(6)
            }
            infBadges = ankoView({ Badges(it) }, theme = 0) {
            }.lparams(matchParent, wrapContent) {
                margin = dip(4)
            }
            // Kept to one line and ellipsized at the end, so a long tag list never makes the row
            // taller.
            tagText = jpLocaleTextView {
                textSize = 14f
                textStyle = setOf(TextStyle.Italic)
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(matchParent, wrapContent) {
                verticalMargin = dip(6)
            }
            antonyms = antonymsView {
            }.lparams(matchParent, wrapContent)
        }.lparams { weight = 1f }

        entrySidePane = entrySidePane {
            addTop {
                tts = ttsView().lparams(dip(40), dip(40)) {
                    gravity = Gravity.RIGHT
                }
                showEntryInfo = imageView {
                    setImageDrawable(attrDrawable(R.attr.icon_action_info))
                    dip(8).let{ padding ->
                        setPadding(padding, padding, padding, padding)
                    }
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    backgroundResource = R.drawable.list_selector_bg
                    hint("Shows additional information, such as commonality rating")
                }.lparams(dip(40), dip(40)) {
                    gravity = Gravity.RIGHT
                }
            }
        }.lparams(wrapContent, wrapContent)

        // DictEntryMeta needs the side pane, the strip and the tag text, so it must be created
        // last, after all three exist.
        tagColor = view().lparams(dip(4), matchParent)
        entryMeta = DictEntryMeta(entrySidePane, tagColor, tagText)
    }

    /**
     * e maps kanji inflection info to the kanji spellings of this group; enumSetListEntry maps the
     * readings' DictCodes to their readings. When spellings are present, each one must be found by
     * entry.jmDictEntry.findByKanji.
     */
    fun show(entry: EntryRef, e: Map.Entry<JMDictEntryView.KanjiInfReading, List<String>>, enumSetListEntry: Map.Entry<EnumSet<DictCode>, List<JMDictEntry.ReadingData>>) {
        val kanjis = entry.jmDictEntry
        val kanjiData = mutableListOf<JMDictEntry.KanjiData>()
        // Treats both an empty list and a single empty string as having no kanji; for example [""]
        // gives true and ["猫"] gives false.
        val isKanjiNotOkurigana = e.value.isEmpty() || (e.value.size == 1 && e.value[0] == "")

        fun fillMetaBadges() {
            fun fillBadge(badges: Badges, label: String, inf: EnumSet<DictCode>, common: Boolean) {
                val infList = infToList(inf, common)
                badges.addAll(label, infList)
            }
            // The kanji badge is marked common only when kanji exist and at least one of them is
            // common; the !! makes an unknown spelling throw here.
            fillBadge(infBadges, "Kanji:", e.key.inf, !isKanjiNotOkurigana&&e.value.any {
                kanjis!!.findByKanji(it)!!.common
            })
            fillBadge(infBadges, "Reading:", enumSetListEntry.key, enumSetListEntry.value.any { it.common })

            maybeHideBadges(infBadges)
        }

        // This runs before fillKanjis, so the badges appear even if building the text throws
        // later.
        fillMetaBadges()

        fun fillKanjis() {
            val builder = SpanStringBuilder(activity)
            if (!isKanjiNotOkurigana) {
                e.value.forEach { esc ->
                    if (!builder.isEmpty())
                        builder.append(", ")

                    // Throws with the spellings, key and entry in the message, which helps trace
                    // the bad data.
                    val kd = kanjis!!.findByKanji(esc) ?: throw RuntimeException("No kanji $esc: ${e.value} (${e.key}; $entry)")
                    val parsed = processJP(esc)
                    if (kd.common) {
                        // Common spellings are underlined and the others are plain.
                        builder.append(parsed, builder.underline())
                    } else {
                        builder.append(parsed)
                    }
                    kanjiData.add(kd)
                }
            }
            val readingsBuilder = SpanStringBuilder(activity)
            val ttsReadings = enumSetListEntry.value.joinToString { it.reading }
            // The leading space sets the length to 1, so the check below adds ", " only once a
            // reading is already present: " A" then " A, B".
            readingsBuilder.append(" ")
            enumSetListEntry.value.forEach { reading ->
                if (readingsBuilder.length != 1) {
                    readingsBuilder.append(", ", builder.newForegroundStyle(R.attr.text_color_secondary))
                }
                val tagsText = reading.format(activity) {
                    builder.newForegroundStyle(R.attr.text_color_secondary)
                }
                readingsBuilder.append(tagsText)
            }
            // Readings are appended at 0.618 of the kanji text size, after the kanji.
            builder.append(readingsBuilder, builder.newRelSize(0.618f))
            kanji.text = builder

            // Holds the joined spellings and the joined readings; for example ["猫"] and ["ねこ"]
            // give "猫" and "ねこ".
            var ttsTexts = listOf(e.value.joinToString(), ttsReadings).filterNotBlank().toTypedArray()
            // a single kanji with a single reading: only the kanji is spoken
            if (!isKanjiNotOkurigana && e.value.size == 1 && enumSetListEntry.value.size == 1) {
                // Keeps only element 0, which is the joined spelling here because the kanji are
                // present.
                ttsTexts = ttsTexts.sliceArray(0..0)
            }
            tts.onClickSay(*ttsTexts)
            entryMeta.showMeta(entry, entryMetaChangedListener, tagFormat = EntryTag.Format.Unabridged)

            val readings = enumSetListEntry.value.map { it.reading }
            val antonymsForJMDict = Antonyms.getAntonymsForJMDict(e.value, readings)
            antonyms.showAntonyms(antonymsForJMDict)

            // The handler captures kanjiData, which is a fresh local filled by the loop above, so
            // each show() binds the info dialog to the current item. The cast throws if the host
            // is not a FragmentActivity.
            showEntryInfo.setOnClickListener {
                EntryInfoDialog(activity as FragmentActivity, kanjiData, enumSetListEntry.value).show()
            }
        }

        // kanjiData must be filled before the info button can be clicked, and this call does both.
        fillKanjis()
    }
}
