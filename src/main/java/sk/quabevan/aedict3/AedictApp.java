/*
 * Acts as the process-wide Android Application: it builds the app's shared services once at
 * startup and hands them out through static accessors. onCreate sets the static app reference and
 * registers for preference changes, applying them once. It then opens the user-data store, creates
 * two executors, the downloader, file storage, TTS and backup services, and installs lifecycle
 * callbacks that track activities. Later preference edits flow through
 * onSharedPreferenceChanged(String), which can reset fonts, the notification, the dictionary root,
 * eviction, the update-check schedule or the user-data store. The store is only ever swapped
 * through synchronized closeUserData/initializeUserData pairs, and onTerminate shuts services
 * down, waits on both executors, then closes the store.
 */
package sk.quabevan.aedict3;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.iharder.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.HandroidLoggerAdapter;

import sk.quabevan.aedict.dict.download.DictionaryFS;
import sk.quabevan.aedict.search.impl.LuceneCache;
import sk.quabevan.aedict.userdatastorage.UserDataDB;
import sk.quabevan.aedict.util.AndroidUI;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.LoaderEx;
import sk.quabevan.aedict.util.Timing;
import sk.quabevan.aedict.util.UtilKt;
import sk.quabevan.aedict3.cloud.AutomaticBackupService;
import sk.quabevan.aedict3.cloud.BackupStorage;
import sk.quabevan.aedict3.cloud.FileStorage;
import sk.quabevan.aedict3.cloud.Synchronizer;
import sk.quabevan.aedict3.cloud.UserDataFS;
import sk.quabevan.aedict3.dict.download.AndroidDownloaderService;
import sk.quabevan.aedict3.dict.download.DictionaryDownloadActivity;
import sk.quabevan.aedict3.dict.download.DownloaderService;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.KConfig;
import sk.quabevan.aedict3.util.KanjiPadAnalyzer;
import sk.quabevan.aedict3.util.MiscUtilsKt;
import sk.quabevan.aedict3.util.ProgressActivity;
import sk.quabevan.aedict3.util.WeakIdentitySet;
import sk.quabevan.aedict3.util.android.InAppPurchases;
import sk.quabevan.aedict3.util.android.JpTextView;
import sk.quabevan.aedict3.util.android.Snack;
import sk.quabevan.aedict3.util.android.SnackKt;
import sk.quabevan.aedict3.util.android.TTS;
import sk.quabevan.aedict3.util.android.Views;
import sk.quabevan.aedictkanjidrawpractice.util.android.KViewsKt;
import sk.quabevan.android.DirUtils;

/**
 * Registered as its own preference listener in onCreate; most services live in volatile fields
 * created there and are reached through static getters that go via getApp().
 */
public class AedictApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	/** Read by Kotlin as AedictApp.config; set by getConfig(). */
	public static Config config;
	/**
	 * AEDICT_ONLINE_REST appends the API path to this base.
	 */
	private static final String AEDICT_ONLINE = "https://jpdict-sync.example";
    public static final String AEDICT_ONLINE_REST = AEDICT_ONLINE + "/api";
    /**
     * Assigned near the start of onCreate; getApp() throws until then, so every static accessor
     * below requires onCreate to have run.
     */
    public static AedictApp app;
	private static File tmp;
    private volatile ExecutorService loader;
    private volatile LoaderEx loaderEx;
    private volatile TTS tts;
    private volatile DownloaderService ds;
    private volatile FileStorage fs;
    private volatile AutomaticBackupService abs;
    private volatile BackupStorage backups;
    public InAppPurchases iap;
    /**
     * Built with the no-argument Handler constructor in the static initializer, so it is bound to
     * the Looper of the thread that first loads this class; postUI, callUI and the update checker
     * all post through it.
     */
    public static final Handler handler;
    private static final Logger log;


	static {
		// Adapter settings are set before LoggerFactory.getLogger so the logger is created with
		// them already in place.
		HandroidLoggerAdapter.DEBUG = false;
		HandroidLoggerAdapter.ANDROID_API_LEVEL = android.os.Build.VERSION.SDK_INT;
		HandroidLoggerAdapter.APP_NAME = "Aedict";
		handler = new Handler();
		log = LoggerFactory.getLogger(AedictApp.class);
	}

	/**
	 * A single daemon thread, so jobs from submitBgjob run one at a time in submission order.
	 */
	private volatile ExecutorService bgjobs;

    /**
     * While true, a change to userDataStorageType is not acted on by the preference listener.
     */
    public static boolean configActivityCreated;

    public static UserDataDB getUserData() {
        return userData;
    }

	@Override
	public void onCreate() {
		final Timing timing = new Timing("onCreate");

		super.onCreate();


        app = this;

        timing.mark("crashlytics");
        timing.mark("devdetect");
        log.info(KViewsKt.isAmazon(this) ? "Running on Amazon device" : KViewsKt.isBlackberry() ? "Running on Blackberry device" : "Running on ordinary Android device");

        timing.mark("prefs");
		// Registration makes later edits reach onSharedPreferenceChanged(String); the call below
		// passes a null key, so every branch that tests key == null runs once now.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		onSharedPreferenceChanged(); // initialize the values
		
		timing.mark("iap");
		iap = new InAppPurchases();

		timing.mark("setRoot");
		FileStorage.setRoot(new File(Environment.getExternalStorageDirectory(), "aedict3"), new File(getApp().getFilesDir(), "filestorage").getAbsoluteFile());

        timing.mark("open-database");
        initializeUserData();
        log.info("User Data backend: " + userData);

		timing.mark("start-services");
		// Daemon so this thread alone never keeps the process's JVM alive.
		bgjobs = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				final Thread t = new Thread(r);
				t.setName("Aedict-bgjobs");
				t.setDaemon(true);
				return t;
			}
		});
        loader = LoaderEx.createExecutor();
		ds = new DownloaderService();
		// The foreground service, with its notification, runs while dictionaries download.
		ds.setOnBusy(busy -> {
			postUI(() -> {
				final Intent service = new Intent(this, AndroidDownloaderService.class);
				if (busy) ContextCompat.startForegroundService(this, service); else stopService(service);
			});
			return Unit.INSTANCE;
		});
		fs = new FileStorage();
		tts = new TTS(handler);
		abs = new AutomaticBackupService(handler);
		backups = new BackupStorage();

		// The startup preference pass skipped autoEvict because fs was still null then, so it is
		// applied here explicitly.
		getFS().setAutoEvict(getConfig().isAutoEvict());
		loaderEx = new LoaderEx(loader, false, AndroidUI.INSTANCE);

		log.info("AedictApp started in " + timing.finish());

        // Keeps currentActivity (last created) and startedActivities (started but not yet stopped)
        // up to date for the static helpers below.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // With a dark theme, the contextual action bar is painted near-black.
                if (activity instanceof AppCompatActivity && !getConfig().isLightTheme()) {
                    View v = activity.findViewById(R.id.action_context_bar);
                    v.setBackgroundColor(0xff111111);
                }
                // Held weakly so a finished activity can still be collected.
                currentActivity = new WeakReference<Activity>(activity);
                // Re-applied on both create and start so a changed keep-screen-on setting reaches
                // the next activity shown.
                keepScreenOn(activity);
            }

            @Override public void onActivityStarted(Activity activity) {
                keepScreenOn(activity);
                startedActivities.add(activity);
                updateKViews();
            }

            @Override public void onActivityResumed(Activity activity) {
                Synchronizer.INSTANCE.onActivityResumed(activity);
            }

            @Override public void onActivityPaused(Activity activity) {
                Synchronizer.INSTANCE.onActivityPaused(activity);
            }

            @Override public void onActivityStopped(Activity activity) {
                startedActivities.remove(activity);
                updateKViews();
            }

            // Whatever getRandomItem picks is cached in startedActivity and passed to KViews as a
            // soft reference; both become null once no activity is started.
            private void updateKViews() {
                final Activity activity = startedActivities.getRandomItem();
                startedActivity = activity;
                KViewsKt.setCurrentResumedActivity(activity == null ? null : new SoftReference<Activity>(activity));
            }

            @Override public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
	}

	/** A started activity, or null when none is started; read by Kotlin as AedictApp.startedActivity. */
	public static Activity startedActivity;

	/**
	 * Reads the set afresh rather than the cached startedActivity field, so with several started
	 * activities the two may differ.
	 */
	public static Activity getStartedActivity() {
        return startedActivities.getRandomItem();
    }

    @Override
	public void onTerminate() {
		// shutdownNow interrupts running jobs, and the other services are closed before waiting;
		// the user-data store is closed only after both waits of up to 5 s each.
		bgjobs.shutdownNow();
        loader.shutdownNow();
        UtilKt.closeQuietly(loaderEx);
        UtilKt.closeQuietly(ds);
        UtilKt.closeQuietly(tts);
        UtilKt.closeQuietly(abs);
        UtilKt.closeQuietly(LuceneCache.INSTANCE);

		try {
			bgjobs.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Interrupted while waiting for bgjobs");
		}
		try {
            loader.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
            log.warn("Interrupted while waiting for loader");
        }
        closeUserData(false);
        Synchronizer.INSTANCE.close();
        super.onTerminate();
	}

    /**
     * Closes the store with nuke=true. For the UMN type it throws if the database file still
     * exists, and only then opens a fresh store of the configured type.
     */
    public synchronized void nukeUserData() {
        log.warn("NUKING USER DATA");
        closeUserData(true);
        if (getConfig().getUserDataStorageType() == KConfig.StorageType.UMN && KConfig.StorageType.UMN.getUMNDBPath().exists()) {
            throw new RuntimeException(KConfig.StorageType.UMN.getUMNDBPath() + " exists!");
        }
        initializeUserData();
    }

    /**
     * The synchronizer is stopped before the store it works on is closed; when userData is already
     * null, the store part is skipped.
     */
    private synchronized void closeUserData(boolean nuke) {
        Synchronizer.INSTANCE.stop();
        if (userData != null) {
            userData.close(nuke);
            userData = null;
        }
    }

    /**
     * Does nothing while a store is open, so switching types needs closeUserData first. The type
     * is recorded so onUserDataStorageTypeChanged can tell whether it changed.
     */
    private synchronized void initializeUserData() {
        log.info("Reinit user data");
        if (userData == null) {
            final KConfig.StorageType t = getConfig().getUserDataStorageType();
            userDataStorageType = t;
            userData = t.createUserData();
            log.info("UserData is now " + userData);
        }
    }

    /**
     * Null between closeUserData and initializeUserData.
     */
    public static volatile UserDataDB userData;
    private volatile KConfig.StorageType userDataStorageType;

	/**
	 * Finds the system temp directory once by creating a throwaway temp file, keeping its parent
	 * and deleting the file. Each call then deletes and recreates a subdirectory named after the
	 * class's simple name, so callers always get an empty directory and a repeat call for the same
	 * class wipes the earlier contents.
	 */
	public static synchronized File tmpdir(Class<?> c) throws IOException {
		if (tmp == null) {
			File f = File.createTempFile("foo", "bar").getAbsoluteFile();
			tmp = f.getParentFile();
			DirUtils.deleteNonRecQuietly(f);
		}
		File f = new File(tmp, c.getSimpleName());
		DirUtils.deleteRecursively(f);
		DirUtils.mkdir(f);
		return f;
	}

    /**
     * The exception is created at submit time to capture the caller's stack; on failure the job's
     * throwable becomes its cause, so the log shows both places. With failMsg "Failed to check for
     * dictionary updates" and a cause message "timeout", the snack reads "Failed to check for
     * dictionary updates: timeout". The rethrow makes Future.get report the failure.
     */
    public static Future<Void> submitBgjob(final String failMsg, final Callable<?> callable) {
        final RuntimeException origin = new RuntimeException(failMsg);
        return getApp().bgjobs.submit(new Callable<Void>() {
            @Override public Void call() throws Exception {
                try {
                    callable.call();
                    return null;
                } catch (Throwable t) {
                    origin.initCause(t);
                    log.error(failMsg, origin);
                    Snack.Companion.snack(failMsg + ": " + t.getMessage());
                    throw new RuntimeException(t);
                }
            }
        });
    }
	
	public static TTS tts() {
		return getApp().tts;
	}
	
	public static DownloaderService getDownloader() {
		return getApp().ds;
	}

	public static FileStorage getFS() {
		return getApp().fs;
	}

	/**
	 * Always queued, even when already on the handler's thread, so r runs later rather than
	 * inline.
	 */
	public static void postUI(Runnable r) {
		Check.requireNotNull(r);
		handler.post(r);
		}

    /**
     * On the UI thread the callable runs inline, with any exception wrapped in RuntimeException.
     * Elsewhere it is posted and the caller blocks on the latch. countDown sits after the
     * try/catch, so the latch is released even when the callable throws. The throwable is then
     * rethrown wrapped on the calling thread. A false result from post means the looper is
     * quitting.
     */
    public static <T> T callUI(final Callable<T> callable) throws InterruptedException {
        Check.requireNotNull(callable);
        if (KViewsKt.isUIThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<T> result = new AtomicReference<>();
            final AtomicReference<Throwable> failure = new AtomicReference<>();
            if (!handler.post(new Runnable() {
                @Override public void run() {
                    try {
                        result.set(callable.call());
                    } catch (Throwable t) {
                        failure.set(t);
                    }
                    latch.countDown();
                }
            })) {
                throw new IllegalStateException("Invalid state: unexpected: handler exiting?");
            }
            latch.await();
            final Throwable f = failure.get();
            if (f != null) {
                throw new RuntimeException(f);
            }
            return result.get();
        }
    }

    public static AedictApp getApp() {
		if (app == null) {
			throw new IllegalStateException("Not yet initialized");
		}
		return app;
	}

	/**
	 * Created lazily on first use from the Application context, so it throws the same
	 * IllegalStateException as getApp() before onCreate.
	 */
	public static Config getConfig() {
		if (config == null)
			config = new Config(getApp());
		return config;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		onSharedPreferenceChanged(key);
	}

	private void onSharedPreferenceChanged() {
		onSharedPreferenceChanged(null);
	}

	/**
	 * A null key means "apply everything", as in the startup call. For example, a location of
	 * /sdcard gives a dictionary root of /sdcard/aedict3/dictionaries. recentEntriesLength and
	 * userDataStorageType act only on a real key, because they need an open store or a running
	 * app. The fs null check covers the startup pass, which runs before fs is built.
	 */
	private synchronized void onSharedPreferenceChanged(String key) {
		if (key == null || key.equals("customJPFont") 
				|| key.equals("customJPFontLargeCharacters")
				|| key.equals("dontUseJPFont")) {
			JpTextView.Companion.invalidateFont();
		}
		final Config config = getConfig();
		if (key == null || key.equals("alwaysAvailable") || key.equals("isOpenWOTD"))
			AedictNotification.INSTANCE.setVisible(getConfig().isAlwaysAvailable());
		if (key == null || key.equals("DictionarySdcardLocation")) {
			File parent = new File(config.getDictionarySdcardLocation());
			parent = new File(parent, SDCARD_DIR_AEDICT);
			DictionaryFS.ROOT = new File(parent, "dictionaries");

			log.info("Storing the dictionaries to the following path: " + DictionaryFS.ROOT);
		}
		if (key != null && key.equals("recentEntriesLength")) {
			getUserData().getRecentlyViewed().preserveNewest(config.getRecentEntriesCount());
		}
		if (key == null || key.equals("checkForDictionaryUpdatesEachDays")) {
            rescheduleDictionaryUpdateChecker();
        }
        if (getApp().fs != null) {
            if (key == null || key.equals("autoEvict")) {
                getFS().setAutoEvict(config.isAutoEvict());
            }
        }

        if (key != null && key.equals("userDataStorageType") && !configActivityCreated) {
            onUserDataStorageTypeChanged();
        }

        // Only the EmbeddedDB store is reopened so it picks up the new sync setting; other storage
        // types just log the change.
        if (key != null && key.equals("aedictOnlineSync")) {
            if (config.getUserDataStorageType() != KConfig.StorageType.EmbeddedDB) {
                log.error("Aedict Online sync changed but ignoring for " + config.getUserDataStorageType());
            } else {
                closeUserData(false);
                initializeUserData();
            }
        }
    }

    /**
     * Copies everything from the file-based UserDataFS into the currently open store, then shows a
     * dialog. That dialog's callback finishes any started ConfigActivity or ProgressActivity.
     */
    private static class CopyToCBL implements Function0<Unit>, Serializable {
        @Override
        public Unit invoke() {
            log.info("Starting migration to the DB");
            final UserDataDB userData = AedictApp.getUserData();
            userData.copyFrom(UserDataFS.INSTANCE);
            Snack.Companion.dialog("Your data has been migrated to the database. Thank you. Please do not switch back to the File-based storage or you will lose new data.",
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            for (Activity activity : startedActivities.getKeys()) {
                                if (activity instanceof ConfigActivity || activity instanceof ProgressActivity)
                                    activity.finish();
                            }
                            return null;
                        }
                    });
            return Unit.INSTANCE;
        }
    }

	/**
	 * Compares the configured type with the type the store was opened with. On a change the old
	 * store is closed, and it is nuked unless it was File-based, so file data stays for the copy.
	 * For example, File to EmbeddedDB closes without nuking, reopens and runs CopyToCBL.
	 * EmbeddedDB to File nukes the database and copies nothing. For any non-File type the store is
	 * closed and reopened once more, open config screens are finished, and the copy runs behind a
	 * progress message.
	 */
	synchronized void onUserDataStorageTypeChanged() {
        final KConfig.StorageType st = AedictApp.getConfig().getUserDataStorageType();
        if (st != userDataStorageType) {
            closeUserData(userDataStorageType != KConfig.StorageType.File);
        }
        initializeUserData();
        if (st != KConfig.StorageType.File) {
            closeUserData(false);
            initializeUserData();
            for (Activity activity : startedActivities.getKeys()) {
                if (activity instanceof ConfigActivity)
                    ((Activity) activity).finish();
            }
            MiscUtilsKt.asyncWithActivity(getCurrentActivity(), "Copying data to the database, please wait", new CopyToCBL());
        }
    }

    /**
     * Posted on the handler, but the network work runs in bgjobs. Nothing is checked during the
     * initial download. A non-empty upgradable list either auto-launches the download screen, when
     * auto-update is on and an activity is started, or offers an Update snack.
     */
    private final Runnable dictionaryUpdateChecker = new Runnable() {
        @Override public void run() {
            submitBgjob("Failed to check for dictionary updates", new Callable<Object>() {
                @Override public Object call() throws Exception {
                    try {
                        if (!WelcomeActivity.isInitialDownload()) {
                            if (!DictionaryFS.loadLocalMeta()
                                    .getUpgradable(DictionaryFS.downloadMeta(DownloaderService.downloadAllowedCommercialDicts()))
                                    .isEmpty()) {
                                if (getConfig().isAutoDictionaryUpdate() && getStartedActivity() != null) {
                                    DictionaryDownloadActivity.launch(getStartedActivity(), true);
                                } else {
                                    SnackKt.snack("There are dictionary updates, please head to Settings")
                                            .action("Update", new View.OnClickListener() {
                                                @Override public void onClick(View v) {
                                                    DictionaryDownloadActivity.launch(getStartedActivity(), true);
                                                }
                                            });
                                }
                            } else {
                                SnackKt.snack("Dictionaries are up-to-date");
                            }
                        }
                    } finally {
                        try {
                            getConfig().markCheckedForDictionaryUpdates();
                            rescheduleDictionaryUpdateChecker();
                        } catch (Throwable t) {
                            log.error("Failed to reschedule dictionary update checks", t);
                        }
                    }
                    return null;
                }
            });
        }
    };

	/**
	 * Removing pending callbacks first keeps at most one check queued. A null delay disables
	 * checks, and the delay is in milliseconds, shown in seconds in the log.
	 */
	private synchronized void rescheduleDictionaryUpdateChecker() {
        handler.removeCallbacks(dictionaryUpdateChecker);
        final Long delay = getConfig().getCheckForDictionaryUpdatesDelay();
        if (delay != null) {
            handler.postDelayed(dictionaryUpdateChecker, delay);
            log.info("Dictionary updates will be checked in " + (delay / 1000) + " seconds");
        } else {
            log.info("Dictionary updates will not be checked");
        }
	}

    /**
     * The library's checked IOException is rethrown unchecked, with the input text in the message.
     */
    public static byte[] base64Decode(String base64) {
        try {
            return Base64.decode(base64);
        } catch (IOException e) {
            throw new RuntimeException("Failed to decode: " + base64, e);
        }
    }

    public static String base64Encode(byte[] x) {
        return Base64.encodeBytes(x);
    }

    public static void preActivityCreate(Activity a) {
        getConfig().applyTheme(a);
    }

    /* the activities which are currently started */
    private static final WeakIdentitySet<Activity> startedActivities = new WeakIdentitySet<>();

    private static WeakReference<Activity> currentActivity;

    /**
     * The flag is both added and cleared, so turning the setting off also takes effect.
     */
    private static void keepScreenOn(Activity activity) {
        if (getConfig().isKeepScreenOn()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Null before any activity has been created, or after the last one created has been collected.
     */
    public static Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Drops the file-storage and KanjiPad caches to free memory.
     */
    @Override public void onLowMemory() {
        super.onLowMemory();
        getFS().invalidateCache();
        KanjiPadAnalyzer.Companion.get().onLowMemory();
    }

    public static LoaderEx getGSHLoader() {
        return getApp().loaderEx;
    }

    public static Executor getLoader() {
        return getApp().loader;
    }

    /**
     * Depends on iap, which onCreate assigns.
     */
    public static boolean isAedictUltimate() {
        return getApp().iap.isAedictUltimate();
    }

    /**
     * Sits between the chosen dictionary location and the dictionaries folder in
     * DictionaryFS.ROOT.
     */
    public static final String SDCARD_DIR_AEDICT = "aedict3";

    public static Logger getLog() {
        return log;
    }

    public static final String version = "3.50.25";

    public static String getVersion() {
        return version;
    }

    public static void toast(CharSequence text) {
        SnackKt.toast(text);
    }

    /**
     * Posted to the handler, so it may be called from any thread.
     */
    public static void toastShort(final CharSequence text) {
        postUI(new Runnable() {
            @Override public void run() {
                Toast.makeText(getApp(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up the string resource and fills its format arguments from args.
     */
    public static String format(int resId, Object... args) {
        return getApp().getString(resId, args);
    }

    /**
     * Shows the theme's icon for the given attribute in the action bar.
     */
    public static void postActivityCreate(AppCompatActivity a, int iconAttr) {
        a.getSupportActionBar().setIcon(Views.resolveAttributeResourceId(a, iconAttr));
    }

    public static AutomaticBackupService getABS() {
        return getApp().abs;
    }

    public static BackupStorage getBackups() {
        return getApp().backups;
    }

}
