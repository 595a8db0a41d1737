/*
 * Lets the user save, list, restore and delete backups of either the configuration or the notepad
 * through the configured backup backend. The static launchers put a serializable strategy
 * (ConfigImpl or NotepadImpl) into the intent, and the activity, its menu and the list view all
 * read it back from there. Saving turns the current state into a Box and writes its bytes as the
 * zip entry contents.bin in a background job, then asks the list to reload. Restoring reads that
 * entry back in a background job and applies it on the UI thread. The list view loads the
 * category's backups in the background and handles restore taps and multi-select deletion.
 */
package sk.quabevan.aedict3.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.LoaderEx;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.typedmap.Box;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.Notepad;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.list.ActionModes;
import sk.quabevan.aedict3.util.android.list.CheckableListView;

public class LoadSaveActivity extends ActionBarActivity {
  private static final Logger log = LoggerFactory.getLogger(BackupActivity.class);
  /**
   * The strategy must stay Serializable because it travels as the "impl" intent extra; every later
   * lookup goes through getImpl.
   */
  private static void launch(@NotNull Activity context, @NotNull Impl impl) {
    Intent intent = new Intent(context, LoadSaveActivity.class);
    intent.putExtra("impl", impl);
    context.startActivity(intent);
  }

  public static void config(@NotNull Activity context) {
    launch(context, new ConfigImpl());
  }
  public static void notepad(@NotNull Activity context) {
    launch(context, new NotepadImpl());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    AedictApp.preActivityCreate(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.load_save);
    // The title comes from the strategy, so the config and notepad screens share this activity and
    // differ only in title, category and what is saved.
    getSupportActionBar().setTitle(getImpl().getTitle());
    AedictApp.postActivityCreate(this, R.attr.icon_action_aedict);
  }

  @Override
  public boolean onCreateOptionsMenu(@NotNull Menu menu) {
    getMenuInflater().inflate(R.menu.load_save, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @NotNull
  private Impl getImpl() {
    // Reads the extra written by launch, so this activity has to be started through config or
    // notepad.
    return (Impl) getIntent().getSerializableExtra("impl");
  }
  @Override
  public boolean onOptionsItemSelected(@NotNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_backup:
        new DialogUtils(this).showStringEditDialog("Save As",
            "Please enter the name of the save", null,
            new DialogUtils.OnValueSubmit() {
              @Override
              public void submit(String text) {
                // Names that are blank after sanitizing are rejected with a toast; any other name
                // starts a backup under the cleaned value, not the raw input.
                String value = IBackupBackend.Backup.replaceBadCharactersInFileNameWithSpace(text);
                if (MiscUtils.isBlank(value)) {
                  AedictApp.toast("Invalid value '"+text+"' - blank or contains invalid file name characters only");
                } else {
                  getImpl().doBackup(value);
                }
              }
            }
        );
        break;
      case R.id.action_refresh:
        refreshBackupList();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /**
   * Strategy for one kind of backup; list and delete may block on the backend and are called from
   * background loaders and jobs.
   */
  private interface Impl extends Serializable {
    void doBackup(@NotNull String name);
    void restore(@NotNull IBackupBackend.Backup item);
    @NotNull List<IBackupBackend.Backup> list() throws IOException;
    void delete(@NotNull IBackupBackend.Backup file) throws Exception;
    @NotNull String getTitle();
  }
  /**
   * Shares the zip format and backend access; subclasses supply the category, the title, what to
   * save and how to apply a loaded Box.
   */
  private abstract static class AbstractBackupBackendImpl implements Impl {
    @NotNull
    protected final IBackupBackend.Category category;
    @NotNull
    protected final String title;

    protected AbstractBackupBackendImpl(@NotNull IBackupBackend.Category category, @NotNull String title) {
      this.category = category;
      this.title = title;
    }
    /**
     * The Box is serialized on the calling thread before the job is queued, so the backup captures
     * the state at the moment of submission. The recorded length is the unzipped size: a 1200-byte
     * Box is listed as 1200b whatever the zip compresses it to.
     */
    protected final void zipAndUpload(@NotNull final Box contents, @NotNull final String fname) {
      AedictApp.toast("Saving "+fname);
      final byte[] bytes = contents.write();
      final IBackupBackend.Backup backup = new IBackupBackend.Backup(System.currentTimeMillis(),
          bytes.length,
          category, fname);
      AedictApp.submitBgjob("Failed to save " + fname, new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          // The backend is created inside the job, so the one configured when the job runs is
          // used.
          ZipOutputStream out = new ZipOutputStream(getBackend().write(backup));
          try {
            try {
              out.putNextEntry(new ZipEntry("contents.bin"));
              out.write(bytes);
              // Closing inside the try makes a failure while finishing the zip an error that
              // triggers deletion; the closeQuietly in finally only covers failures before this
              // point.
              out.close();
            } finally {
              MiscUtils.closeQuietly(out);
            }
          } catch (Throwable t) {
            // the partially written backup is useless, remove it
            deleteQuietly(backup);
            // Exceptions are rethrown as they are and other throwables go through propagate, so
            // submitBgjob reports the failure under its "Failed to save" message.
            if (t instanceof Exception) throw (Exception) t;
            throw MiscUtils.propagate(t);
          }
          // Success is announced only after the zip was closed, and the list reloads if this
          // screen is still shown.
          AedictApp.toast(fname + " saved");
          refreshIfPossible();
          return null;
        }
      });
    }

    /**
     * Reading and unzipping happen in the background; applying the result is posted to the UI
     * thread because restoreFrom may show a dialog.
     */
    public void restore(@NotNull final IBackupBackend.Backup item) {
      AedictApp.toast("Restoring " + item.fileName);
      AedictApp.submitBgjob("Failed to restore " + item.fileName, new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          Box box = null;
          ZipInputStream in = new ZipInputStream(getBackend().read(item));
          try {
            ZipEntry entry = in.getNextEntry();
            // Entries are scanned until contents.bin is found and other entries are skipped; an
            // archive without it ends in the exception below, reported under the job's message.
            while (entry != null) {
              if (entry.getName().equals("contents.bin")) {
                // The DataInputStream reads through the zip stream, which yields only the current
                // entry's data.
                box = Box.readFrom(new DataInputStream(in));
                break;
              }
              entry = in.getNextEntry();
            }
            if (box == null) {
              throw new RuntimeException("Broken zip - does not contain contents.bin");
            }
          } finally {
            MiscUtils.closeQuietly(in);
          }
          final Box b = box;
          // Applying runs outside the background job, so its failures are caught, logged and
          // toasted here instead of by submitBgjob.
          AedictApp.postUI(new Runnable() {
            @Override
            public void run() {
              try {
                restoreFrom(b, item.fileName);
                AedictApp.toast(item.fileName + " restored successfully");
              } catch (Throwable t) {
                log.error("Failed to restore " + item, t);
                AedictApp.toast("Failed to restore " + item.fileName+": "+t.getMessage());
              }
            }
          });
          return null;
        }
      });
    }

    /**
     * Errors while deleting are only logged, so the original save error is the one rethrown to the
     * caller.
     */
    private void deleteQuietly(@NotNull IBackupBackend.Backup backup) {
      try {
        delete(backup);
      } catch (Throwable t) {
        log.error("Failed to delete "+backup, t);
      }
    }

    @NotNull
    @Override
    public String getTitle() {
      return title;
    }
    /**
     * A new backend is built from the current config on each call, so a changed backend setting
     * applies to the next operation.
     */
    protected IBackupBackend getBackend() {
      return AedictApp.getConfig().newBackupBackend();
    }

    @Override
    public void delete(@NotNull IBackupBackend.Backup file) throws Exception {
      getBackend().delete(file);
    }

    @NotNull
    @Override
    public List<IBackupBackend.Backup> list() throws IOException {
      return getBackend().list(category);
    }

    protected abstract void restoreFrom(@NotNull Box contents, @NotNull String fname);
  }

  private static class NotepadImpl extends AbstractBackupBackendImpl {
    private NotepadImpl() {
      super(IBackupBackend.Category.Notepad, "Notepad load/save");
    }
    @Override
    protected void restoreFrom(@NotNull Box contents, @NotNull String fname) {
      // With no current activity the loaded notepad is dropped without a dialog.
      final Activity activity = AedictApp.getCurrentActivity();
      if (activity != null) {
        final Notepad notepad = Notepad.unbox(contents);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(fname+" loaded");
        // The first option is preselected; choice 0 overwrites the stored notepad and choice 1
        // appends to it, and the dialog closes after either.
        builder.setSingleChoiceItems(new CharSequence[]{"Overwrite current notepad", "Append to current notepad"}, 0, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            FileStorage.N notepadFS = AedictApp.getFS().notepad;
            if (which == 0) {
              notepadFS.overwriteWith(notepad);
            } else {
              notepadFS.append(notepad);
            }
            dialog.dismiss();
          }
        });
        builder.show().show();
      }
    }

    @Override
    public void doBackup(@NotNull String name) {
      Notepad notepad = AedictApp.getFS().notepad.get(true);
      // The current notepad is boxed and saved under the name the user entered.
      zipAndUpload(notepad.box(), name);
    }
  }
  private static class ConfigImpl extends AbstractBackupBackendImpl {
    private ConfigImpl() {
      super(IBackupBackend.Category.Config, "Config load/save");
    }

    @Override
    public void doBackup(@NotNull String name) {
      zipAndUpload(AedictApp.getConfig().box(), name);
    }

    @Override
    protected void restoreFrom(@NotNull Box contents, @NotNull String fname) {
      // The loaded configuration is applied directly, without the confirmation dialog the notepad
      // uses.
      Config.unbox(contents);
    }
  }

  /**
   * Safe to call from background jobs: the work is posted to the UI thread, and the list reloads
   * only when the foreground activity is a LoadSaveActivity, so a save finishing after the user
   * left does nothing.
   */
  public static void refreshIfPossible() {
    AedictApp.postUI(new Runnable() {
      @Override
      public void run() {
        Activity activity = AedictApp.getCurrentActivity();
        if (activity instanceof LoadSaveActivity) {
          ((LoadSaveActivity) activity).refreshBackupList();
        }
      }
    });
  }
  @Override
  protected void onResume() {
    super.onResume();
    TextView message = (TextView) findViewById(R.id.message);
    // The backend name is shown and the list reloaded on every resume, so changes made elsewhere
    // appear on return.
    message.setText("Looking for files in: "+AedictApp.getConfig().newBackupBackend().getName());
    refreshBackupList();
  }

  private void refreshBackupList() {
    getFragment().refresh();
  }

  @NotNull
  private BackupListFragment getFragment() {
    // The list is looked up by the "backup_list" tag; the load_save layout must declare it
    // with this tag.
    return (BackupListFragment) getWindow().getDecorView().findViewWithTag("backup_list");
  }


  /** The list of saves: a list view in the load_save layout. */
  public static class BackupListFragment extends CheckableListView<IBackupBackend.Backup, Void> {
    public BackupListFragment(@NotNull Context ctx, @Nullable AttributeSet attrs) {
      super(ctx, ListView::new, false);
      // the list view's constructor reads no attributes, so the layout's tag is set here
      setTag("backup_list");
      // Shown when the loader returns no backups for the category.
      setEmptyText("No saved files");
      enableMultiSelect();
    }

    @Override
    @NotNull
    protected LoaderEx.LoaderImpl<IBackupBackend.Backup, Void> newLoader() {
      // Each restart builds a fresh loader around the strategy taken from the hosting activity's
      // intent.
      return new MyLoader(getImpl());
    }
    private static class MyLoader implements LoaderEx.LoaderImpl<IBackupBackend.Backup, Void> {
      @NotNull
      private final Impl impl;
      private MyLoader(@NotNull Impl impl) {
        this.impl = impl;
      }
      @NotNull
      @Override
      public LoaderEx.LoadableItems<IBackupBackend.Backup, Void> loadItemsInBackground(@NotNull AtomicBoolean canceled) {
        try {
          // The second item argument is null; an IOException is wrapped unchecked because this
          // method cannot declare it.
          return new LoaderEx.LoadableItems<IBackupBackend.Backup, Void>(impl.list(), null);
        } catch (IOException e) {
          throw MiscUtils.propagate(e);
        }
      }
    }

    public void refresh() {
      restartLoader();
    }

    private Impl getImpl() {
      // The view must be hosted by a LoadSaveActivity; any other context fails on this cast.
      return ((LoadSaveActivity)getContext()).getImpl();
    }

    @NotNull
    @Override
    protected Checkable createListItemView(int position) {
      // The row layout must contain text1, text2, tagText, tagEditBtn, tagColor and
      // showNotepadBtn, which show looks up.
      return (Checkable) LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item_2, null);
    }

    @Override
    protected void onEntryRefClick(@NotNull final IBackupBackend.Backup item, int itemIndex, @Nullable Void tag) {
      // Restoring replaces or merges current state, so a tap first asks for confirmation before
      // calling restore.
      new DialogUtils((LoadSaveActivity)getContext()).showYesNoDialog("Restore "+item.fileName+"?", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          getImpl().restore(item);
        }
      });
    }

    @Override
    protected void show(@NotNull IBackupBackend.Backup ref, @Nullable Void extra, @NotNull View listItemView, int position) {
      ((TextView)listItemView.findViewById(R.id.text1)).setText(ref.fileName);
      ((TextView)listItemView.findViewById(R.id.text2)).setText("File size: "+ref.fileLength+"b saved at "+new Date(ref.createdAt));
      ((TextView)listItemView.findViewById(R.id.tagText)).setVisibility(View.GONE);
      // The row layout is shared with other lists, so the tag and notepad controls are hidden
      // here.
      listItemView.findViewById(R.id.tagEditBtn).setVisibility(View.GONE);
      listItemView.findViewById(R.id.tagColor).setVisibility(View.GONE);
      listItemView.findViewById(R.id.showNotepadBtn).setVisibility(View.GONE);
    }

    @Override
    protected void handleLoaderError(@NotNull Throwable error) {
      AedictApp.toast("Failed to retrieve list of backups: "+error.getMessage());
    }

    private void enableMultiSelect() {
      enableMultiSelect(new ActionModes<IBackupBackend.Backup, Void>(this).selectAll().deleteSelected(new ActionModes.OnDelete() {
        @Override
        public void delete(@NotNull List<Integer> positions) {
          // The checked items are taken on the UI thread before the job is queued, so later
          // selection changes do not affect which files are deleted.
          final List<IBackupBackend.Backup> files = getCheckedItems();
          AedictApp.toast("Deleting "+files.size()+" file(s)");
          final Impl impl = getImpl();
          AedictApp.submitBgjob("A failure occurred when deleting some files", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
              // Every file is attempted even after a failure, and only the last exception is kept:
              // with three files where the second fails, the first and third are deleted and the
              // toast shows the second's message.
              Exception e = null;
              for (IBackupBackend.Backup backupFile : files) {
                try {
                  impl.delete(backupFile);
                } catch (Exception ex) {
                  log.warn("Failed to delete file " + backupFile, ex);
                  e = ex;
                }
              }
              AedictApp.toast(e == null ? (files.size() + " file(s) deleted successfully") :
                  "A failure occurred when deleting some files: " + e.getMessage());
              // The list reloads after the batch whether or not any deletion failed.
              refreshIfPossible();
              return null;
            }
          });
        }
      }).create());
    }

  }
}
