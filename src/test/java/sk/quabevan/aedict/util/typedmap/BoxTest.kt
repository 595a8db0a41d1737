/*
 * Checks Box, a map of typed values keyed by string, through a binary round trip: each put method
 * has a getter that reads the same value back after writeToBytes and readFrom. It also fixes the
 * binary layout for one int entry and the refusal to map a key twice. A last test checks the null
 * handling of the Writables helpers.
 */
package sk.quabevan.aedict.util.typedmap

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import sk.quabevan.aedict.util.Boxables
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.writeToBytes
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.TimeUnit

class BoxTest {
    /**
     * Writes the box to bytes and parses them back with Box.readFrom.
     */
    private fun roundTrip(box: Box): Box = Box.readFrom(DataInputStream(ByteArrayInputStream(box.writeToBytes())))

    @Test
    fun everyValueTypeReadsBackAfterABinaryWrite() {
        val uuid = UUID.randomUUID()
        val nested = Box().putString("n", "nested")
        // Covers every value type, including a nested box and a list holding an empty box. The
        // last put of a null string leaves its key out.
        val box = Box().putString("s", "文字").putInt("i", -7).putShort("sh", 300.toShort()).putByte("b", 5.toByte())
                .putLong("l", 1L shl 40).putFloat("f", 1.5f).putBoolean("t", true)
                .putEnumSet("e", EnumSet.of(TimeUnit.SECONDS, TimeUnit.DAYS)).putBoxable("box", nested)
                .putListOfBoxables("boxes", listOf(nested, Box())).putByteArray("bytes", byteArrayOf(1, 2, 3))
                .putMapOfBasics("map", mapOf("k" to 1)).putUUID("u", uuid).putListOfBasics("list", listOf("a", null))
                .putString("absent", null)

        val read = roundTrip(box)

        // The whole box compares equal first, then each getter is checked on its own.
        assertEquals(box, read)
        assertEquals("文字", read["s"].string().get())
        assertEquals(-7, read["i"].integer().get())
        assertEquals(300.toShort(), read["sh"].shortValue().get())
        assertEquals(5.toByte(), read["b"].byteValue().get())
        assertEquals(1L shl 40, read["l"].longValue().get())
        assertEquals(1.5f, read["f"].floatValue().get())
        assertEquals(true, read["t"].bool().get())
        assertEquals(EnumSet.of(TimeUnit.SECONDS, TimeUnit.DAYS), read["e"].enumSet(TimeUnit::class.java).get())
        assertEquals(nested, read["box"].box().get())
        assertEquals(listOf(nested, Box()), read["boxes"].boxables(Box::class.java).get())
        assertArrayEquals(byteArrayOf(1, 2, 3), read["bytes"].byteArray().get())
        assertEquals(mapOf("k" to 1), read["map"].map().get())
        assertEquals(uuid, read["u"].uuid().get())
        // A null inside a list of basics survives the round trip.
        assertEquals(listOf("a", null), read["list"].listOf(String::class.java).get())
        assertFalse(read.contains("absent"))
        // A missing key gives an empty result, which orNull turns into null.
        assertNull(read["absent"].string().orNull())
        // Boxables.clone gives a box equal to the original.
        assertEquals(nested, Boxables.clone(nested))
    }

    @Test
    fun binaryFormIsCountThenHashedKeyTypeAndPayload() {
        val bytes = Box().putInt("a", 1).writeToBytes()
        val din = DataInputStream(ByteArrayInputStream(bytes))
        // The entry count, as one byte.
        assertEquals(1, din.readByte().toInt())
        // The key is written as its String.hashCode, not as text.
        assertEquals("a".hashCode(), din.readInt())
        // A type byte, then the int payload.
        assertEquals(1, din.readByte().toInt())
        assertEquals(1, din.readInt())
        // End of stream, so one int entry takes 1 + 4 + 1 + 4 = 10 bytes.
        assertEquals(-1, din.read())
    }

    @Test(expected = IllegalStateException::class)
    fun aKeyCannotBeMappedTwice() {
        // The second put for the same key throws instead of replacing the value.
        Box().putInt("a", 1).putInt("a", 2)
    }

    @Test
    fun writablesKeepNullListsAndStrings() {
        val out = java.io.ByteArrayOutputStream()
        // use closes and flushes the stream before the bytes are taken.
        java.io.DataOutputStream(out).use {
            Writables.writeListOfStrings(null, it)
            Writables.writeNullableUTF(null, it)
            Writables.writeEnumSet(EnumSet.of(TimeUnit.HOURS), it)
        }
        val din = DataInputStream(ByteArrayInputStream(out.toByteArray()))
        // Reads follow write order. A null list and a null string come back as null, not as empty
        // values.
        assertNull(Writables.readListOfStrings(din))
        assertNull(Writables.readNullableUTF(din))
        assertEquals(EnumSet.of(TimeUnit.HOURS), Writables.readEnumSet(TimeUnit::class.java, din))
    }
}
