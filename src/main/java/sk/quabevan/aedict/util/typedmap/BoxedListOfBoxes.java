/*
 * Wraps a list of Boxes as one stored value: it writes the count and then each Box in order, reads
 * them back the same way, and takes equality and hash from the list.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A list of Boxes: an int count, then each Box. */
final class BoxedListOfBoxes {
	@NotNull
	final List<Box> boxes;

	BoxedListOfBoxes(@NotNull List<Box> boxes) {
		this.boxes = boxes;
	}

	void writeTo(DataOutput out) throws IOException {
		out.writeInt(boxes.size());
		for (Box box : boxes) {
			box.writeTo(out);
		}
	}

	static BoxedListOfBoxes readFrom(DataInput in) throws IOException {
		final int size = in.readInt();
		// Boxes are read back one after another with Box.readFrom, in the order written, so the
		// list order survives a round trip.
		final List<Box> boxes = new ArrayList<Box>(size);
		for (int i = 0; i < size; i++) {
			boxes.add(Box.readFrom(in));
		}
		return new BoxedListOfBoxes(boxes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BoxedListOfBoxes && boxes.equals(((BoxedListOfBoxes) o).boxes);
	}

	@Override
	public int hashCode() {
		return boxes.hashCode();
	}

	@Override
	public String toString() {
		return boxes.toString();
	}
}
