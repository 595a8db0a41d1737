/*
 * Holds the user's tags, each a color, a text and formatting spans, for dictionary entries and
 * kanji. They are keyed through EntryMap so that refs to the same word share one tag. Tags are
 * written as a version byte followed by the map, and each Tag and Span writes its own fields. The
 * readFrom methods reject versions newer than they know and repair spans that fall outside the
 * text. put turns a tag with neither color nor text into null, which removes it.
 */
package sk.quabevan.aedict3.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.IntRange;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.userdatastorage.SpannedString;
import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;
import sk.quabevan.aedict.util.typedmap.Box;

public final class EntryTags implements Writable
{
    /**
     * Written ahead of the map; readFrom refuses any higher value.
     */
    private static final byte VERSION = 0;

    public final EntryMap<Tag> tags;

    public EntryTags()
    {
        this(new EntryMap<Tag>(Tag.class));
    }

    /**
     * Copies the map's entries, sharing the Tag objects with the source.
     */
    public EntryTags(final EntryTags tags)
    {
        this(new EntryMap<Tag>(tags.tags));
    }

    private EntryTags(final EntryMap<Tag> tags)
    {
        this.tags = Check.requireNotNull(tags);
    }

    @Override
    public void writeTo(final DataOutput out) throws IOException
    {
        out.writeByte(VERSION);
        tags.writeTo(out);
    }

    public static EntryTags readFrom(final DataInput in) throws IOException
    {
        final byte version = in.readByte();
        //noinspection ConstantConditions
        if (version > VERSION)
        {
            throw new RuntimeException("Unsupported version read: supports up to "
                + VERSION + " but got " + version);
        }
        // Reads the EntryMap layout written by tags.writeTo through Writables.read.
        final EntryMap<Tag> entryMap = Writables.read(EntryMap.class, in);

        return new EntryTags(entryMap);
    }

    public synchronized Tag get(final EntryRef ref)
    {
        return tags.get(ref);
    }

    public synchronized Tag get(Kanji kanji)
    {
        return tags.get(kanji);
    }

    /**
     * A tag with no color and no text, such as Tag.NULL, is stored as null, so get then returns
     * null for this ref's keys.
     */
    public void put(final EntryRef ref, Tag tag)
    {
        if (tag != null && tag.isNull())
        {
            tag = null;
        }
        tags.put(ref, tag);
    }

    /**
     * Every ref gets the same tag, so a key shared by several refs ends with that tag.
     */
    public void put(List<EntryRef> refs, Tag tag)
    {
        if (tag != null && tag.isNull())
        {
            tag = null;
        }
        for (final EntryRef ref : refs)
        {
            tags.put(ref, tag);
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        final EntryTags entryTags = (EntryTags) o;

        if (!tags.equals(entryTags.tags))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return tags.hashCode();
    }

    public static final class Tag implements Writable, Serializable
    {
        private static final byte VERSION = 1;
        /**
         * Empty tag: isNull is true for it, so putting it clears the tag.
         */
        public static final Tag NULL = new Tag(null, null, Collections.<Span>emptyList());
        /**
         * Null means no color. writeTo stores null as 0 and readFrom turns 0 back into null, so a
         * color value of 0 reads back as no color.
         */
        public final Integer color;
        public final String string;
        public final List<Span> spans;

        public SpannedString getSpannedString()
        {
            return string == null ? null : new SpannedString(string, spans);
        }

        public String getUnformattedString()
        {
            return string;
        }

        public Tag(Integer color, String string, List<Span> spans)
        {
            this.color = color;
            // Blank text becomes null and any other text is trimmed; spans are kept as given.
            this.string = MiscUtils.isBlank(string) ? null : string.trim();
            this.spans = spans;
            if (string != null)
            {
                SpannedString spannedString = new SpannedString(string, spans);
            }
        }

        @Override
        public void writeTo(DataOutput out) throws IOException
        {
            out.writeByte(VERSION);
            out.writeInt(color == null ? 0 : color);
            Writables.writeNullableUTF(string, out);
            Writables.writeListOfWritables(spans, out);
        }

        public static Tag readFrom(final DataInput in) throws IOException
        {
            byte v = in.readByte();
            if (v > VERSION)
            {
                throw new RuntimeException("Unsupported version read: supports up to "
                    + VERSION + " but got " + v);
            }
            int color = in.readInt();
            String string = Writables.readNullableUTF(in);
            List<Span> spans = new ArrayList<>();
            // Version 0 data has no spans, so it is read with an empty list.
            if (v == 1)
            {
                spans = Writables.readListOfWritables(Span.class, in);
            }
            // if any of the spans is not valid for the string, this can be detected immediately and the
            // corrupted spans can be removed
            if (string == null)
            {
                // Spans refer to positions in the text, so they are dropped when there is no text.
                spans.clear();
            }
            else
            {
                updateInvalidSpans(spans, string.length());
            }

            return new Tag(color == 0 ? null : color, string, spans);
        }

        /**
         * Needs a list whose iterator supports remove. Example with maxSize 5: 2..2 is removed as
         * empty, 6..9 is removed, 3..8 is clamped to 3..5, and 1..4 is kept.
         */
        public static void updateInvalidSpans(List<Span> spans, int maxSize)
        {
            for (Iterator<Span> i = spans.iterator(); i.hasNext(); )
            {
                final Span span = i.next();
                if (span.isEmpty())
                {
                    i.remove();
                }
                else if (span.start > maxSize)
                {
                    i.remove();
                }
                else if (span.end > maxSize)
                {
                    span.end = (short) maxSize;
                }
            }
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
            {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass()))
            {
                return false;
            }

            final Tag tag = (Tag) o;

            if (color != null ? !color.equals(tag.color) : tag.color != null)
            {
                return false;
            }
            if (string != null ? !string.equals(tag.string) : tag.string != null)
            {
                return false;
            }
            if (!spans.equals(tag.spans))
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = color != null ? color.hashCode() : 0;
            result = (31 * result) + (string != null ? string.hashCode() : 0);
            result = 31 * spans.hashCode();
            return result;
        }

        /**
         * Spans are ignored, so a tag with spans but no text and no color counts as empty.
         */
        public boolean isNull()
        {
            return color == null && string == null;
        }

        /**
         * Formatting over the characters from start up to but not including end.
         */
        public static class Span implements Writable, Serializable, Boxable
        {
            public final SpanType type;
            public final short start;
            /**
             * Not final, so updateInvalidSpans can clamp it to the text length.
             */
            public short end;

            public IntRange range()
            {
                // Converts the exclusive end to an inclusive one: span 2..5 gives range 2..4. The
                // IntRange constructor below adds 1 back.
                return new IntRange(start, end - 1);
            }

            @Override
            public void writeTo(DataOutput out) throws IOException
            {
                // The type is stored by ordinal, so reordering the SpanType constants changes how
                // stored spans read back.
                out.writeByte(type.ordinal());
                out.writeShort(start);
                out.writeShort(end);
            }

            @Override
            public Box box()
            {
                return new Box()
                    .putEnum("type", type)
                    .putShort("start", start)
                    .putShort("end", end);
            }

            public static Span unbox(Box box)
            {
                return new Span(
                    box.get("type").enumValue(SpanType.class).get(),
                    box.get("start").shortValue().get(),
                    box.get("end").shortValue().get()
                );
            }

            public Span(SpanType type, IntRange range)
            {
                this(type, range.getStart().shortValue(), (short) (range.getEndInclusive() + 1));
            }

            public Span(SpanType type, short start, short end)
            {
                // Enforces 0 <= start <= end; equal values make an empty span.
                if (start > end)
                {
                    throw new IllegalArgumentException("Parameter start: invalid value " + start +
                        ": must be less or equal to end " + end);
                }
                if (start < 0)
                {
                    throw new IllegalArgumentException("Parameter start: invalid value " + start +
                        ": must be 0 or greater");
                }
                if (end < 0)
                {
                    throw new IllegalArgumentException("Parameter end: invalid value " + end +
                        ": must be 0 or greater");
                }
                this.type = type;
                this.start = start;
                this.end = end;
            }

            public static Span readFrom(DataInput in) throws IOException
            {
                // A byte outside SpanType's ordinals throws ArrayIndexOutOfBoundsException. Bad
                // offsets throw IllegalArgumentException in the constructor checks.
                SpanType type = SpanType.values()[in.readByte()];
                return new Span(type, in.readShort(), in.readShort());
            }

            @Override
            public String toString()
            {
                return this.type + ":" + start + ".." + end;
            }

            @Override
            public boolean equals(final Object o)
            {
                if (this == o)
                {
                    return true;
                }
                if ((o == null) || (getClass() != o.getClass()))
                {
                    return false;
                }

                final Span span = (Span) o;

                if (end != span.end)
                {
                    return false;
                }
                if (start != span.start)
                {
                    return false;
                }
                return type == span.type;

            }

            @Override
            public int hashCode()
            {
                int result = type.hashCode();
                result = (31 * result) + (int) start;
                result = (31 * result) + (int) end;
                return result;
            }

            public boolean isEmpty()
            {
                return start == end;
            }
        }
    }

    /**
     * Constant names must match RichTextExtension.SpanType, since EntryTag converts between the
     * two by name, and their order fixes the stored ordinals.
     */
    public enum SpanType
    {
        Bold,
        Italic,
        Underlined
    }
}
