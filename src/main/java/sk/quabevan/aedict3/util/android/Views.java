/*
 * Static helpers for Android UI chores: routing intents to other apps, checking for companion
 * packages and offering to install them, showing and hiding the soft keyboard, reading and
 * clearing the clipboard, converting sizes, resolving theme attributes, walking fragment trees and
 * handing out view ids. Install checks lead to install(), which shows a yes/no dialog whose yes
 * button opens the package's store page. The two keyboard routines share the system
 * InputMethodManager. The second keeps a per-view map of queued show tasks so a hide can cancel
 * them, and it must run on the UI thread.
 */
package sk.quabevan.aedict3.util.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.ConfigActivity;
import sk.quabevan.aedict3.PurchaseActivityKt;
import sk.quabevan.aedict3.dict.DictUtilsKt;
import sk.quabevan.aedictkanjidrawpractice.KanjiDrawPracticeActivity;
import sk.quabevan.aedictkanjidrawpractice.util.android.KViewsKt;
import sk.quabevan.aedictkanjidrawpractice.util.android.Size;
import sk.quabevan.aedictkanjidrawpractice.util.android.SizeKt;

public class Views {
    /**
     * Colour matrix that maps each of red, green and blue to 255 minus its value and leaves alpha
     * as it is; for example a red of 200 becomes -200 + 255 = 55.
     */
    public static final ColorFilter INVERSE = new ColorMatrixColorFilter(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    });

    /**
     * Multiplies each colour channel by 0x40 out of 0xff, about a quarter, so a white pixel
     * becomes 0x404040; the opaque source alpha leaves the pixel's alpha unchanged.
     */
    public static final ColorFilter DARKEN = new PorterDuffColorFilter(0xff404040, PorterDuff.Mode.MULTIPLY);

    private static final Logger log = LoggerFactory.getLogger(Views.class);

    /**
     * Starts intent i from activity a; openWith is both the label in the log and snack messages
     * and the chooser title. With no matching activity the user only gets a snack. With several
     * matches and alwaysAsk set a chooser is forced; otherwise Android resolves the intent itself.
     */
    public static void sendTo(final Activity a, final Intent i, String openWith, boolean alwaysAsk) {
        Check.requireNotNull(openWith);

        PackageManager p = a.getPackageManager();
        List<ResolveInfo> l = p.queryIntentActivities(i, 0);
        if (l.isEmpty()) {
            log.info("Cannot perform '" + openWith + "': no Android application is installed which can handle this action");
            SnackKt.snack("Cannot perform '" + openWith + "': no Android application is installed which can handle this action");
            return;
        }
        // The single-target case is only logged; it still falls through to the plain startActivity
        // below.
        if (l.size() == 1) {
            log.info("'" + openWith + "': only one target available, sending to " + toString(a, l.get(0), true));
        }
        if (l.size() > 1 && alwaysAsk) {
            log.info(openWith + ": got " + l.size() + " listeners; alwaysPick=" + alwaysAsk + ", forcing showing of the chooser dialog");
            a.startActivity(Intent.createChooser(i, openWith));
        } else {
            log.info(openWith + ": got " + l.size() + " listeners; alwaysPick=" + alwaysAsk + ", starting the intent and letting Android take care of it");
            a.startActivity(i);
        }
    }

    /**
     * Builds a log label for a resolved target: the application label, plus the component class
     * and name when printComponentName is set, e.g. Label{ActivityInfo:pkg.MainActivity}. It uses
     * activityInfo first, then serviceInfo, and returns "?" when neither is set.
     */
    private static String toString(Activity a, ResolveInfo info, boolean printComponentName) {
        ComponentInfo i = info.activityInfo != null ? info.activityInfo : info.serviceInfo;
        if (i == null) return "?";

        String r = "" + a.getPackageManager().getApplicationLabel(i.applicationInfo);
        return printComponentName ? r + "{" + i.getClass().getSimpleName() + ":" + i.name + "}" : r;
    }

    /**
     * Counts activities for an intent whose action is extraString. MATCH_DEFAULT_ONLY limits this
     * to activities accepting CATEGORY_DEFAULT, so the count can be smaller than the list sendTo
     * queries with flag 0.
     */
    public static int getIntentListenerCount(Activity c, String extraString) {
        Intent i = new Intent(Check.requireNotNull(extraString));
        return c.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size();
    }

    public static boolean isInstalledOrInstallAedictOCR(Activity context) {
        return isInstalledOrInstall(context, "sk.quabevan.aedictocr", "Aedict OCR");
    }

    /**
     * Checks against the application context and offers no install dialog, unlike
     * isInstalledOrInstall.
     */
    public static boolean isInstalledKanjipadExt() {
        return isInstalled(AedictApp.getApp(), "sk.quabevan.aedictkanjipadext");
    }

    public static boolean isInstalledKanjiDrawPractice(Activity context) {
        return AedictApp.isAedictUltimate();
    }

    /**
     * The launch is passed as the callback to aedictUltimate; the cast requires context to be a
     * FragmentActivity.
     */
    public static void showKanjiDrawPractice(final Activity context, final char kanji) {
        PurchaseActivityKt.aedictUltimate((FragmentActivity) context, "Animated Kanji", new Function0<Unit>() {
            @Override public Unit invoke() {
                KanjiDrawPracticeActivity.launch(context, kanji, true);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so reaching the return
     * means the package is installed.
     */
    private static boolean isInstalled(Context context, String aPackage) {
        try {
            context.getPackageManager().getPackageInfo(aPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns false right after showing the install dialog, without waiting for the user's answer,
     * so a later call is needed to see a newly installed package.
     */
    private static boolean isInstalledOrInstall(Activity context, String aPackage, String appName) {
        Check.requireNotNull(aPackage);
        if (!isInstalled(context, aPackage)) {
            install(context, aPackage, appName);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The ConfigActivity branch picks the DialogUtils constructor overload for that type; any
     * other context must be a FragmentActivity or the cast fails. Only the yes button has a
     * handler, which opens the package's Google Play page.
     */
    private static void install(final Activity context, final String aPackage, String appName) {
        log.info((appName + " (" + aPackage + ") not installed, offering to install"));
        DialogUtils dialogUtils;
        if (context instanceof ConfigActivity){
            dialogUtils = new DialogUtils((ConfigActivity)context);
        }else {
            dialogUtils = new DialogUtils((FragmentActivity) context);
        }
        dialogUtils.showYesNoDialog("App not installed", "The application '" + appName + "' needs to be installed. Would you like to install it now?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sk.quabevan.aedictkanjidrawpractice.util.android.KViewsKt.openGooglePlay(context, aPackage);
            }
        });
    }

    /**
     * Resolves the activity from the view's context first, then from the app's current activity;
     * the activity is only used when isActivityRecreating is set.
     */
    public static void setSoftKeyboardVisible(boolean visible, View view, Activity c, boolean isActivityRecreating) {
        if (c == null && (view.getContext() instanceof Activity)) {
            c = (Activity) view.getContext();
        }

        if (c == null) {
            c = AedictApp.getCurrentActivity();
        }
        log.warn("Setting soft keyboard visibility to " + visible);
        InputMethodManager manager = (InputMethodManager) AedictApp.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (visible) {
            // toggleSoftInput flips the keyboard state. When the manager reports being active and
            // the activity is not being recreated, the keyboard is left alone rather than toggled.
            if (!isActivityRecreating && manager.isActive()) {
                log.warn("Soft keyboard already visible and not activity possibly starting, doing nothing");
            } else {
                manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // During recreation the window's soft input mode is also set, so the requested visible or
        // hidden state applies to the window.
        if (isActivityRecreating) {
            c.getWindow().setSoftInputMode(visible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Show tasks still queued on each view, keyed by view identity rather than equals(); put
     * replaces, so there is at most one entry per view.
     */
    private static final Map<View, Runnable> pendingRunnables = new IdentityHashMap<View, Runnable>();

    /**
     * Showing is posted to the view's queue, so it runs after work already queued there. Hiding
     * happens at once, and it first cancels a queued show for that view so that a show requested
     * just before the hide cannot reopen the keyboard.
     */
    public static void setSoftKeyboardVisible2(boolean visible, final View view) {
        sk.quabevan.aedictkanjidrawpractice.util.android.KViewsKt.checkUIThread();
        if (visible) {
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    // The task drops its own map entry first, so the map does not keep views whose
                    // task has already run.
                    pendingRunnables.remove(view);
                    InputMethodManager m = (InputMethodManager) AedictApp.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (m != null) {
                        HIDDEN_METHOD_INVOKER.showSoftInputUnchecked(m, view, 0);
                    }

                }
            };
            pendingRunnables.put(view, showRunnable);
            view.post(showRunnable);
        } else {
            Runnable runnable = pendingRunnables.remove(view);
            if (runnable != null) {
                view.removeCallbacks(runnable);
            }
            InputMethodManager m = (InputMethodManager) AedictApp.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (m != null) m.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A single shared reflector; the method lookup runs once, when Views is initialised.
     */
    static final AutoCompleteTextViewReflector HIDDEN_METHOD_INVOKER =
            new AutoCompleteTextViewReflector();

    /**
     * Calls InputMethodManager's showSoftInputUnchecked(int, ResultReceiver) when reflection finds
     * it, otherwise the public showSoftInput(View, int).
     */
    private static class AutoCompleteTextViewReflector {
        private Method showSoftInputUnchecked;

        AutoCompleteTextViewReflector() {
            try {
                // getMethod finds only public methods. On failure the field stays null and every
                // call takes the fallback.
                showSoftInputUnchecked = InputMethodManager.class.getMethod(
                        "showSoftInputUnchecked", int.class, ResultReceiver.class);
                showSoftInputUnchecked.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // The method couldn't be found; showSoftInput() is used instead.
            }
        }

        void showSoftInputUnchecked(InputMethodManager imm, View view, int flags) {
            if (showSoftInputUnchecked != null) {
                try {
                    // Passes the flags and a null ResultReceiver; the view is not an argument of
                    // this call.
                    showSoftInputUnchecked.invoke(imm, flags, null);
                    return;
                } catch (Exception e) {
                    // Failed; just fall through to the default call.
                    log.info("Failed to invoke showSoftInputUnchecked()", e);
                }
            }
            // Reached when the method was not found or its invocation threw.
            imm.showSoftInput(view, flags);
        }
    }


    /**
     * The package of the external Kanji Draw application, which hands the drawn kanji back through
     * the clipboard.
     */
    private static final String KANJIDRAW_PACKAGE = "com.kanjidraw";

    /**
     * Returns the intent that starts Kanji Draw, or null when it is not installed; then a dialog
     * offers to install it.
     */
    public static Intent installKanjiDrawIfMissing(Activity a) {
        Intent i = a.getPackageManager().getLaunchIntentForPackage(KANJIDRAW_PACKAGE);
        if (i == null) {
            install(a, KANJIDRAW_PACKAGE, "Kanji Draw");
        }
        return i;
    }

    public static String getClipboard(Activity a) {
        return KViewsKt.getTextSafe(KViewsKt.getClipboardManager2(a));
    }

    public static void clearClipboard(Activity a) {
        // Clears by replacing the primary clip with an empty plain-text clip.
        KViewsKt.getClipboardManager2(a).setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * Asks which text form of the entries to copy.
     */
    public static void copyToClipboard(FragmentActivity a, EntryRef.EntryRefList entries) {
        DictUtilsKt.copyToClipboard(a, entries.getRefs());
    }

    public static void checkUIThread() {
        KViewsKt.checkUIThread();
    }

    public static void checkNotUIThread() {
        KViewsKt.checkNotUIThread();
    }

    public static int convertDpToPixel(int dp, Context c) {
        // Scales by display density and truncates toward zero; e.g. 10 dp at density 2.75 gives
        // 27.5, returned as 27.
        return (int) (dp * c.getResources().getDisplayMetrics().density);
    }

    public static int getWidthDp(Context c) {
        return KViewsKt.getDisplayWidthDp(c);
    }

    /**
     * Returns the resource (such as a drawable) that the theme's attribute points to.
     */
    public static int resolveAttributeResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // The true argument resolves references, so an attribute that points to another attribute
        // yields the final resource id. An unresolvable attribute throws instead of returning 0.
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException(attr + " is not resolvable");
        }
        return value.resourceId;
    }

    /**
     * The size of a view that wants the desired size, within the measure specs.
     */
    public static Point onMeasure(int widthMeasureSpec, int heightMeasureSpec, int desiredWidth, int desiredHeight) {
        Size size = SizeKt.measureSize(widthMeasureSpec, heightMeasureSpec, desiredWidth, desiredHeight);
        return new Point(size.getWidth(), size.getHeight());
    }

    /**
     * The size of a view that takes all the room the measure specs give.
     */
    public static Point onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the spec sizes themselves to measureSize as the desired width and height.
        return onMeasure(widthMeasureSpec, heightMeasureSpec, View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * The fragment's child fragments.
     */
    public static List<Fragment> getFragments(Fragment f) {
        return f.getChildFragmentManager().getFragments();
    }

    /**
     * The fragments of the manager, with their child fragments at any depth.
     */
    public static List<Fragment> getAllFragments(FragmentManager fm) {
        // Depth-first pre-order: each fragment comes before its children, e.g. A, A's child A1,
        // then B.
        List<Fragment> result = new ArrayList<Fragment>();
        for (Fragment f : fm.getFragments()) {
            result.add(f);
            result.addAll(getAllFragments(f.getChildFragmentManager()));
        }
        return result;
    }

    /**
     * Next id to hand out; starts at 1 and stays within 1 to 0x00FFFFFF.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in id.
     * Will return a value unique by the sNextGeneratedId AtomicInteger
     * 24-bit UNIQUE value that do not match on two different IDs.
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread advanced the counter between get and
        // compareAndSet, the loop retries with the new value, so no two callers get the same id.
        // At 0x00FFFFFF, for example, that value is returned and the counter is reset to 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // Clamp to the 24-bit range.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
