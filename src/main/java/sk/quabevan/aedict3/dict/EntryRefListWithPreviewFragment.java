/*
 * Hosts a list of entry references as a child fragment, created by reflection from a stored class
 * name, plus an optional preview pane that shows the clicked entry. The class name is set once
 * through the public setter and survives recreation through the saved state. Both the setter and
 * onActivityCreated call retrieveFragment, so whichever runs once the name and a created view both
 * exist attaches the list. The layout picked in onCreateView decides whether a preview placeholder
 * exists.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;

public class EntryRefListWithPreviewFragment extends Fragment {
    /**
     * Fully qualified class name of the list fragment; null until the setter runs or onCreate
     * restores it.
     */
    @Nullable
    private String entryRefFragmentClass;
    @Nullable
    private AbstractEntryRefListFragment listFragment;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            entryRefFragmentClass = savedInstanceState.getString("entryRefFragmentClass");
        }
    }

    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("entryRefFragmentClass", entryRefFragmentClass);
    }

    public void setEntryRefFragmentClass(@NotNull Class<? extends AbstractEntryRefListFragment> entryRefFragmentClass) {
        setEntryRefFragmentClass(entryRefFragmentClass.getName());
    }

    private void setEntryRefFragmentClass(@NotNull String entryRefFragmentClass) {
        Check.requireNotNull(entryRefFragmentClass);
        // The name can only be set once: setting the same name again does nothing, as happens when
        // onCreate has already restored it, while a different name throws.
        if (this.entryRefFragmentClass != null) {
            if (!this.entryRefFragmentClass.equals(entryRefFragmentClass)) {
                throw new IllegalStateException("Invalid state: attempting to set another class name for the fragment: prev=" + this.entryRefFragmentClass
                        + " new=" + entryRefFragmentClass);
            }
        } else {
            this.entryRefFragmentClass = entryRefFragmentClass;
            // Attaches the list now if the view and activity are ready; otherwise
            // onActivityCreated does it later.
            retrieveFragment();
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;

        MiniEntryFragment mini = mini();
        // The placeholder exists only in the preview layout, so the preview child is added or
        // removed to match the layout picked from the current setting, which may differ from the
        // one the restored children were built under.
        if (mini == null && getView().findViewById(R.id.miniPlaceholder) != null) {
            // we need it
            getChildFragmentManager().beginTransaction()
                    .add(R.id.miniPlaceholder, new MiniEntryFragment(), "miniFragment")
                    .commit();
        } else if (mini != null && getView().findViewById(R.id.miniPlaceholder) == null) {
            getChildFragmentManager().beginTransaction().remove(mini).commit();
        }

        retrieveFragment();
    }

    @Nullable
    private MiniEntryFragment mini() {
        return (MiniEntryFragment) getChildFragmentManager().findFragmentByTag("miniFragment");
    }

    @NotNull
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate((AedictApp.getConfig().isShowEntryPreview()) ? R.layout.entry_ref_list_with_preview_fragment : R.layout.entry_ref_list_with_preview_fragment_nomini, container, false);
    }

    /**
     * Guards retrieveFragment so the list is never added before onActivityCreated has run.
     */
    private boolean activityCreated = false;

    private void retrieveFragment() {
        if (listFragment == null && entryRefFragmentClass != null) {
            // After recreation the child manager may already hold the list under this tag; reusing
            // it avoids adding a second list.
            listFragment = (AbstractEntryRefListFragment) getChildFragmentManager().findFragmentByTag("listFragment");
            if (listFragment == null && getView() != null && activityCreated) {
                FragmentTransaction t = getChildFragmentManager().beginTransaction();
                listFragment = (AbstractEntryRefListFragment) Fragment.instantiate(getActivity(), entryRefFragmentClass);
                t.add(R.id.listFragmentPlaceholder, listFragment, "listFragment");
                t.commitAllowingStateLoss();
            }

            if (listFragment != null) {
                // Set on both found and newly created lists, so a restored list points at this new
                // host.
                listFragment.owner = this;
            }
        }
    }

    @NotNull
    public AbstractEntryRefListFragment getListFragment() {
        if (listFragment == null) {
            throw new IllegalStateException("Invalid state: list fragment not yet created");
        }
        return listFragment;
    }

    boolean handleItemClick(@NotNull Object e) {
        boolean ret = false;
        EntryRef entry = (EntryRef) e;
        MiniEntryFragment mini = mini();
        // Returns true only when the preview is enabled, present and showing a different entry;
        // clicking the entry already shown returns false.
        if (AedictApp.getConfig().isShowEntryPreview() && mini != null) {
            if (!entry.equals(mini.getEntry())) {
                mini.showEntry(entry, false);
                ret = true;
            }
        }

        return ret;
    }
}
