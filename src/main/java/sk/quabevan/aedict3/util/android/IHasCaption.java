package sk.quabevan.aedict3.util.android;

import java.io.Serializable;

/**
 * An object which has a caption and a description.
 */
public interface IHasCaption extends Serializable {
	/**
	 * Caption of the object.
	 */
	String getCaption();

	/**
	 * Detailed description of the object.
	 */
	String getDescription();
}
