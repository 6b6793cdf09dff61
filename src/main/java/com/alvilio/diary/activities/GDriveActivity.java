/*
 * Runs a screen where the user signs in with Google, then backs up the diary data to the Drive app
 * folder or restores it from there. onCreate loads the theme and layout sizes, and initViews binds
 * the views and calls signIn. signIn reuses a cached account that already holds the app folder
 * scope, or starts the sign-in screen whose result arrives in onActivityResult. Both paths end in
 * initializeDriveClients, which shows the backup buttons. A backup or restore click checks the
 * connection and asks through YesNoDialog, and a yes in onChoice starts BackupTask or RestoreTask,
 * which run chained Drive tasks. The signInInProgress flag and progressDialog are shared across
 * sign-in, ads, the lock dialogs, both tasks and onDestroy.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.dialogs.YesNoDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.FileUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.tupe.my.baby.diary.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The activity is the listener for its own clicks, the three lock dialogs, the yes/no dialogs, the
 * app's background/foreground callback and the ad manager, so each callback below runs on this
 * same instance and shares its fields.
 */
public class GDriveActivity extends Activity implements View.OnClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener,
        YesNoDialog.YesNoListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

    /**
     * The three lock dialogs are created on first use by the show methods, reused after that, and
     * dismissed and cleared in onDestroy.
     */
    PatternLockDialog patternDialog;
    PinLockDialog pinDialog;
    SafeLockDialog safeDialog;
    /**
     * Holds the mobile-data warning, and in the restore path also the second overwrite question
     * that onChoice creates for code 1005.
     */
    YesNoDialog wifiConfirmDialog;
    YesNoDialog overwriteConfirmDialog;
    /**
     * AppSettings singleton, loaded in onCreate; applyTheme reads the font, paper style and font
     * color from it each time it runs.
     */
    AppSettings themeManager;
    /**
     * LayoutSizes singleton; computeLayout must run with the display before initViews reads row
     * height, list params and screen width from it.
     */
    LayoutSizes layoutManager;
    Display display;
    /**
     * Shared by BackupTask and RestoreTask; each one creates it in onPreExecute, and it is
     * dismissed and set to null in onPostExecute or onDestroy.
     */
    ProgressDialog progressDialog;
    Typeface typeface;
    AdView adView;

    /**
     * Picks the paper drawable by name: index 2 gives "paper_2".
     */
    private int paperIndex;
    /**
     * Used for every themed text view except the title, and passed to each YesNoDialog so the
     * dialogs match.
     */
    private int textColor;
    /**
     * Hidden in initViews and shown by updateLoginViews only while an account is set.
     */
    LinearLayout buttonsHolder;
    LinearLayout entryContentHolder;
    ImageView backButton;
    ImageView backupDriveImage;
    RelativeLayout entryPaperOverlay;
    RelativeLayout backgroundLayout;
    RelativeLayout calendarHeader;
    RelativeLayout bannerHolder;
    TextView backupTitle;
    TextView loginWelcome;
    TextView loginBackup;
    TextView loginRestore;
    TextView loginLogout;
    TextView loginLogin;
    /**
     * Client used to interact with Google Sign-In.
     */
    GoogleSignInClient signInClient;
    /**
     * Account for the signed-in user.
     */
    GoogleSignInAccount signInAccount;

    /**
     * Client used to interact with the Drive API.
     */
    private DriveClient driveClient;

    /**
     * Client used to interact with the resources in Drive.
     */
    private DriveResourceClient driveResourceClient;

    /**
     * Set while the sign-in screen or an ad is open, so the next return to the foreground
     * does not ask for the lock.
     */
    private boolean signInInProgress;

    /**
     * Reaches a signed-in state with Drive access, either at once from the cached account or later
     * through onActivityResult.
     */
    protected void signIn() {
        Log.v("DRIVE_TEST", "signIn");
        // The set holds only the app folder scope; the 2 is just an initial capacity.
        Set requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        // Null when no user has signed in on this device yet, or after sign out.
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount == null) {
            Log.v("DRIVE_TEST", "jeste null");
        } else {
            Log.v("DRIVE_TEST", "noup");
        }
        // A cached account is reused only if it already granted every required scope; an account
        // without the app folder scope goes through the interactive sign-in instead.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            Log.v("DRIVE_TEST", "first case");
            initializeDriveClients(signInAccount);
        } else {
            Log.v("DRIVE_TEST", "second case");
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            // Kept in the field so signOut can use the same client later.
            signInClient = GoogleSignIn.getClient(this, signInOptions);

            // The result of the sign-in Intent is handled in onActivityResult.
            signInInProgress = true;

            // Request code 0 is the one onActivityResult checks for; the flag set above keeps the
            // lock dialog from opening when this screen returns.
            startActivityForResult(signInClient.getSignInIntent(), 0);
        }
    }

    /**
     * Signs out and then leaves the screen, dropping every reference to the account and the Drive
     * clients.
     */
    protected void signOut() {
        // When signIn reused a cached account it never built a client, so one is built here with
        // the same options before signing out.
        if (signInClient == null) {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            signInClient = GoogleSignIn.getClient(this, signInOptions);
        }

        // The listener is bound to the activity, so the Tasks API drops it if the activity stops
        // before the sign out completes.
        signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // onComplete runs on success and on failure alike, so the references are cleared
                // in both cases.
                if (signInClient != null) {
                    signInClient = null;
                }
                if (signInAccount != null) {
                    signInAccount = null;
                }
                if (driveClient != null) {
                    driveClient = null;
                }
                if (driveResourceClient != null) {
                    driveResourceClient = null;
                }
                // Leaving goes through onBackPressed, which may show an interstitial first and
                // finish later from onResult.
                onBackPressed();
            }
        });
    }

    /**
     * Builds both Drive clients from the account on the application context and then switches the
     * views to the signed-in state.
     */
    private void initializeDriveClients(GoogleSignInAccount signInAccount) {
        Log.v("DRIVE_TEST", "initializeDriveClient ");
        driveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        // updateLoginViews reads the signInAccount field, not the parameter, so callers set the
        // field first (onActivityResult does so just before calling this).
        updateLoginViews();
    }

    /**
     * Switches between the signed-in view (welcome text, logout, backup and restore buttons) and
     * the signed-out view (only login).
     */
    protected void updateLoginViews() {
        Log.v("DRIVE_TEST", "onDriveClientReady ");
        // The views are null until initViews binds them, and then nothing is changed.
        if (loginWelcome != null) {
            if (signInAccount != null) {
                Log.v("DRIVE_TEST", "signInAccount != null ");
                loginWelcome.setText(AppUtils.getLocalizedStringWithArg(getApplicationContext(), R.string.login_welcome, signInAccount.getDisplayName()));
                loginLogin.setVisibility(View.GONE);
                loginLogout.setVisibility(View.VISIBLE);
                buttonsHolder.setVisibility(View.VISIBLE);
            } else {
                // This branch runs when no account is set: the welcome text is cleared and only
                // the login button stays.
                Log.v("DRIVE_TEST", "signInAccount != null ");
                loginWelcome.setText("");
                loginLogin.setVisibility(View.VISIBLE);
                loginLogout.setVisibility(View.GONE);
                buttonsHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the {@link DriveResourceClient} instance for access to Drive resources, which is
     * available once sign-in has completed successfully.
     */
    protected DriveResourceClient getDriveResourceClient() {
        // Null before the first successful sign-in and again after signOut, so the Drive chains
        // below need sign-in to have finished.
        return driveResourceClient;
    }

    ArrayList<Metadata> driveFiles = new ArrayList<>();

    /**
     * The steps run as a chain of callbacks: sync, then fetch the app folder, then query it by the
     * backup file name, then either overwrite each file found or create a new one. Each step only
     * starts when the one before it succeeds. A failure at any step ends the chain with the
     * failure toast. Everything here completes after this method has already returned.
     */
    private void uploadBackupFile(final String path) {

        // Starts with a sync so the title query below sees the current remote files; driveClient
        // must be set, that is, sign-in must have finished.
        driveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void ignored) {
                Log.v("DRIVE_NEW_BR", "SYNC SUCCESS");
                getDriveResourceClient()
                        .getAppFolder()
                        .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                            @Override
                            public void onSuccess(DriveFolder appFolder) {
                                Log.v("DRIVE_NEW_BR", "getAppFolder SUCCESS");
                                // Matches files whose title equals the backup name without
                                // extension, the same title the create path below sets.
                                Query query = new Query.Builder()
                                        .addFilter(Filters.eq(SearchableField.TITLE, getString(R.string.backup_file_name_woe)))
                                        .build();

                                getDriveResourceClient()
                                        .query(query)
                                        .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                                            @Override
                                            public void onSuccess(MetadataBuffer metadataBuffer) {
                                                Log.v("DRIVE_NEW_BR", "querry backup SUCCESS");

                                                // Stays null when the query returns nothing, which
                                                // later picks the create path instead of the
                                                // overwrite path.
                                                DriveFile driveFile = null;
                                                // Each match gets its own overwrite: with two
                                                // matching files both get the local zip written into
                                                // them and each shows its own toast.
                                                for (Iterator<Metadata> iterator = metadataBuffer.iterator(); iterator.hasNext(); ) {
                                                    Metadata curr = iterator.next();
                                                    Log.v("DRIVE_NEW_BR", "file found: " + curr.getDriveId());
                                                    // The DriveId is turned into a DriveFile here,
                                                    // before the buffer is released below.
                                                    driveFile = curr.getDriveId().asDriveFile();

                                                    // Overwrite the existing backup file with the local one.
                                                    getDriveResourceClient().openFile(driveFile, DriveFile.MODE_WRITE_ONLY).continueWithTask(new Continuation() {
                                                        @Override
                                                        public Object then(Task task) {
                                                            // The Continuation is raw, so this hands the task to
                                                            // a typed helper that returns the task for the next
                                                            // step.
                                                            return writeBackupContents(task);
                                                        }

                                                        // Returns either the commit task or a failed task,
                                                        // and the listeners added below show the matching
                                                        // toast for either one.
                                                        public Task<Void> writeBackupContents(Task<DriveContents> task) {
                                                            Log.v("DRIVE_NEW_BR", "edit task start");

                                                            // If openFile failed, getResult throws here, the
                                                            // continuation fails and the failure listener shows
                                                            // its toast.
                                                            DriveContents contents = task.getResult();
                                                            // The write-only contents start empty, so whatever
                                                            // is written here replaces the remote file once
                                                            // committed.
                                                            OutputStream outputStream = contents.getOutputStream();
                                                            // A missing or unreadable local file discards the
                                                            // contents and fails the task, so the remote backup
                                                            // stays as it was and the failure toast shows.
                                                            try {

                                                                File file = new File(path);
                                                                if (file.exists()) {
                                                                    InputStream in = getContentResolver().openInputStream(Uri.fromFile(file));
                                                                    if (in != null) {
                                                                        // Copies in 2048-byte chunks: a 5000-byte zip goes
                                                                        // out as 2048, 2048 and 904 bytes, and then read
                                                                        // returns -1.
                                                                        byte[] buffer = new byte[2048];
                                                                        int read;
                                                                        while ((read = in.read(buffer)) != -1) {
                                                                            outputStream.write(buffer, 0, read);
                                                                        }
                                                                        in.close();

                                                                    }
                                                                } else {
                                                                    // A missing file is thrown here so it takes the same
                                                                    // discard-and-fail route as a read error.
                                                                    throw new FileNotFoundException(path);
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                                getDriveResourceClient().discardContents(contents);
                                                                return Tasks.forException(ex);
                                                            }

                                                            // Commit the changes.
                                                            return getDriveResourceClient().commitContents(contents, null);
                                                        }
                                                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void ignored) {
                                                            // Runs once the commit task succeeds for this one
                                                            // file.
                                                            Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_up), Toast.LENGTH_SHORT).show();
                                                        }
                                                    })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(Exception e) {
                                                                    // Reached when the open, the copy or the commit
                                                                    // fails.
                                                                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                }
                                                // The buffer is released once the loop is done, and
                                                // only the DriveFile handles taken from it are still
                                                // used after this.
                                                metadataBuffer.release();
                                                // No file with the backup title was found, so a new
                                                // one is created from fresh empty contents.
                                                if (driveFile == null) {
                                                    // The task is kept in a local variable because the
                                                    // success listener reads the contents from it again.
                                                    Task<DriveContents> createTask = getDriveResourceClient().createContents();
                                                    createTask
                                                            .addOnSuccessListener(new OnSuccessListener<DriveContents>() {
                                                                      @Override
                                                                      public void onSuccess(DriveContents contents) {
                                                                          Log.v("DRIVE_NEW_BR", "create task start");
                                                                          // No backup yet: write the local file into new contents and create it in the app folder.
                                                                          contents = createTask.getResult();
                                                                          // The contents from createContents are new and
                                                                          // empty, so the copy below makes up the whole file.
                                                                          OutputStream outputStream = contents.getOutputStream();
                                                                          try {
                                                                              MetadataChangeSet changeSet;
                                                                              File file = new File(path);
                                                                              // The local zip is copied only when it exists;
                                                                              // otherwise changeSet stays null and that null is
                                                                              // passed to createFile as is.
                                                                              if (file.exists()) {
                                                                                  Log.v("DRIVE_NEW_BR", "file for upload exists");

                                                                                  InputStream in = getContentResolver().openInputStream(Uri.fromFile(file));
                                                                                  if (in != null) {
                                                                                      // Same 2048-byte chunked copy as in the overwrite
                                                                                      // path.
                                                                                      byte[] buffer = new byte[2048];
                                                                                      int read;
                                                                                      while ((read = in.read(buffer)) != -1) {
                                                                                          outputStream.write(buffer, 0, read);
                                                                                      }
                                                                                      in.close();

                                                                                  }
                                                                                  // The title matches the query above, so the next
                                                                                  // backup finds this file and overwrites it; the MIME
                                                                                  // type comes from the extension in the file URI, so
                                                                                  // a path ending in ".zip" gives extension "zip".
                                                                                  changeSet = new MetadataChangeSet.Builder()
                                                                                          .setTitle(getString(R.string.backup_file_name_woe))
                                                                                          .setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())))
                                                                                          .setStarred(true)
                                                                                          .build();
                                                                              } else {
                                                                                  changeSet = null;
                                                                              }

                                                                              // The toast follows the outcome of the create.
                                                                              getDriveResourceClient()
                                                                                      .createFile(appFolder, changeSet, contents)
                                                                                      .addOnSuccessListener(new OnSuccessListener<DriveFile>() {
                                                                                          @Override
                                                                                          public void onSuccess(DriveFile ignored) {
                                                                                              Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_up), Toast.LENGTH_SHORT).show();
                                                                                          }
                                                                                      })
                                                                                      .addOnFailureListener(new OnFailureListener() {
                                                                                          @Override
                                                                                          public void onFailure(Exception e) {
                                                                                              Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
                                                                                          }
                                                                                      });

                                                                          } catch (Exception ex) {
                                                                              // Covers read and write errors in the copy and
                                                                              // errors thrown while building the metadata or
                                                                              // calling createFile; each one shows the failure
                                                                              // toast.
                                                                              ex.printStackTrace();
                                                                              Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
                                                                          }
                                                                      }
                                                                  }

                                                            )
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(Exception e) {
                                                                    // Reached when createContents itself fails.
                                                                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                }
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // Reached when the title query fails.
                                                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Reached when the app folder cannot be fetched.
                                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Reached when the first sync fails, so nothing after it runs.
                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_backed_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Follows the same chain as uploadBackupFile, but downloads instead. The backup found is saved
     * into the local backup directory and then unpacked. A failure at any step, or no backup
     * found, ends the chain with the restore failure toast.
     */
    private void restoreBackup() {
        // Same start as the backup: sync first, and driveClient must already be set by a finished
        // sign-in.
        driveClient.requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void ignored) {
                Log.v("DRIVE_NEW_BR", "SYNC SUCCESS");
                getDriveResourceClient()
                        .getAppFolder()
                        .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                            @Override
                            public void onSuccess(DriveFolder appFolder) {
                                Log.v("DRIVE_NEW_BR", "getAppFolder SUCCESS");
                                // Looks up the backup by the same title the upload gives it.
                                Query query = new Query.Builder()
                                        .addFilter(Filters.eq(SearchableField.TITLE, getString(R.string.backup_file_name_woe)))
                                        .build();

                                getDriveResourceClient()
                                        .query(query)
                                        .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                                            @Override
                                            public void onSuccess(MetadataBuffer metadataBuffer) {
                                                Log.v("DRIVE_NEW_BR", "querry backup SUCCESS");

                                                DriveFile driveFile = null;
                                                // Only the last match in the iteration is kept, so
                                                // with several files of that title only one of them
                                                // is restored.
                                                for (Iterator<Metadata> iterator = metadataBuffer.iterator(); iterator.hasNext(); ) {
                                                    Metadata curr = iterator.next();
                                                    Log.v("DRIVE_NEW_BR", "file found: " + curr.getDriveId());
                                                    driveFile = curr.getDriveId().asDriveFile();
                                                }
                                                // Released after the loop; driveFile has already
                                                // been taken out of the buffer.
                                                metadataBuffer.release();
                                                // A null driveFile means no backup exists in Drive,
                                                // and the else branch shows the restore failure
                                                // toast.
                                                if (driveFile != null) {
                                                    Log.v("DRIVE_NEW_BR", "backup exists");
                                                    // Opened read-only, because the restore only reads
                                                    // the remote file.
                                                    getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY).continueWithTask(new Continuation() {
                                                        @Override
                                                        public Object then(Task task) {
                                                            // The raw Continuation hands the task to the typed
                                                            // helper below.
                                                            return readBackupContents(task);
                                                        }

                                                        // Downloads into a local file, unpacks it, shows the
                                                        // outcome, and returns the discard task as the
                                                        // result of the chain.
                                                        public Task<Void> readBackupContents(Task<DriveContents> task) {
                                                            Log.v("DRIVE_NEW_BR", "open task start");
                                                            // Save the downloaded backup locally, then restore the data from it.

                                                            DriveContents contents = task.getResult();
                                                            // getResult throws if openFile failed, and that
                                                            // fails the chain into the failure listener below.
                                                            InputStream in = contents.getInputStream();
                                                            try {
                                                                Log.v("DRIVE_NEW_BR", "try");
                                                                // The download goes to the backup name with
                                                                // extension in the internal directory;
                                                                // FileOutputStream truncates any file already there.
                                                                String myFile = FileUtils.getInternalDir(getApplicationContext()) + File.separator + getString(R.string.backup_file_name_we);
                                                                FileOutputStream fileOutput = new FileOutputStream(myFile);
                                                                // Copies in 1024-byte chunks and stops when read
                                                                // returns 0 or less: a 2500-byte backup arrives as
                                                                // 1024, 1024 and 452 bytes.
                                                                byte[] buffer = new byte[1024];
                                                                int bufferLength;
                                                                while ((bufferLength = in.read(buffer)) > 0) {
                                                                    fileOutput.write(buffer, 0, bufferLength);
                                                                }
                                                                fileOutput.close();
                                                                in.close();


                                                                // Unpacking happens only after both streams are
                                                                // closed, so it reads the complete file. Any
                                                                // exception in this block, whether from the download
                                                                // or the unpack, shows the failure toast instead.
                                                                FileUtils.restoreFromZip(getApplicationContext());
                                                                // By default a continuation runs on the main thread,
                                                                // which is why this toast can be shown here.
                                                                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restored), Toast.LENGTH_SHORT).show();

                                                            } catch (Exception e) {
                                                                // Catches failures from the download and the unpack
                                                                // alike; the contents are still discarded below.
                                                                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restore_fail), Toast.LENGTH_SHORT).show();
                                                            }

                                                            // The contents are released in both outcomes, and
                                                            // this task becomes the result the failure listener
                                                            // watches.
                                                            return getDriveResourceClient().discardContents(contents);
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            // Reached when openFile fails or getResult throws
                                                            // above.
                                                            Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restore_fail), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    // No file with the backup title was found.
                                                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restore_fail), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // Reached when the title query fails.
                                                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restore_fail), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Reached when the app folder cannot be fetched.
                                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restore_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Reached when the first sync fails.
                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.file_restore_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Completes the interactive sign-in that signIn started with request code 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // Cancelling or backing out of the sign-in screen leaves this screen as well, after
            // the failure toast.
            if (resultCode != RESULT_OK) {
                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.login_failed), Toast.LENGTH_SHORT).show();
                onBackPressed();
                return;
            }
            // The task from the result intent is already complete, so isSuccessful can be checked
            // at once without a listener.
            Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (getAccountTask.isSuccessful()) {
                // The field is set first because initializeDriveClients ends in updateLoginViews,
                // which reads it.
                signInAccount = getAccountTask.getResult();
                initializeDriveClients(getAccountTask.getResult());
            } else {
                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.login_failed), Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }

    /**
     * The dialog is created once and then reused. show is called before applyTheme or refresh, and nothing
     * happens if the dialog is already on screen. The same pattern applies to the two methods
     * below.
     */
    private void showPinDialog() {
        if (pinDialog == null) {
            // The activity is both the context and the callback, so the unlock result comes back
            // to onUnlockResult here.
            pinDialog = new PinLockDialog(GDriveActivity.this, display, GDriveActivity.this);
        }
        if (!pinDialog.isShowing()) {
            pinDialog.show();
            pinDialog.applyTheme();
        }
    }

    /**
     * Same reuse pattern as the PIN dialog, for the pattern lock.
     */
    private void showPatternDialog() {
        if (patternDialog == null) {
            // The activity is passed as the callback, so onUnlockResult receives this dialog's
            // result too.
            patternDialog = new PatternLockDialog(GDriveActivity.this, display, GDriveActivity.this);
        }
        if (!patternDialog.isShowing()) {
            patternDialog.show();
            patternDialog.applyTheme();
        }
    }

    /**
     * Same reuse pattern, except the safe dialog is refreshed after show instead of themed.
     */
    private void showSafeDialog() {
        if (safeDialog == null) {
            // The activity is the SafeLockListener, so its unlock result also reaches
            // onUnlockResult.
            safeDialog = new SafeLockDialog(GDriveActivity.this, display, GDriveActivity.this);
        }
        if (!safeDialog.isShowing()) {
            safeDialog.show();
            safeDialog.refresh();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdrive);

        // Bound before the banner is requested so onBannerLoaded has a holder to put the ad into.
        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);
        this.layoutManager = LayoutSizes.getInstance();
        this.display = getWindowManager().getDefaultDisplay();
        // Computes the sizes from this display; initViews reads row height, list params and screen
        // width that come from it.
        this.layoutManager.computeLayout(display);
        this.themeManager = AppSettings.getInstance();
        // Loads the stored settings before the font, paper style and color are read from them
        // below.
        this.themeManager.load(this);
        this.typeface = this.themeManager.getFont();
        this.paperIndex = this.themeManager.getPaperStyle();
        this.textColor = this.themeManager.getFontColor();

        // The activity is the banner listener, so onBannerLoaded decides where the ad goes.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);

        // initViews ends by calling signIn, so sign-in starts as soon as the screen is built.
        initViews();
    }

    @Override
    public void onDestroy() {
        // The banner ad is destroyed first, before the dialogs are closed.
        if (adView != null) {
            adView.destroy();
        }
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (wifiConfirmDialog != null) {
                if (wifiConfirmDialog.isShowing()) {
                    wifiConfirmDialog.dismiss();
                }
                wifiConfirmDialog = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (overwriteConfirmDialog != null) {
                if (overwriteConfirmDialog.isShowing()) {
                    overwriteConfirmDialog.dismiss();
                }
                overwriteConfirmDialog = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (pinDialog != null) {
                if (pinDialog.isShowing()) {
                    pinDialog.dismiss();
                }
                pinDialog = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (patternDialog != null) {
                if (patternDialog.isShowing()) {
                    patternDialog.dismiss();
                }
                patternDialog = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            if (safeDialog != null) {
                if (safeDialog.isShowing()) {
                    safeDialog.dismiss();
                }
                safeDialog = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        // The superclass is called last, after every dialog has been released.
        super.onDestroy();
    }

    @Override
    public void onReturnFromBackground() {
        // The flag is used up once: the first return after the sign-in screen or an interstitial
        // is let through, and the next one asks for the lock again.
        if (signInInProgress) {
            signInInProgress = false;
        } else {
            // Ask for the lock type chosen in the settings.
            if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                showPinDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                showPatternDialog();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                showSafeDialog();
            }
        }
    }

    /**
     * Reads the settings again so changes made since onCreate show when this screen resumes; each
     * view is null-checked because onResume may call this before initViews has bound it.
     */
    private void applyTheme() {
        this.typeface = this.themeManager.getFont();
        this.paperIndex = this.themeManager.getPaperStyle();
        this.textColor = this.themeManager.getFontColor();
        if (backupTitle != null) {
            this.backupTitle.setTypeface(this.typeface);
            // The title is always white, whatever font color is chosen.
            this.backupTitle.setTextColor(Color.WHITE);
            backupTitle.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.backup_restore_title));
        }
        if (loginWelcome != null) {
            this.loginWelcome.setTypeface(this.typeface);
            this.loginWelcome.setTextColor(this.textColor);
            // The welcome text is rebuilt with the account's display name, or cleared when signed
            // out, to match updateLoginViews.
            if (signInAccount != null) {
                loginWelcome.setText(AppUtils.getLocalizedStringWithArg(getApplicationContext(), R.string.login_welcome, signInAccount.getDisplayName()));
            } else {
                loginWelcome.setText("");
            }
        }
        if (loginBackup != null) {
            this.loginBackup.setTypeface(this.typeface);
            this.loginBackup.setTextColor(this.textColor);
            this.loginBackup.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.login_backup));
        }
        if (loginRestore != null) {
            this.loginRestore.setTypeface(this.typeface);
            this.loginRestore.setTextColor(this.textColor);
            this.loginRestore.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.login_restore));
        }
        if (loginLogout != null) {
            this.loginLogout.setTypeface(this.typeface);
            this.loginLogout.setTextColor(this.textColor);
            this.loginLogout.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.login_logout));
        }
        if (loginLogin != null) {
            this.loginLogin.setTypeface(this.typeface);
            this.loginLogin.setTextColor(this.textColor);
            this.loginLogin.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.login_login));
        }
        if (backgroundLayout != null) {
            // The background drawable is found by name, so a saved value of 3 looks up "bg3"; if
            // no drawable has that name, getIdentifier returns 0 and the background is removed.
            this.backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + themeManager.getSavedFontColor(), "drawable", getPackageName()));
        }
        if (this.entryPaperOverlay != null) {
            // Same lookup by name for the paper overlay, built from the paper index read above.
            this.entryPaperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + this.paperIndex, "drawable", getPackageName()));
        }
    }

    /**
     * Binds and sizes every view, hides the signed-in controls, applies the theme, then starts
     * sign-in.
     */
    private void initViews() {
        this.signInInProgress = false;
        this.backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        this.entryPaperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);
        this.entryContentHolder = (LinearLayout) findViewById(R.id.entry_content_holder);
        // The content holder takes its size from the shared list params of LayoutSizes.
        this.entryContentHolder.setLayoutParams(this.layoutManager.getListParams());
        signInInProgress = false;
        this.calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
        // The header is as tall as one row from LayoutSizes.
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.layoutManager.getRowHeight());
        this.calendarHeader.setLayoutParams(headerParams);
        this.backButton = (ImageView) findViewById(R.id.entry_back_button);
        this.backButton.setLayoutParams(this.layoutManager.getLeftMiddleParams());
        this.backButton.setOnClickListener(this);
        this.backupTitle = (TextView) findViewById(R.id.backup_title);
        this.backupDriveImage = (ImageView) findViewById(R.id.backup_drive);
        // The Drive image is two thirds of the screen width and 3.6 times wider than tall: a
        // 1080-pixel screen gives 720 by 200.
        RelativeLayout.LayoutParams driveParams = new RelativeLayout.LayoutParams((int) (Math.floor(layoutManager.getScreenWidth() / 1.5f)), (int) (Math.floor(layoutManager.getScreenWidth() / 1.5f / 3.6f)));
        driveParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The top margin equals the image height, so the 720 by 200 image above sits 200 pixels
        // down.
        driveParams.setMargins(0, (int) Math.floor(driveParams.height), 0, 0);
        this.backupDriveImage.setLayoutParams(driveParams);
        this.buttonsHolder = (LinearLayout) findViewById(R.id.btns_holder);
        // The backup, restore and logout controls stay hidden until updateLoginViews sees an
        // account.
        this.buttonsHolder.setVisibility(View.GONE);
        this.loginWelcome = (TextView) findViewById(R.id.login_welcome);
        this.loginBackup = (TextView) findViewById(R.id.login_backup);
        this.loginRestore = (TextView) findViewById(R.id.login_restore);
        this.loginLogout = (TextView) findViewById(R.id.login_logout);
        this.loginLogout.setVisibility(View.GONE);
        this.loginLogin = (TextView) findViewById(R.id.login_login);
        loginBackup.setOnClickListener(this);
        loginRestore.setOnClickListener(this);
        loginLogout.setOnClickListener(this);
        loginLogin.setOnClickListener(this);
        // The theme runs before signIn so the texts are set before updateLoginViews may change the
        // welcome and visibility.
        this.applyTheme();
        signIn();
    }

    @Override
    public void onClick(View v) {
        // Connection type 0: no connection, 1: mobile data only.
        // Request codes: 1002/1004 backup, 1005/1003 restore (the first of each after the mobile data warning).
        switch (v.getId()) {
            case R.id.entry_back_button:
                onBackPressed();
                break;
            case R.id.login_backup:
                // No connection shows a toast and asks nothing; the connection type is fetched
                // again in each branch.
                if (AppUtils.getConnectionType(this) == 0) {
                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.no_internet), Toast.LENGTH_SHORT).show();
                } else if (AppUtils.getConnectionType(this) == 1) {
                    // On mobile data, a yes here (1002) starts the backup at once, without the
                    // overwrite question.
                    wifiConfirmDialog = new YesNoDialog(this, this, AppUtils.getLocalizedString(getApplicationContext(), R.string.no_wifi), typeface, textColor, 1002);
                    wifiConfirmDialog.show();
                } else {
                    // On any other connection type the overwrite question is asked directly, and a
                    // yes (1004) starts the backup.
                    overwriteConfirmDialog = new YesNoDialog(this, this, AppUtils.getLocalizedString(getApplicationContext(), R.string.overwrite_data), typeface, textColor, 1004);
                    overwriteConfirmDialog.show();
                }
                break;
            case R.id.login_restore:
                if (AppUtils.getConnectionType(this) == 0) {
                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.no_internet), Toast.LENGTH_SHORT).show();
                } else if (AppUtils.getConnectionType(this) == 1) {
                    // On mobile data a yes here (1005) leads to a second question with code 1003
                    // before the restore.
                    wifiConfirmDialog = new YesNoDialog(this, this, AppUtils.getLocalizedString(getApplicationContext(), R.string.no_wifi), typeface, textColor, 1005);
                    wifiConfirmDialog.show();
                } else {
                    // On any other connection type only the overwrite question is asked, and a yes
                    // (1003) starts the restore.
                    overwriteConfirmDialog = new YesNoDialog(this, this, AppUtils.getLocalizedString(getApplicationContext(), R.string.overwrite_data), typeface, textColor, 1003);
                    overwriteConfirmDialog.show();
                }
                break;
            case R.id.login_logout:
                // Signs out and then leaves the screen once the sign out completes.
                signOut();
                break;
            case R.id.login_login:
                // Runs the same path as on start: the cached account if it has the scope,
                // otherwise the sign-in screen.
                signIn();
                break;
        }
    }

    @Override
    protected void onResume() {
        // The ad is resumed and the theme reapplied each time the screen comes back.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        ((MyForegroundListenerApplication) getApplication()).setListener(this);
        applyTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            // Set so that coming back from the ad does not bring up the lock dialog.
            this.signInInProgress = true;
        } else {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // The superclass call also finishes the activity, right after the explicit finish and
            // the fade transition.
            super.onBackPressed();
        }
    }

    @Override
    public void onUnlockResult(boolean result, boolean recoverPressed) {
        if (result) {
            if (pinDialog != null && pinDialog.isShowing()) {
                pinDialog.dismiss();
            } else if (patternDialog != null && patternDialog.isShowing()) {
                patternDialog.dismiss();
            } else if (safeDialog != null && safeDialog.isShowing()) {
                safeDialog.dismiss();
            }
        }
    }

    /**
     * Only a yes answer acts. 1002 and 1004 start the backup directly. 1005 opens a second dialog
     * with code 1003, and only that second yes starts the restore.
     */
    @Override
    public void onChoice(boolean result, int requestCode) {
        if (result) {
            switch (requestCode) {
                case 1002:
                    new BackupTask().execute();
                    break;
                case 1004:
                    new BackupTask().execute();
                    break;
                case 1005:
                    // The field is reused for the second question, so onDestroy closes it like the
                    // first one.
                    wifiConfirmDialog = new YesNoDialog(this, this, AppUtils.getLocalizedString(getApplicationContext(), R.string.overwrite_data), typeface, textColor, 1003);
                    wifiConfirmDialog.show();
                    break;
                case 1003:
                    // Only the second yes in the restore path reaches this case.
                    new RestoreTask().execute();
                    break;
            }
        }
    }

    @Override
    public void onResult(int buttonId) {
        if (buttonId == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onBannerLoaded(boolean isHomeScreen) {
        if (isHomeScreen) {
            if (adView != null) {
                if (bannerHolder != null) {
                    bannerHolder.removeAllViews();
                    bannerHolder.addView(adView);
                    bannerHolder.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, zips the data and starts the upload chain off the
     * main thread, then closes the dialog.
     */
    private class BackupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assigned to the shared field so onDestroy can close it if the activity goes away
            // during the task.
            progressDialog = new ProgressDialog(GDriveActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getLocalizedString(GDriveActivity.this, R.string.backup_in_progress));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Zipping runs on the background thread; the returned path is what the upload chain
            // reads from.
            String path = FileUtils.backupToZip(getApplicationContext());
            // This only starts the Drive chain and returns, so the backed-up or failed toast comes
            // later from the Drive callbacks.
            uploadBackupFile(path);
            Log.v("DRIVE_TEST", "file zipped: " + path);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs once doInBackground returns, so the dialog closes when the upload has been
            // started, and the outcome toast arrives on its own.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Same progress dialog pattern as BackupTask, but starts the download and unpack chain.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the same shared field as BackupTask, so onDestroy can close whichever dialog is
            // showing.
            progressDialog = new ProgressDialog(GDriveActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppUtils.getLocalizedString(GDriveActivity.this, R.string.restorin_in_progress));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.v("BACKUP_TEST", "doInBackground");
            // The restored or failed toast comes from the Drive callbacks once the restore is done.
            restoreBackup();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs once restoreBackup has returned, that is, when the Drive chain has been
            // started.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
    }
}
