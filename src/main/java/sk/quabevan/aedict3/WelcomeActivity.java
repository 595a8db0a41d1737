/*
 * Welcome screen that decides on resume whether the app can go on: an active download goes to the
 * download screen, missing storage write permission triggers a permission request, and a complete
 * set of required dictionaries opens the main search screen and closes this one. Otherwise it
 * stays so the user can choose a dictionary folder and press download, which saves the folder to
 * the config, starts downloading every required dictionary and opens the download screen. Other
 * activities call the static launch method to redirect here. The static helpers compare the four
 * required dictionary IDs with what the downloader reports as missing.
 */
package sk.quabevan.aedict3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.download.DictionaryFS;
import sk.quabevan.aedict.dict.download.DictionaryMeta;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.dict.download.DictHealthCheckDialog;
import sk.quabevan.aedict3.dict.download.DictionaryDownloadActivity;
import sk.quabevan.aedict3.search.MainActivity;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.MyFileChooserDialog;
import sk.quabevan.aedict3.util.android.PermissionsKt;
import sk.quabevan.aedict3.util.android.Snack;
import sk.quabevan.android.DirUtils;

public class WelcomeActivity extends FragmentActivity {
    private static final Logger log = LoggerFactory.getLogger(WelcomeActivity.class);
    private EditText sdcardLocation;
    private CheckBox expertSettingsCheckbox;

    /**
     * Creates the directory first; on failure it logs, shows a snack and returns false without
     * touching the config, so the stored location only changes to a folder that could be created.
     */
    public static boolean setNewDictionaryLocation(String newValue) {
        File file = new File(newValue);
        try {
            DirUtils.mkdirs(file);
        } catch (Exception e) {
            log.error("Cannot create directory " + file, e);
            Snack.Companion.snack("Cannot create directory " + file + ": " + e.getMessage());
            return false;
        }
        AedictApp.getConfig().setDictionarySdcardLocation(newValue);
        return true;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        AedictApp.preActivityCreate(this);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field text at click time, so a typed path works the same as one set by
                // the browse, SD card or internal memory buttons.
                String newValue = sdcardLocation.getText().toString();
                if (setNewDictionaryLocation(newValue)) {
                    // Requests all four required dictionaries, not only the missing ones, and only
                    // after the location was saved.
                    AedictApp.getDownloader().downloadAll(getRequiredDictionaries(), false);
                    DictionaryDownloadActivity.Companion.launch(WelcomeActivity.this, false);
                }
            }
        });
        final View deleteDictionaries = findViewById(R.id.deleteDictionaries);
        deleteDictionaries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final File root = DictionaryFS.ROOT;
                try {
                    // Deletion holds DictionaryFS.LOCK, so it cannot overlap other code that
                    // synchronizes on the same lock.
                    synchronized (DictionaryFS.LOCK) {
                        DirUtils.deleteRecursively(root);
                    }
                    log.info("Dictionaries were deleted from " + root);
                    Snackbar.make(deleteDictionaries, "Dictionaries were deleted from " + root, 0).show();
                } catch (Throwable e) {
                    log.error("Failed to delete dictionaries", e);
                    Snackbar.make(deleteDictionaries, "Failed to delete dictionaries: " + e.getMessage(), 0).show();
                }
            }
        });
        expertSettingsCheckbox = ((CheckBox) findViewById(R.id.expertSettingsCheckbox));
        expertSettingsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility follows the checkbox state after each click: checked shows the expert
                // layout, unchecked removes it from the layout with GONE.
                findViewById(R.id.expertSettingsLayout).setVisibility(expertSettingsCheckbox.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        // The expert layout starts hidden each time the activity is created.
        findViewById(R.id.expertSettingsLayout).setVisibility(View.GONE);
        // Has an empty body, so the layout stays as inflated.
        recenterWelcomeLayout();
        sdcardLocation = ((EditText) findViewById(R.id.sdcardLocation));
        sdcardLocation.setText(AedictApp.getConfig().getDictionarySdcardLocation());
        findViewById(R.id.sdcardBrowse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String initialLocation = sdcardLocation.getText().toString();
                // A blank field is passed to the chooser as null rather than as an empty path.
                if (MiscUtils.isBlank(initialLocation)) {
                    initialLocation = null;
                }
                MyFileChooserDialog dialog = new MyFileChooserDialog(WelcomeActivity.this, initialLocation);
                // Only the two-argument selection callback acts: it closes the dialog and puts the
                // chosen folder's absolute path into the field; the overload with a file name does
                // nothing.
                dialog.setFolderMode(true);
                dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    @Override public void onFileSelected(Dialog source, File folder) {
                        source.dismiss();
                        sdcardLocation.setText(folder.getAbsolutePath());
                    }

                    @Override public void onFileSelected(Dialog source, File folder, String name) {
                    }
                });
                DialogUtils.killOnActivityDestroy(WelcomeActivity.this, dialog).show();
            }
        });
        findViewById(R.id.dictionaryHealthCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictHealthCheckDialog.show(WelcomeActivity.this);
            }
        });
        findViewById(R.id.useSdcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final File esDirectory = Config.getExternalStorageDirectory(AedictApp.getApp());
                if (esDirectory == null) {
                    // Uses the literal path "/sdcard" when the config reports no external storage
                    // directory.
                    sdcardLocation.setText("/sdcard");
                } else {
                    sdcardLocation.setText(esDirectory.getAbsolutePath());
                }
            }
        });
        findViewById(R.id.useInternalMemory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the field with the app's private files directory.
                File internalLocationObj = AedictApp.getApp().getFilesDir();
                sdcardLocation.setText(internalLocationObj.getAbsolutePath());
            }
        });
    }

    /**
     * Returns true when the display is shorter than 736 pixels; the width is only logged.
     */
    private boolean doNotCenter() {
        Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();
        int height = display.getHeight();
        log.info("Detected display resolution " + width + "x" + height);
        return height < 736;
    }

    /**
     * True when at least one of the four required dictionaries is reported missing.
     */
    public static boolean isCriticalDictionaryMissing() {
        return !getMissingDictionaries().isEmpty();
    }

    /**
     * Builds a new unmodifiable set of four IDs on each call.
     */
    public static Set<DictionaryMeta.DictionaryID> getRequiredDictionaries() {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(DictionaryMeta.DictionaryID.EDICT_JB,
                DictionaryMeta.DictionaryID.KANJIDIC_JB,
                DictionaryMeta.DictionaryID.TATOEBA,
                DictionaryMeta.DictionaryID.SOD_SVG)));
    }

    /**
     * Wraps an IOException in a RuntimeException, so callers such as isCriticalDictionaryMissing
     * and onResume need no checked handling.
     */
    private static Set<DictionaryMeta.DictionaryID> getMissingDictionaries() {
        try {
            final Set<DictionaryMeta.DictionaryID> missing = AedictApp.getDownloader().getMissing(getRequiredDictionaries());
            log.info("Missing dictionaries: " + missing);
            return missing;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True while a download runs or while any required dictionary is missing.
     */
    public static boolean isInitialDownload() {
        return AedictApp.getDownloader().isDownloading() || isCriticalDictionaryMissing();
    }

    /**
     * Ensures that WelcomeActivity is started if some dictionary is missing and other pre-requisities are missing 
     * (write permission). Returns true if another activity was launched and this one finished.
     */
    public static boolean launch(Activity activity) {
        // A running download wins over everything else: the user goes to the progress screen even
        // if dictionaries are missing or permission is absent.
        if (AedictApp.getDownloader().isDownloading()) {
            DictionaryDownloadActivity.Companion.launch(activity, false);
            activity.finish();
            return true;
        } else if (isCriticalDictionaryMissing() || !PermissionsKt.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            activity.startActivity(new Intent(activity, WelcomeActivity.class));
            activity.finish();
            return true;
        }
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        final Set<DictionaryMeta.DictionaryID> missing;
        try {
            missing = getMissingDictionaries();
            // Uses the welcome texts only when every required dictionary is missing, e.g. 4 of 4
            // missing gives initialDownload true, while 1 of 4 missing gives false and the
            // upgraded texts.
            boolean initialDownload = missing.size() >= getRequiredDictionaries().size();
            updateTexts(initialDownload);
            boolean dictionariesExist = missing.isEmpty();
            // Checks run in order download, permission, dictionaries; if nothing is downloading,
            // permission is granted and dictionaries are missing, no branch runs and the screen
            // waits for the download button.
            if (AedictApp.getDownloader().isDownloading()) {
                DictionaryDownloadActivity.Companion.launch(this, false);
            } else if (!PermissionsKt.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                PermissionsKt.nagForPermission(
                        this,
                        "android.permission.WRITE_EXTERNAL_STORAGE", 
                        "In order to download the dictionaries to the external storage / SD Card, I need your permission to write there");
            } else if (dictionariesExist) {
                MainActivity.launch(this);
                // Finishing keeps the back button from returning to this screen after the main
                // screen opens.
                finish();
            }
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Sets the caption and both paragraphs from the flag: true gives first-install wording, false
     * explains that dictionaries are missing after an update.
     */
    private void updateTexts(boolean initialDownload) {
        ((TextView) findViewById(R.id.textCaption)).setText(initialDownload ? "Welcome to Aedict" : "Aedict has been upgraded");
        ((TextView) findViewById(R.id.text1)).setText(initialDownload ? "Thank you for buying Aedict and supporting the developers." : 
                "It seems that some dictionaries are missing. Aedict is going to download " +
                "these missing dictionaries.");
        ((TextView) findViewById(R.id.text2)).setText(initialDownload ? "Aedict needs to download dictionary data. After the download is complete, " +
                "Aedict will work off-line." :
                "This may happen after Aedict update, when the new Aedict version requires additional dictionaries to be present.");
    }

    private void recenterWelcomeLayout() {
    }
}
