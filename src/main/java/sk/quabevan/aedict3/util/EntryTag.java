/*
 * Renders a stored tag's rich text as Android spannable text, and converts Android spannable text
 * back to the stored form. getString copies the text and recreates each stored span as an Android
 * span matched by type name. The Format constants build on getString to give the whole text, its
 * first line, or a one-line form cut to 40 characters.
 */
package sk.quabevan.aedict3.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

import sk.quabevan.aedict.userdatastorage.SpannedString;
import sk.quabevan.aedict.userdatastorage.TagsDB;
import sk.quabevan.aedict3.util.android.RichTextExtension;

public class EntryTag
{
    public enum Format
    {
        FirstLineOnly
        {
            @Override
            public CharSequence get(EntryTag tag)
            {
                // Null when the tag has no text.
                SpannableStringBuilder sb = tag.getString(false, false);
                if (sb == null)
                {
                    return null;
                }
                String s = sb.toString();
                // Only text before the first newline is kept; text without a newline is returned
                // whole.
                final int p = s.indexOf('\n');
                if (p >= 0)
                {
                    return sb.subSequence(0, p);
                }
                return sb;
            }
        },
        NoNewLines40CharsMost
            {
                @Override
                public CharSequence get(EntryTag tag)
                {
                    SpannableStringBuilder sb = tag.getString(true, false);
                    // Newlines become spaces first, then the text is cut to 40 characters.
                    return sb == null ? null : shorten(sb, 40);
                }

            },
        Unabridged
            {
                @Override
                public CharSequence get(EntryTag tag)
                {
                    return tag.getString(false, false);
                }
            };

        public abstract CharSequence get(EntryTag tag);
    }

    public final TagsDB.Tag tag;

    public EntryTag(TagsDB.Tag tag)
    {
        this.tag = tag;
    }

    /**
     * Looks up the Android span type by the stored type's name, so both enums need matching
     * constant names; valueOf throws IllegalArgumentException when a name is missing.
     */
    private Object androidSpan(EntryTags.Tag.Span span)
    {
        return RichTextExtension.SpanType.valueOf(span.type.name()).createSpan();
    }

    public SpannableStringBuilder getString(boolean withoutNewLines, boolean preserveEmptySpans)
    {
        final SpannedString spanned = tag.getSpannedText();
        if (spanned == null)
        {
            return null;
        }
        SpannableStringBuilder result = new SpannableStringBuilder();
        String s = spanned.getString();
        // Each newline is replaced by exactly one space, so the length is unchanged and the stored
        // span offsets still fit.
        result.append(withoutNewLines ? s.replace('\n', ' ') : s);
        // With EXCLUSIVE_INCLUSIVE, text inserted at a span's end joins the span, so an empty span
        // can grow as the user types into it.
        final int spanFlags = preserveEmptySpans ? Spannable.SPAN_EXCLUSIVE_INCLUSIVE : Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        for (EntryTags.Tag.Span span : spanned.getSpans())
        {
            if (preserveEmptySpans || !span.isEmpty())
            {
                result.setSpan(androidSpan(span), span.start, span.end, spanFlags);
            }
        }
        return result;
    }

    private static SpannableStringBuilder shorten(SpannableStringBuilder sb, int length)
    {
        if (sb.length() > length)
        {
            // Example with length 40: a 50-char text keeps 37 chars plus "..." for 40 in all.
            // Math.max keeps at least one char when length is 4 or less. sb is changed in place.
            sb.delete(Math.max(1, length - "...".length()), sb.length());
            sb.append("...");
        }
        return sb;
    }

    public static SpannedString toSpannedString(Spannable asd)
    {
        if (asd == null) return null;
        Object[] spans = asd.getSpans(0, asd.length(), Object.class);
        List<EntryTags.Tag.Span> myspans = new ArrayList<>();
        for (Object span : spans)
        {
            // Spans of types that RichTextExtension does not know are dropped.
            RichTextExtension.SpanType type = RichTextExtension.SpanType.Companion.typeOf(span);
            if (type != null)
            {
                int end = asd.getSpanEnd(span);
                int start = asd.getSpanStart(span);

                EntryTags.SpanType myspan = EntryTags.SpanType.valueOf(type.name());
                // Offsets are cast to short, so they are exact only below 32768.
                myspans.add(new EntryTags.Tag.Span(myspan, (short) start, (short) end));
            }
        }
        // Removes empty spans and clamps spans that run past the end of the text before storing.
        EntryTags.Tag.updateInvalidSpans(myspans, asd.length());
        return new SpannedString(asd.toString(), myspans);
    }
}
