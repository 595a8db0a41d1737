/*
 * Screen that lists remote dictionaries with their local status, shows the current download's
 * progress, and lets the user download, upgrade, cancel, delete or wipe dictionaries. While the
 * activity is started, a handler reruns update every second to poll the shared downloader's state
 * and queue. onResume reloads the list through the fragment's background loader, which compares
 * remote and local metadata and tags each entry. Menu actions and list clicks pass dictionary ids
 * to the downloader, and deletions rewrite the local metadata file before removing a dictionary's
 * directory.
 */
package sk.quabevan.aedict3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.download.DictionaryFS;
import sk.quabevan.aedict.dict.download.DictionaryMeta;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.Writables;
import sk.quabevan.aedict3.dict.ActionModes;
import sk.quabevan.aedict3.dict.CheckableListFragment;
import sk.quabevan.aedict3.dict.DownloaderService;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.LoaderEx;

/**
 * Dictionary download activity
 */
public class DownloadActivity extends ActionBarActivity {
    private static final Logger log = LoggerFactory.getLogger(DownloadActivity.class);
    private Handler handler;
    /**
     * Reschedules itself before updating, so it keeps running about once a second until onStop
     * removes it from the handler.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            update();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AedictApp.preActivityCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        handler = new Handler();
        // The bar shows percent completeness, hence a determinate range of 0..100.
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setIndeterminate(false);
        progress.setMax(100);
        // Fills the status views at once instead of waiting for the first poll, which only starts
        // in onStart.
        update();
        AedictApp.postActivityCreate(this, R.attr.icon_action_aedict);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.action_refresh:
                refreshDictionaryList();
                break;
            case R.id.action_update_all:
                // Downloads the default set plus every dictionary currently tagged upgradable,
                // with the set dropping ids that appear in both; before the list has loaded, only
                // the defaults are requested.
                Set<DictionaryMeta.DictionaryID> set = new HashSet<DictionaryMeta.DictionaryID>(DictionaryMeta.DEFAULT_DOWNLOAD);
                set.addAll(getDictionaryListFragment().getUpgradables());
                AedictApp.getDownloader().downloadAll(set, true);
                break;
            case R.id.action_cancel_download:
                AedictApp.getDownloader().cancelAllDownloads();
                break;
            case R.id.action_sdcard_cleanup:
                cleanup();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @NotNull
    private DictionaryListFragment getDictionaryListFragment() {
        // Relies on a fragment tagged "dictionary_list" being present; the cast fails if another
        // fragment type carries that tag.
        return (DictionaryListFragment) getSupportFragmentManager().findFragmentByTag("dictionary_list");
    }

    private void refreshDictionaryList() {
        getDictionaryListFragment().refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps a single polling loop even if onStart runs again without an onStop
        // in between.
        handler.removeCallbacks(updater);
        handler.post(updater);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(updater);
        super.onStop();
    }

    /**
     * A null state means no active download; an errored state shows 0 progress and the error
     * message in place of the downloaded/total kilobytes.
     */
    private void update() {

        final DownloaderService service = AedictApp.getDownloader();
        final DownloaderService.State state = service.getState();
        final TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
        if (state == null)
            statusMessage.setText(R.string.noActiveDownload);
        else
            statusMessage.setText("Downloading " + state.id);

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        //noinspection SimplifiableConditionalExpression
        progress.setProgress(state != null && !state.isError() ? state.getCompleteness() : 0);

        final TextView queue = (TextView) findViewById(R.id.queue);
        queue.setText(AedictApp.format(R.string.queuedForDownload, service.getDownloadQueue().toString()));

        final TextView progressText = (TextView) findViewById(R.id.progressText);
        progressText.setText(state == null ? "-" : state.isError() ? "Error downloading dictionary " + state.id + ": " + state.errorMsg : (state.downloaded + "kb / " + state.total + "kb"));

    }

    public static void launch(@NotNull Activity activity) {
        activity.startActivity(new Intent(activity, DownloadActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDictionaryList();
    }

    private void cleanup() {
        final File dictionaries = DictionaryFS.ROOT;
        final DialogUtils utils = new DialogUtils(this);
        // The size on disk is shown in kilobytes; deletion runs only after the user confirms, and
        // it holds DictionaryFS.LOCK so it can't overlap other code synchronized on that lock.
        utils.showYesNoDialog(AedictApp.format(R.string.deleteDictionaryFiles, MiscUtils.getLength(dictionaries) / 1024), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    synchronized (DictionaryFS.LOCK) {
                        MiscUtils.delete(dictionaries);
                    }
                } catch (IOException e) {
                    // A failed deletion is rethrown unchecked from the click handler, so neither
                    // the toast nor the refresh happens.
                    throw new RuntimeException(e);
                }
                AedictApp.toast("Dictionaries were deleted from " + dictionaries);
                refreshDictionaryList();
            }
        });
    }

    /**
     * Lists remote dictionaries; each item's tag is a Tag holding its status caption and its
     * upgradable flag.
     */
    public static class DictionaryListFragment extends CheckableListFragment<DictionaryMeta> {
        @NotNull
        @Override
        protected LoaderEx.LoaderImpl<DictionaryMeta> newLoader() {
            return new MyLoader();
        }

        @Override
        protected int getItemLayout() {
            return R.layout.simple_list_item_2;
        }

        @Override
        protected void show(@NotNull DictionaryMeta ref, @Nullable Object tag, @NotNull View listItemView, int position) {
            final TextView text1 = (TextView) listItemView.findViewById(R.id.text1);
            text1.setText(ref.dictionaryDisplayableName);
            final TextView text2 = (TextView) listItemView.findViewById(R.id.text2);
            // MyLoader stores a Tag for every item it returns, so the cast is expected to succeed.
            assert tag != null;
            text2.setText(((Tag) tag).caption);
            final TextView tagText = (TextView) listItemView.findViewById(R.id.tagText);
            tagText.setText(ref.copyright + " (" + ref.homepage + ")");
            listItemView.findViewById(R.id.tagEditBtn).setVisibility(View.GONE);
            listItemView.findViewById(R.id.tagColor).setVisibility(View.GONE);
            listItemView.findViewById(R.id.showNotepadBtn).setVisibility(View.GONE);
        }

        @Override
        protected void onEntryRefClick(@NotNull DictionaryMeta item) {
            // Clicking an entry queues that dictionary with the same true flag that update-all
            // uses.
            AedictApp.getDownloader().download(item.id, true);
        }

        public void refresh() {
            restartLoader();
        }

        private static class MyLoader implements LoaderEx.LoaderImpl<DictionaryMeta> {
            @NotNull
            @Override
            public LoaderEx.LoadableItems<DictionaryMeta> loadItemsInBackground(@Nullable AtomicBoolean canceled) throws CancellationException, Exception {
                ////////// SLOW CODE /////////////
                final DictionaryMeta.DictionaryMetaList remote = DictionaryFS.downloadMeta();
                // The remote listing is fetched before local metadata is read; each remote entry
                // is then classified against its local counterpart, looked up by id.
                final DictionaryMeta.DictionaryMetaList local = DictionaryFS.loadLocalMeta();
                final List<DictionaryMeta> upgrades = local.getUpgradable(remote);
                final List<DictionaryMeta> result = new ArrayList<>();
                final Map<DictionaryMeta, Tag> tags = new HashMap<>();
                int upgradableCount = 0;
                int newCount = 0;
                final DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                final Map<DictionaryMeta.DictionaryID, DictionaryMeta> localMap = local.toMap();
                // Only remote dictionaries are listed, so dictionaries present only locally don't
                // appear.
                for (final DictionaryMeta d : remote.dictionaries) {
                    String tag;
                    final DictionaryMeta locald = localMap.get(d.id);
                    boolean upgradable = false;
                    // Entries in the upgradable list get an "Upgradable from local date to remote
                    // date" caption, entries with no local copy get "Downloadable", and the rest
                    // "Up to date"; only the first case sets the flag read by getUpgradables.
                    // Sizes are in kilobytes, e.g. 2,560,000 bytes shows as 2500kb.
                    if (upgrades.contains(d)) {
                        tag = "Upgradable from " + dateTimeFormatter.format(locald.sourceIndexedAt) + " to " + dateTimeFormatter.format(d.sourceIndexedAt) + " (size " + (d.indexFilesSize / 1024) + "kb)";
                        ++upgradableCount;
                        upgradable = true;
                    } else if (locald == null) {
                        tag = "Downloadable (" + dateTimeFormatter.format(d.sourceIndexedAt) + ", size " + (d.indexFilesSize / 1024) + "kb)";
                        ++newCount;
                    } else {
                        tag = "Up to date";
                    }
                    tags.put(d, new Tag(tag, upgradable));
                    result.add(d);
                }
                log.info("Loaded new dictionary definitions: remote " + remote.dictionaries.size() + " local " + local.dictionaries.size() + " new=" + newCount + " upgradable=" + upgradableCount);
                // Sorted by DictionaryMeta's natural order; tags are keyed by the meta objects
                // themselves, so sorting leaves them attached.
                Collections.sort(result);
                return new LoaderEx.LoadableItems<>(result, tags);
            }
        }

        /**
         * Per-item status, shown as the item's second line and used to pick upgradable entries.
         */
        private static class Tag {
            public final String caption;
            public final boolean upgradable;

            private Tag(String caption, boolean upgradable) {
                this.caption = caption;
                this.upgradable = upgradable;
            }
        }

        @Override
        protected void handleLoaderError(@NotNull Throwable error) {
            new DialogUtils(getActivity()).showErrorDialog("Failed to download remote dictionary listing: " + error.getMessage());
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Enables multi-select with select-all and delete-selected actions.
            enableMultiSelect(new ActionModes<>(this).selectAll().deleteSelected(new ActionModes.OnDelete() {
                @Override
                public void delete(@NotNull final List<Integer> positions) {
                    try {
                        int count = 0;
                        DictionaryMeta.DictionaryMetaList local = DictionaryFS.loadLocalMeta();
                        // Only checked dictionaries present locally are deleted: each is marked
                        // deleted in the local metadata, the metadata file is rewritten, and then
                        // its directory is removed quietly. The file is written after every entry,
                        // so a failure partway leaves the earlier deletions recorded.
                        for (DictionaryMeta remoteMeta : getCheckedItems()) {
                            if (local.contains(remoteMeta.id)) {
                                local = local.markDeleted(remoteMeta.id);
                                final File localMetaFilename = DictionaryFS.getLocalMetaFilename();
                                Writables.write(local, localMetaFilename);
                                MiscUtils.deleteQuietly(DictionaryFS.getLocalDir(remoteMeta.id));
                                ++count;
                            }
                        }
                        AedictApp.toast(count + " dictionaries deleted");
                        // Reloads the list so the statuses reflect the rewritten local metadata.
                        refresh();
                    } catch (IOException ex) {
                        log.error("Failed to delete dictionary", ex);
                        new DialogUtils(getActivity()).showErrorDialog("Failed to delete dictionary: " + ex);
                    }
                }
            }).create());
        }

        @NotNull
        public Set<DictionaryMeta.DictionaryID> getUpgradables() {
            // Returns an empty set while the loader has produced no data yet.
            final LoaderEx.LoadableItems<DictionaryMeta> data = getData();
            final Set<DictionaryMeta.DictionaryID> set = new HashSet<>();
            if (data != null) {
                for (final Map.Entry<DictionaryMeta, ?> dictionaryMetaEntry : data.tags.entrySet()) {
                    if (((Tag) dictionaryMetaEntry.getValue()).upgradable) {
                        set.add(dictionaryMetaEntry.getKey().id);
                    }
                }
            }
            return set;
        }
    }
}
