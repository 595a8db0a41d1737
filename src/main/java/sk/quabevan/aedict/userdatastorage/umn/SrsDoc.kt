package sk.quabevan.aedict.userdatastorage.umn

import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

/**
 * A single SRS entry.
 * @property key the hash key; see [getKey] for more details.
 * @property box the SRS box; 0 = not in srs, 5 = well known.
 */
data class SrsDoc(val key: String, var box: Byte) : Boxable {
    /**
     * The "key" and "box" field names must match those read in unbox, or stored documents cannot
     * be restored.
     */
    override fun box(): Box = Box().putString("key", key).putByte("box", box)

    companion object : Unboxable<SrsDoc> {
        @JvmStatic
        override fun unbox(box: Box): SrsDoc = SrsDoc(
                key = box["key"].string().get(),
                box = box["box"].byteValue().get()
        )
    }
}
