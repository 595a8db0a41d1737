/*
 * A dialog for setting or clearing one tag, made of a color and rich text, on every entry in a
 * selection. The static edit methods show a toast for an empty selection and otherwise build and
 * show the dialog. The constructor preloads the dialog from the first entry's stored tag. Save
 * stores a tag built from the checked color and the edited text for all refs, Clear Tag stores
 * null. Both then refresh the owning list and end the action mode if one was given.
 */
package sk.quabevan.aedict3.dict;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.EntryTags;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.RichTextExtension;

public final class TagEditor {
	private static final Logger log = LoggerFactory.getLogger(TagEditor.class);
	private static final int COLOR_TAG_MAGENTA = 0xffaa66cc;
	private static final int COLOR_TAG_RED = 0xffff4444;
	private static final int COLOR_TAG_BLUE = 0xff33b5e5;
	private static final int COLOR_TAG_ORANGE = 0xffffbb33;
	private static final int COLOR_TAG_GREEN = 0xff99cc00;
	/**
	 * Maps radio button ids to ARGB colors. It is read in both directions: value to id when
	 * preselecting a button, and id to value when saving. colorNone is not a key, so it yields a
	 * null color.
	 */
	@SuppressLint("UseSparseArrays") private static final Map<Integer, Integer> COLORS = new HashMap<Integer, Integer>();

	static {
		COLORS.put(R.id.colorBlue, COLOR_TAG_BLUE);
		COLORS.put(R.id.colorMagenta, COLOR_TAG_MAGENTA);
		COLORS.put(R.id.colorGreen, COLOR_TAG_GREEN);
		COLORS.put(R.id.colorOrange, COLOR_TAG_ORANGE);
		COLORS.put(R.id.colorRed, COLOR_TAG_RED);
	}

	@NotNull private final FragmentActivity activity;

	@NotNull private final AlertDialog.Builder builder;
	@NotNull private final View contents;
	@NotNull private final RadioGroup colors;
	@NotNull private final EditText text;

	public static void edit(@NotNull CheckableListFragment context, @NotNull EntryRef.EntryRefList refs, @Nullable ActionMode actionMode) {
		// The fragment also serves as the list owner that is refreshed after Save or Clear Tag.
		edit(context.getActivity(), context, refs, actionMode);
	}

	public static void edit(@NotNull FragmentActivity activity, @Nullable CheckableListFragment context, @NotNull EntryRef.EntryRefList refs,
			@Nullable ActionMode actionMode) {
		// An empty selection gets a toast here, so the constructor's own check fails only for
		// direct misuse.
		if (refs.refs.isEmpty()) {
			AedictApp.toast("No entries selected");
		} else {
			new TagEditor(activity, context, refs, actionMode).show();
		}
	}

	private TagEditor(@NotNull FragmentActivity activity, @Nullable final CheckableListFragment<?> owner,
			@NotNull final EntryRef.EntryRefList refs, @Nullable final ActionMode actionMode) {
		if (refs.refs.isEmpty()) {
			throw new IllegalArgumentException("Parameter refs: invalid value " + refs + ": empty list");
		}
		this.activity = activity;
		this.builder = new AlertDialog.Builder(activity);
		this.contents = activity.getLayoutInflater().inflate(R.layout.tag_editor, null);
		builder.setView(contents);
		builder.setTitle("Edit Tag for entries");
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int id) {
				// One put covers the whole selection, so every selected entry ends up with the
				// same tag.
				AedictApp.getFS().tags.put(refs, buildTagFromGUI());
				if (owner != null) {
					owner.notifyDataSetChanged();
				}
				if (actionMode != null) {
					actionMode.finish();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.setNeutralButton("Clear Tag", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Storing null removes the tag from every selected entry.
				AedictApp.getFS().tags.put(refs, null);
				if (owner != null) {
					owner.notifyDataSetChanged();
				}
				if (actionMode != null) {
					actionMode.finish();
				}
				dialog.dismiss();
			}
		});

		// Only the first selected entry seeds the dialog, even when the other entries carry
		// different tags.
		EntryTags.Tag tag = AedictApp.getFS().tags.get(refs.refs.get(0));
		if (tag == null) {
			// Falls back to Tag.NULL, so the reads of color and text below need no null checks.
			tag = EntryTags.Tag.NULL;
		}

		colors = (RadioGroup) contents.findViewById(R.id.colors);
		text = (EditText) contents.findViewById(R.id.text);
		// colorNone stays checked unless the stored color equals one of the map values, e.g. a tag
		// saved without a color.
		colors.check(R.id.colorNone);
		for (Map.Entry<Integer, Integer> e:COLORS.entrySet()) {
			if (e.getValue().equals(tag.color)) {
				colors.check(e.getKey());
				break;
			}
		}
		// This local shadows the field: `text` is the tag's string, while `this.text` is the
		// EditText it is copied into.
		CharSequence text = tag.getString(false);
		// A tag without text shows an empty field instead of the string "null".
		this.text.setText(text == null ? "" : text);

		setupRichTextButton(R.id.bold, RichTextExtension.SpanType.Bold);
		setupRichTextButton(R.id.italic, RichTextExtension.SpanType.Italic);
		setupRichTextButton(R.id.underline, RichTextExtension.SpanType.Underlined);
	}

	private void setupRichTextButton(int id, @NotNull final RichTextExtension.SpanType spanType) {
		contents.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new RichTextExtension(text).flip(spanType);
			}
		});
	}

	public void show() {
		DialogUtils.killOnActivityDestroy(activity, builder);
	}

	private EntryTags.Tag buildTagFromGUI() {
		// A checked colorNone, or no checked button (-1), is not a key in COLORS, so the tag gets
		// a null color.
		return EntryTags.Tag.from(COLORS.get(colors.getCheckedRadioButtonId()), text.getText());
	}
}
