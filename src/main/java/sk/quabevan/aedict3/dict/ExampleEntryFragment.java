/*
 * Shows one example sentence with its kanji, romanized reading, translations and optional origin,
 * with menu actions to copy it or open its Tatoeba page. The entry travels in the arguments bundle
 * built by factory, which rejects references without an examples entry, so the other methods
 * assert it is present. The text is filled in by update, which runs on every resume and whenever
 * the romaji setting changes, so it follows the current romanization and sample language settings.
 */
package sk.quabevan.aedict3.dict;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.ExamplesEntry;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.ShowRomaji2;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.TTS;
import sk.quabevan.aedict3.util.android.Views;

public class ExampleEntryFragment extends Fragment implements ShowRomaji2.RomajiListener {

    private static final String KEY_ENTRY = "entry";

    @NotNull
    private EntryRef getEntry() {
        // onCreate calls this only for its check, so an entry missing from the arguments shows up
        // when the fragment is created rather than at first display.
        return Check.requireNotNull((EntryRef) getArguments().getSerializable(KEY_ENTRY), "entry not provided");
    }

    @NotNull
    public static FragmentFactory<ExampleEntryFragment> factory(@NotNull EntryRef entry, @Nullable String tag) {
        // Only references carrying an examples entry are accepted; this is what lets the other
        // methods assert examplesEntry is non-null.
        if (entry.examplesEntry == null) {
            throw new IllegalArgumentException("Parameter entry: invalid value " + entry + ": must be an example entry");
        }

        Bundle b = new Bundle();
        b.putSerializable(KEY_ENTRY, entry);
        return FragmentFactory.create(ExampleEntryFragment.class, b, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getEntry();
        setHasOptionsMenu(true);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.examples_item, container, false);
        ExamplesEntry e = getEntry().examplesEntry;
        assert (e != null);
        // The raw reading, not its romanized form, is handed to the speech helper for taps on the
        // view.
        TTS.onClickSay(getActivity(), view, e.reading);
        return view;
    }

    /**
     * Usable only after onCreateView, since it reads from getView().
     */
    private LinearLayout getContents() {
        return (LinearLayout) getView().findViewById(R.id.contents);
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    private void update() {
        LinearLayout contents = getContents();
        // Romanization and sample language are read again on each call, so a redraw picks up
        // changed settings.
        IRomanization rom = AedictApp.getConfig().getDisplayRomanization();
        EntryRef ref = getEntry();
        ExamplesEntry entry = ref.examplesEntry;
        assert (entry != null);
        ((TextView) contents.findViewById(R.id.kanji)).setText(entry.kanji);
        ((TextView) contents.findViewById(R.id.kana)).setText(rom.toRomaji(entry.reading));
        ((TextView) contents.findViewById(R.id.sense)).setText(MiscUtils.join(entry.sentences.getAndPreferLang(AedictApp.getConfig().getSamplesDictLang()), ", "));
        // The origin label is shown only for a non-blank origin; otherwise it is hidden entirely
        // rather than left empty.
        TextView origin = (TextView) contents.findViewById(R.id.tagText);
        final boolean hasOrigin = !MiscUtils.isBlank(ref.origin);
        origin.setVisibility(hasOrigin ? View.VISIBLE : View.GONE);
        if (hasOrigin) {
            origin.setText(ref.origin);
        }
    }

    @Override
    public void updateRomajiStatus() {
        // Redraws the whole entry so the kana field uses the current display romanization.
        update();
    }

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        inflater.inflate(R.menu.copy_to_clipboard, menu);
        ExamplesEntry entry = getEntry().examplesEntry;
        assert (entry != null);
        // The Tatoeba item is offered only when the entry has a Tatoeba id; the copy item is
        // always offered.
        if (entry.tatoebaJPId != null) {
            inflater.inflate(R.menu.visit_tatoeba_page, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_copy_to_clipboard:
                Views.copyToClipboard(getActivity(), EntryRef.EntryRefList.of(getEntry()));
                break;
            case R.id.action_tatoeba:
                ExamplesEntry e = getEntry().examplesEntry;
                assert (e != null);
                String url = e.getTatoebaSentenceURL();
                // When the URL is null nothing is opened, yet ret stays true, so the item still
                // counts as handled.
                if (url != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                break;
            default:
                // Unknown items fall through to the superclass, whose result is returned.
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
