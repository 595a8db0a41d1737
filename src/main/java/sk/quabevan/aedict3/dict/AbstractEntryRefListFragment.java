/*
 * Renders rows for lists of dictionary entry references. Each row shows the kanji and reading, a
 * one-line summary of the senses, a coloured tag stripe, a tag text line holding the tag preview,
 * the entry origin and any deinflection explanations, plus buttons for tag editing and the
 * notepad. User preferences are copied into fields by cacheSettings before each data update and
 * each refresh, so show() reads fields rather than the config for every row. Search terms passed
 * to setHighlight are kept across instance-state saving and are coloured case-insensitively in the
 * reading and sense texts. The tag and notepad helpers are static and take the activity
 * explicitly, so they do not need a fragment instance.
 */
package sk.quabevan.aedict3.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.inflection.VerbDeinflections;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.kanji.RomanizationEnum;
import sk.quabevan.aedict.util.Language;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.EdictEntryDetailActivity;
import sk.quabevan.aedict3.NotepadActivity;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.cloud.FileStorage;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.EntryTags;
import sk.quabevan.aedict3.util.Notepad;
import sk.quabevan.aedict3.util.PinyinRomanizationEnum;
import sk.quabevan.aedict3.util.ShowRomaji2;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.LoaderEx;
import sk.quabevan.aedict3.util.android.SpanStringBuilder;

/**
 * Class for showing/suggesting search results.
 */
public abstract class AbstractEntryRefListFragment extends CheckableListFragment<EntryRef> implements ShowRomaji2.RomajiListener,
                                                                                                      FileStorage.OnNotepadTagsChangedListener {
    /** Cached values of user preferences */
    private @NotNull IRomanization r = IRomanization.IDENTITY;
    /**
     * Pinyin romanization copied from the config; it stays ToneNumerals until cacheSettings first
     * runs.
     */
    private @NotNull PinyinRomanizationEnum rp = PinyinRomanizationEnum.ToneNumerals;
    private boolean showEntryOrigin = true;
    /**
     * Passed to the tag's getStringPreview so that, when true, only the first line of a tag note
     * is previewed.
     */
    private boolean showFirstTagLineOnly = false;

    /**
     * Set by subclasses and kept in the saved instance state; when true, show() limits the sense
     * text to one ellipsized line.
     */
    protected boolean senseShowMaxOneLine = false;
    /**
     * Chooses the large-kanji row layout in getItemLayout; also kept in the saved instance state.
     */
    protected boolean largeKanji = false;

    /**
     * A null or empty set turns highlighting off; it is a HashSet because it is stored in the
     * Bundle as a Serializable.
     */
    private @Nullable HashSet<String> highlight = null;

    protected final boolean isShowEntryOrigin() {
        return showEntryOrigin;
    }

    protected final @NotNull IRomanization r() {
        return r;
    }

    protected final @NotNull PinyinRomanizationEnum rp() {
        return rp;
    }

    /**
     * Settings are re-read before the rows are redrawn, so a preference change shows up on the
     * next refresh.
     */
    @Override protected void notifyDataSetChanged() {
        cacheSettings();
        super.notifyDataSetChanged();
    }

    private void cacheSettings() {
        final Config config = AedictApp.getConfig();
        this.r = config.getDisplayRomanization();
        this.rp = config.getPinyinRomanization();
        this.showEntryOrigin = config.isShowEntryOrigin();
        this.showFirstTagLineOnly = config.isShowFirstTagLineOnly();
    }

    /**
     * A change to the romaji display only needs a full refresh, since cacheSettings re-reads the
     * romanization.
     */
    @Override public void updateRomajiStatus() {
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayout() {
        return largeKanji ? R.layout.simple_list_item_2_large_kanji : R.layout.simple_list_item_2;
    }

    @Override
    protected void show(final @NotNull EntryRef ref, final @Nullable Object tag, final @NotNull View listItemView, int position) {
        final TextView textKanji = (TextView) listItemView.findViewById(R.id.textKanji);
        final TextView text1 = (TextView) listItemView.findViewById(R.id.text1);

        // When the layout has no textKanji view, kanji and reading are merged into text1 through
        // getJapaneseOneLiner.
        if (textKanji != null) {
            textKanji.setText(ref.getJapaneseKanji());
            text1.setText(highlight(ref.getJapaneseReading(r)));
        } else {
            text1.setText(highlight(ref.getJapaneseOneLiner(r)));
        }

        final TextView text2 = (TextView) listItemView.findViewById(R.id.text2);
        // Both branches set the line limits explicitly, because a row view reused from the other
        // mode would otherwise keep its old limits.
        if (senseShowMaxOneLine) {
            text2.setLines(1);
            text2.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            text2.setMinLines(1);
            text2.setMaxLines(Integer.MAX_VALUE);
        }
        text2.setText(highlight(getSenseOneLiner(ref)));

        // colored stripe & entry origin & notepad tag
        showTagInView(listItemView, ref, tag);
        showNotepadInView(listItemView, ref);
    }

    /**
     * Copies the text into a span builder and colours every non-overlapping occurrence of each
     * term, comparing lower-cased text. For example, with the term "Look" and the text "look up,
     * looking", spans cover [0,4) and [9,13). When no terms are set, the input is returned
     * unchanged.
     */
    private @NotNull CharSequence highlight(final @NotNull CharSequence str) {
        final CharSequence out;
        if (highlight != null && !highlight.isEmpty()) {
            final SpanStringBuilder ssb = new SpanStringBuilder(getActivity());
            out = ssb;
            ssb.append(str);
            final String s = str.toString().toLowerCase();

            for (String toHighlight : highlight) {
                toHighlight = toHighlight.trim().toLowerCase();
                // An empty term would match at the same index forever, because the index would
                // advance by zero.
                if (toHighlight.length() == 0) continue;
                int index = 0;

                while (true) {
                    index = s.indexOf(toHighlight, index);
                    if (index < 0) break;
                    ssb.setSpan(ssb.newForegroundStyle(R.attr.text_color_kanji_highlight), index, index + toHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching resumes after the match, so overlapping matches are not coloured
                    // twice.
                    index += toHighlight.length();
                }
            }
        } else {
            out = str;
        }
        return out;
    }

    /** Set the english text which should be highlighted for the Japanese to English translation. */
    protected final void setHighlight(final @Nullable Set<String> highlight) {
        // The set is copied, so later changes to the caller's set have no effect; rows already
        // shown are not redrawn by this call.
        this.highlight = highlight == null ? null : new HashSet<>(highlight);
    }

    @SuppressWarnings("unchecked")
    @Override public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The cast is unchecked because the Bundle returns a plain Serializable; it matches
            // the putSerializable call in onSaveInstanceState.
            this.highlight = (HashSet<String>) savedInstanceState.getSerializable("highlight");
            this.senseShowMaxOneLine = savedInstanceState.getBoolean("senseShowMaxOneLine", false);
            this.largeKanji = savedInstanceState.getBoolean("largeKanji", false);
        }
    }

    @Override public void onSaveInstanceState(final @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("highlight", this.highlight);
        outState.putBoolean("senseShowMaxOneLine", this.senseShowMaxOneLine);
        outState.putBoolean("largeKanji", this.largeKanji);
    }

    /**
     * Uses the JMDict senses when the ref carries a JMDictEntry; otherwise it uses the ref's own
     * one-liner.
     */
    protected CharSequence getSenseOneLiner(final @NotNull EntryRef ref) {
        final Language lang = AedictApp.getConfig().getDictLang();

        if (ref.jmDictEntry != null) {
            return getSenseOneLiner(ref.jmDictEntry, lang);
        } else {
            return ref.getSenseOneLiner(lang);
        }
    }

    /** Falls back to English glosses when the preferred language yields none. */
    private CharSequence getSenseOneLiner(final @NotNull JMDictEntry entry, final @NotNull Language preferLang) {
        // If no sense has glosses in the preferred language, sb is still empty after the first
        // pass, so the English glosses are used instead.
        final SpanStringBuilder sb = new SpanStringBuilder(getActivity());
        getSensesForLanguage(sb, entry, preferLang);
        if (sb.length() == 0) {
            getSensesForLanguage(sb, entry, Language.ENGLISH);
        }
        return sb;
    }

    /**
     * Appends the senses separated by ", ", and puts a smaller, styled part-of-speech label before
     * a sense only when it differs from the last non-blank label. For example, the senses (v5r:
     * look up), (v5r: search) and (n: lookup) give "v5r look up, search, n lookup".
     */
    private void getSensesForLanguage(final @NotNull SpanStringBuilder sb, final @NotNull JMDictEntry entry, final @NotNull Language lang) {
        String prevPosShort = null;

        for (JMDictEntry.Sense sense : entry.senses) {
            // A sense without glosses in this language is skipped completely, including its
            // part-of-speech label.
            if (sense.gloss.getNull(lang) == null) {
                continue;
            }

            final List<String/*e.g. look up*/> glossList = new ArrayList<>();
            glossList.addAll(sense.gloss.get(lang));

            // Skipping the empty list here keeps a stray separator out of the text.
            if (glossList.isEmpty()) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(", ");
            }

            final String posShort = sense.getPosShort(entry);
            if (!MiscUtils.isBlank(posShort) && !posShort.equals(prevPosShort)) {
                sb.append(posShort, sb.newStyle(false, true), sb.newRelSize(0.845f));
                sb.append(' ');
                prevPosShort = posShort; // only avoid repetition for non-empty Part-Of-Speech..
            }

            boolean first = true;
            for (String gloss : glossList) {
                if (first) {
                    first = false;
                } else if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(gloss);
            }
        }
    }

    /**
     * Supplies the cached preferences and this fragment as the list to refresh after tag editing;
     * the row tag is used only when it is an EntryInfo.
     */
    protected final void showTagInView(final @NotNull View listItemView,
                                       final @NotNull EntryRef ref,
                                       final @Nullable Object tag) {
        showTagInView(listItemView, ref,
                      getActivity(), showEntryOrigin, this, showFirstTagLineOnly,
                      tag instanceof EntryInfo ? (EntryInfo) tag : null);
    }

    /**
     * The row view must contain tagColor, tagText and tagEditBtn. The tag text is built as "[tag
     * preview] origin", with any deinflection lines added after a line break, and the view is
     * hidden when the text is empty.
     */
    public static void showTagInView(final @NotNull View listItemView,
                                     final @NotNull EntryRef ref,
                                     final @NotNull FragmentActivity activity,
                                     final boolean showEntryOrigin,
                                     final @Nullable CheckableListFragment<?> listView,
                                     boolean showFirstTagLineOnly,
                                     final @Nullable EntryInfo tag) {
        // A null result means the entry is untagged, which hides the stripe and the edit button.
        final EntryTags.Tag t = AedictApp.getFS().tags.get(ref);
        final boolean hasTag = t != null;

        final Integer color = hasTag ? t.color : null;
        final View tagColor = listItemView.findViewById(R.id.tagColor);
        tagColor.setVisibility(color == null ? View.GONE : View.VISIBLE);
        // Untagged rows get colour 0, and the same value is applied to both the stripe and the
        // edit button background.
        final int colorValue = color == null ? 0 : color;
        tagColor.setBackgroundColor(colorValue);

        // entry origin info & tag string
        final TextView tagTT = (TextView) listItemView.findViewById(R.id.tagText);
        final SpanStringBuilder sb = new SpanStringBuilder(activity);
        final CharSequence tagContent = hasTag ? t.getStringPreview(showFirstTagLineOnly) : null;
        if (!MiscUtils.isBlank(tagContent)) {
            sb.append('[').append(tagContent).append(']');
        }

        final String origin = showEntryOrigin ? ref.origin : null;
        if (origin != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(origin);
        }

        // Only deinflection lines can span several rows, so the text view is multi-line only in
        // that case.
        if (tag != null && tag.isDeinflected()) {
            if (sb.length() != 0) {
                sb.append('\n');
            }

            format(sb, tag.deinflections);
            tagTT.setSingleLine(false);
        } else {
            tagTT.setSingleLine(true);
        }

        tagTT.setText(sb);
        tagTT.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);

        // tag edit button
        final View tagEditBtn = listItemView.findViewById(R.id.tagEditBtn);
        tagEditBtn.setVisibility(!hasTag ? View.GONE : View.VISIBLE);
        // The click listener is set only for tagged entries; otherwise the button is hidden.
        if (hasTag) {
            tagEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TagEditor.edit(activity, listView, EntryRef.EntryRefList.of(ref), null);
                }
            });
        }
        tagEditBtn.setBackgroundColor(colorValue);
    }

    protected void showNotepadInView(final @NotNull View listItemView, final @NotNull EntryRef ref) {
        showNotepadInView(listItemView, ref, getActivity());
    }

    /** Appends one line per deinflection: inflected form, deinflected forms and the explanation. */
    public static @NotNull void format(final @NotNull SpanStringBuilder b, final @NotNull List<VerbDeinflections.Deinflection> deinflections) {
        final IRomanization r = AedictApp.getConfig().getDisplayRomanization();

        boolean first = true;
        for (VerbDeinflections.Deinflection d : deinflections) {
            final String inflected = RomanizationEnum.NihonShiki.r.toHiragana(d.inflected);
            if (first) {
                first = false;
            } else {
                b.append('\n');
            }

            b.append(r.toRomaji(inflected), b.newForegroundStyle(R.attr.text_color_primary));
            b.append(" -> ");
            final String lb = r.toRomaji(RomanizationEnum.NihonShiki.r.toHiragana(MiscUtils.join(d.deinflected.keySet(), ", ")));
            b.append(lb, b.newForegroundStyle(R.attr.text_color_primary));
            if (d.inflectedForm != null) {
                b.append(" (");
                b.append(d.inflectedForm.explanationResId);
                b.append(')');
            }
        }
    }

    public static void showNotepadInView(final @NotNull View listItemView, final @NotNull EntryRef ref, final @NotNull Activity activity) {
        // The notepad button is visible and clickable only when the notepad contains this entry.
        final Notepad n = AedictApp.getFS().notepad.get(false);
        final boolean present = n.contains(ref);

        final View showNotepadBtn = listItemView.findViewById(R.id.showNotepadBtn);
        showNotepadBtn.setVisibility(!present ? View.GONE : View.VISIBLE);
        if (present) {
            showNotepadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    NotepadActivity.launch(activity, ref);
                }
            });
        }
    }

    /**
     * Preferences are cached before the base class binds the new data.
     */
    @Override protected void update(final @Nullable LoaderEx.LoadableItems<EntryRef> data) {
        cacheSettings();
        super.update(data);
    }

    @Override protected boolean isEnabled(final @NotNull EntryRef e) {
        // Entries that SentenceAnalyzerFragment reports as mocked are shown disabled.
        return !SentenceAnalyzerFragment.isMocked(e);
    }

    @Override protected void onEntryRefClick(final @NotNull EntryRef entryRef) {
        EdictEntryDetailActivity.launch(getActivity(), entryRef);
    }

    /** We return {@code EntryRefList} here. */
    public final EntryRef.EntryRefList getCheckedEntries() {
        // Wraps the checked items in an EntryRefList.
        return new EntryRef.EntryRefList(this.getCheckedItems());
    }

    /**
     * Errors that are not IOExceptions are also passed to the base handleLoaderError, and in every
     * case the dialog is then built. Choosing "Crash&Report" rethrows the error wrapped in a
     * RuntimeException from the click handler, which crashes the app so the platform's error
     * reporting can be used.
     */
    protected final void handleDictionaryCrash(  final @NotNull Throwable ex) {
        if (!(ex instanceof IOException)) {
            super.handleLoaderError(ex);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Dictionary File Problem");
        builder.setMessage("There is some problem with the dictionary files. If you see this error for the first time, please try to delete all dictionaries and download them again. If this error manifests often, please hit the 'Crash&Report' button and use the Android built-in error reporting system to report the issue. I apologize for any inconvenience.\n" + ex);
        builder.setPositiveButton("Crash&Report", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                throw new RuntimeException(ex);
            }
        });
        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        DialogUtils.killOnActivityDestroy(getActivity(), builder);
    }

    @Override
    public void onNotepadTagsChanged() {
        // Tag or notepad changes affect every row's stripe and buttons, so the whole list is
        // redrawn.
        notifyDataSetChanged();
    }
}
