/*
 * Builds a contextual action-mode callback for a checkable list by collecting one callback per
 * feature: select all, delete selected, move selected up or down, or any callback the caller
 * supplies. Each built-in callback inflates its own menu and acts on the shared owner list, whose
 * checked positions or range drive the action. create() must be called after at least one feature
 * is added. It returns the sole callback, or a composite that forwards every event to the
 * callbacks in the order they were added.
 */
package sk.quabevan.aedict3.util.android.list;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.ranges.IntRange;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.Snack;

public class ActionModes<I, T>{
    /**
     * Callbacks in the order added; this order sets the menu inflation order and which callback
     * gets the first chance at a click.
     */
    protected final List<android.support.v7.view.ActionMode.Callback> modes = new ArrayList<>();
    /**
     * The list whose checked items the built-in callbacks read and change.
     */
    private final ICheckableList<I, T> owner;

    public ActionModes(ICheckableList<I, T> items) {
        this.owner = Check.requireNotNull(items);
    }

    /**
     * Throws when nothing was added; a single callback is returned as is, without the composite
     * wrapper.
     */
    public android.support.v7.view.ActionMode.Callback create() {
        if (modes.isEmpty()){
            throw new IllegalStateException("Invalid state: no modes added");
        }
        if (modes.size() == 1){
            return modes.get(0);
        }else {
            return join(modes);
        }
    }

    /**
     * The composite reads the list it is given at event time, so callbacks added to modes after
     * create() also take part.
     */
    private static android.support.v7.view.ActionMode.Callback join(final List<android.support.v7.view.ActionMode.Callback> list) {
       if (list.isEmpty()){
           throw new IllegalArgumentException("Parameter callbacks: invalid value " + list + ": must not be empty");
       }
        return new android.support.v7.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                for (android.support.v7.view.ActionMode.Callback callback : list) {
                    // Creation stops at the first callback that returns false, and then the mode
                    // is not created; later callbacks do not inflate their menus.
                    if (!callback.onCreateActionMode(mode, menu)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                boolean r = false;
                for (android.support.v7.view.ActionMode.Callback callback : list) {
                    // The non-short-circuit |= calls every callback and reports the menu as
                    // updated if any one of them did.
                    r |= callback.onPrepareActionMode(mode, menu);
                }
                return r;
            }

            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                for (android.support.v7.view.ActionMode.Callback callback : list) {
                    // The first callback that handles the item wins; later ones are not asked.
                    if (callback.onActionItemClicked(mode, item)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
                for (android.support.v7.view.ActionMode.Callback callback : list) {
                    callback.onDestroyActionMode(mode);
                }
            }
        };
    }

    /**
     * Adds a callback whose select-all item checks every item of the owner; its prepare step never
     * changes the menu.
     */
    public ActionModes<I,T> selectAll(){
        modes.add(new android.support.v7.view.ActionMode.Callback() {
            @Override public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.select_all, menu);
                return true;
            }

            @Override public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                return false; // Return false if nothing is done
            }

            @Override public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_select_all:
                        ActionModes.this.owner.checkAll();
                        return true;
                    default:
                        return false;
                }
            }

            @Override public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            }
        });
        return this;
    }

    public interface OnDelete {
        void delete(List<Integer> positions);
    }

    /**
     * Adds a callback whose delete item passes the checked positions to onDelete and then finishes
     * the mode.
     */
    public ActionModes<I,T> deleteSelected(final OnDelete onDelete){
        Check.requireNotNull(onDelete);
        modes.add(new android.support.v7.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.delete, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_delete_selected:
                        List<Integer> indices = ActionModes.this.owner.getCheckedEntryPositions();
                        // Reversed so that, when positions come in ascending order, removing them
                        // one by one from the highest down leaves the positions still to be
                        // removed unchanged; e.g. 2, 5 becomes 5, 2.
                        Collections.reverse(indices);
                        onDelete.delete(indices);
                        mode.finish();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            }
        });
        return this;
    }

    public interface OnMove<T> {
        boolean move(IntRange interval, boolean up, List<T> items);
    }

    /**
     * Adds a callback with up and down items that move a contiguous checked block by one place
     * through onMove, then recheck the block at its new place.
     */
    public ActionModes<I,T> move(final OnMove<I> onMove){
        Check.requireNotNull(onMove);
        modes.add(new android.support.v7.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.move, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.action_move_selected_up && item.getItemId() != R.id.action_move_selected_down){
                    return false;
                }
                boolean isUp = (item.getItemId() == R.id.action_move_selected_up);
                IntRange selectedInterval = ActionModes.this.owner.getCheckedRange();
                // A null range means the checked items are not contiguous. Moves past either end
                // are ignored: with 5 items, range 3..4 moving down gives 4 + 1 >= 5 and does
                // nothing, as does any range starting at 0 moving up.
                if (selectedInterval == null){
                    Snack.Companion.snack("Selection has holes (is not continuous), cannot move");
                }else if ( selectedInterval.getStart() == 0 && isUp ||
                        selectedInterval.getEndInclusive() + 1 >= ActionModes.this.owner.getItemCount() && !isUp){
                    // disabled, do nothing
                }else if(!selectedInterval.isEmpty() && onMove.move(selectedInterval, isUp, ActionModes.this.owner.getData().getItems())){
                    // recheck again
                    IntRange r = new IntRange(
                            isUp ? selectedInterval.getStart() - 1 : selectedInterval.getStart() + 1,
                            isUp ? selectedInterval.getEndInclusive() - 1 : selectedInterval.getEndInclusive() + 1
                    );
                    // Rechecks the block at its shifted place only when onMove reports success;
                    // e.g. 1..2 moved up is rechecked as 0..1.
                    ActionModes.this.owner.check(r);
                }
                // Returns true for both items even when nothing moved, so the click is never
                // passed on to later callbacks.
                return true;
            }

            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            }
        });
        return this;
    }

    /**
     * Adds a caller-supplied callback after those already added, so in the composite it only sees
     * clicks that none of them handled.
     */
    public ActionModes<I,T> callback(android.support.v7.view.ActionMode.Callback mode){
        Check.requireNotNull(mode);
        modes.add(mode);
        return this;
    }
}
