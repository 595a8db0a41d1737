/*
 * Runs handwritten-kanji lookups in the background. search hands a MyLoader to the LoaderEx, whose
 * background call asks the stroke data for top matches under several match algorithms and joins
 * the distinct kanji into one string. The parsed stroke data sits in a static field shared by
 * every instance; it is loaded from the app assets on first use and dropped by clearCache or
 * close. Matching may be spread over a fixed pool of daemon threads, one per available processor.
 * Cancellation is checked through an AtomicBoolean inside the progress callbacks.
 */
package sk.quabevan.aedictkanjipadext;

import android.app.Application;

import com.leafdigital.kanji.KanjiInfo;
import com.leafdigital.kanji.KanjiList;
import com.leafdigital.kanji.KanjiMatch;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.AndroidUI;
import sk.quabevan.aedict.util.LoaderEx;
import sk.quabevan.aedict.util.Timing;
import sk.quabevan.aedict.util.UtilKt;
import sk.quabevan.aedict3.AedictApp;

public class Searcher implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(Searcher.class);
    private final LoaderEx loader = new LoaderEx(AedictApp.getLoader(), false, AndroidUI.INSTANCE);
    public static final String STROKES_BIN = "strokes-20160426.bin";

    private final Application app;
    private final ExecutorService worker;

    /**
     * Static, so the parsed data outlives any one Searcher; volatile, so a reference set by one
     * thread is seen by the others.
     */
    private static volatile KanjiList kanjiList;

    /**
     * When true, matching gets the worker pool and the core count; when false it gets a null pool
     * and a count of 1.
     */
    private static final boolean PARALLELIZE = true;
    private static final int availableProcessors = Runtime.getRuntime().availableProcessors();

    public Searcher(Application app) {
        this.app = app;
        log.info("Available cores: " + availableProcessors);
        // Daemon threads do not keep the process alive if close is never called.
        worker = Executors.newFixedThreadPool(availableProcessors, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                th.setName("Aedict-worker");
                th.setDaemon(true);
                return th;
            }
        });
    }

    /**
     * The asset stream is closed in the finally block even when parsing throws, and any
     * IOException is rethrown unchecked so callers need not declare it.
     */
    private synchronized KanjiList loadKanjiList() {
        try {
            long t0 = System.currentTimeMillis();
            InputStream bin = app.getAssets().open(STROKES_BIN);
            if (bin == null) {
                throw new RuntimeException("Failed to load strokes data, null input stream returned");
            }
            KanjiList kanjiList;
            try {
                kanjiList = KanjiList.parseBinary(bin);
            } finally {
                UtilKt.closeQuietly(bin);
            }
            log.info("Loaded kanjis in " + (System.currentTimeMillis() - t0) + "ms");
            return kanjiList;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forces the stroke data to load now, so the first search does not pay the parsing time.
     */
    public synchronized void prepareCache() {
        getKanjiList();
    }

    /**
     * Reads the static field once into a local, and parses and stores the data only when that
     * local is null.
     */
    private synchronized KanjiList getKanjiList() {
        KanjiList kanjiList = Searcher.kanjiList;
        if (kanjiList == null) {
            kanjiList = loadKanjiList();
            Searcher.kanjiList = kanjiList;
        }
        return kanjiList;
    }

    /**
     * After this, the next getKanjiList call parses the asset again.
     */
    public synchronized void clearCache() {
        kanjiList = null;
    }

    @Override
    public void close() throws IOException {
        // The steps run in order: close the loader, stop the pool taking new tasks, wait at most 5
        // seconds for running tasks, then drop the cached data. An interrupt during the wait is
        // only logged.
        UtilKt.closeQuietly(loader);
        worker.shutdown();
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for loader");
        }
        clearCache();
    }

    public void search(KanjiInfo query, boolean forceFuzzy1Out, boolean forceFuzzy2Out, LoaderEx.OnResultCallback<String, Void> callback) {
        loader.load(new MyLoader(query, forceFuzzy1Out, forceFuzzy2Out, this), callback);
    }

    public static class MyLoader implements LoaderEx.LoaderImpl<String, Void> {
        private final KanjiInfo query;
        private final boolean forceFuzzy1Out;
        private final boolean forceFuzzy2Out;
        private final Searcher searcher;

        public MyLoader(KanjiInfo query, boolean forceFuzzy1Out, boolean forceFuzzy2Out, Searcher searcher) {
            this.query = query;
            this.forceFuzzy1Out = forceFuzzy1Out;
            this.forceFuzzy2Out = forceFuzzy2Out;
            this.searcher = searcher;
        }

        @Override
        public LoaderEx.LoadableItems<String, Void> loadItemsInBackground(final AtomicBoolean canceled) throws CancellationException {
            // The whole result is one string, added as the only item.
            String kanjis = load(canceled, searcher.getKanjiList(), PARALLELIZE ? searcher.worker : null, PARALLELIZE ? availableProcessors : 1);
            LoaderEx.LoadableItems<String, Void> loadableItems = new LoaderEx.LoadableItems<>();
            loadableItems.getItems().add(kanjis);
            return loadableItems;
        }

        public String load(final AtomicBoolean canceled, KanjiList kanjiLists, ExecutorService worker, int availableProcessors) throws CancellationException {
            // Throwing from the progress hook stops a running getTopMatches as soon as the
            // canceled flag is set.
            final KanjiList.Progress progress = new KanjiList.Progress() {
                @Override
                public void progress() {
                    if (canceled.get()) {
                        throw new CancellationException();
                    }
                }
            };

            final List<KanjiMatch> allMatches = new ArrayList<>();
            final Timing t = new Timing("strict");
            final List<KanjiMatch> strictMatches = kanjiLists.getTopMatches(query, KanjiInfo.MatchAlgorithm.STRICT, progress, worker, availableProcessors);
            allMatches.addAll(strictMatches);
            t.mark("fuzzy");
            final List<KanjiMatch> fuzzyMatches = kanjiLists.getTopMatches(query, KanjiInfo.MatchAlgorithm.FUZZY, progress, worker, availableProcessors);
            allMatches.addAll(fuzzyMatches);
            t.mark("fuzzy-1out");
            // FUZZY_1OUT runs only for queries under 10 strokes unless it is forced, so a
            // 12-stroke query without the flag gets just the strict and fuzzy passes. FUZZY_2OUT
            // runs only when forced.
            if (query.getStrokeCount() < 10 || forceFuzzy1Out) {
                final List<KanjiMatch> fuzzy1outMatches = kanjiLists.getTopMatches(query, KanjiInfo.MatchAlgorithm.FUZZY_1OUT, progress, worker, availableProcessors);
                allMatches.addAll(fuzzy1outMatches);
            }
            t.mark("fuzzy-2out");
            if (forceFuzzy2Out) {
                final List<KanjiMatch> fuzzy2outMatches = kanjiLists.getTopMatches(query, KanjiInfo.MatchAlgorithm.FUZZY_2OUT, progress, worker, availableProcessors);
                allMatches.addAll(fuzzy2outMatches);
            }
            t.mark("sort");
            // Matches from all passes are sorted together by KanjiMatch's own ordering, so a kanji
            // found by several passes lands where its first sorted match falls.
            Collections.sort(allMatches);
            t.mark("merge");
            // The LinkedHashSet drops repeats but keeps first-seen order, so sorted matches A, B,
            // A give "AB".
            LinkedHashSet<String> kanjis = new LinkedHashSet<>(allMatches.size());
            for (KanjiMatch match : allMatches) {
                kanjis.add(match.getKanji().getKanji());
            }
            // The kanji count is only a starting capacity, and the builder grows if the strings
            // are longer.
            StringBuilder sb = new StringBuilder(kanjis.size());
            for (String kanji : kanjis) {
                sb.append(kanji);
            }
            log.debug("Search for " + query.getStrokeCount() + "-stroke kanji finished in " + t.finish() + ", result: " + sb.length() + " kanjis");
            return sb.toString();
        }

        @Override
        public String toString() {
            return "Searcher.MyLoader{" +
                    "strokes=" + query.getStrokeCount() +
                    ", forceFuzzy1Out=" + forceFuzzy1Out +
                    ", forceFuzzy2Out=" + forceFuzzy2Out +
                    '}';
        }
    }
}
