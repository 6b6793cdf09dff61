/*
 * Runs the screen for creating, viewing and editing one diary entry, with its title, body, mood
 * and a strip of attachments (cropped photos and audio clips). onCreate reads the date, list
 * positions and search keyword from the intent, then LoadEntryTask picks or creates the DiaryEntry
 * off the UI thread and runs initViews on the UI thread. Edits are held in fields until saved:
 * text watchers, the mood screen, the camera or gallery plus the crop view, and the recorder each
 * set hasChanges. SaveEntryTask writes the entry into EntryRepository.entries and persists it
 * through EntryStorage. When the app comes back from the background, a PIN, pattern or safe lock
 * dialog is shown unless skipLock was set by a screen this activity opened.
 */
package com.alvilio.diary.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.adapter.EntryPhotoAdapter;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PhotoZoomDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.dialogs.YesNoDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.EntryStorage;
import com.alvilio.diary.helpers.FileUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.ui.DiaryEntry;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tupe.my.baby.diary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements many callbacks so that text fields, views, the photo adapter, the dialogs, the
 * application and the ad manager can all report back here. Their state lives in shared fields that
 * are read both by UI callbacks and by the two AsyncTasks.
 */
@SuppressWarnings("deprecation")
public class EntryActivity extends Activity implements TextWatcher,
        View.OnClickListener,
        EntryPhotoAdapter.OnEntryClickListener,
        PatternLockDialog.PatternCallback,
        PinLockDialog.PinCallback,
        SafeLockDialog.SafeLockListener,
        YesNoDialog.YesNoListener,
        PhotoZoomDialog.DeleteListener,
        MyForegroundListenerApplication.BackgroundListener,
        AlvilioAdManager.BannerAdListener,
        AlvilioAdManager.AdResultListener {

    /**
     * Permission stuff:
     */
    private int pendingPermissionAction = 0;
    /**
     * Set in onCreate from the current grants and updated in onRequestPermissionsResult. Below API
     * 23 both flags are set true, because runtime permission checks start at that level.
     */
    private boolean storageGranted;
    private boolean audioGranted;
    /**
     * onRequestPermissionsResult reads index 0 and 1 of the results for this pair, so it must stay
     * exactly two entries.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * A single permission, so the audio branch of the result handler expects a result array of
     * length one.
     */
    private static String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * These codes only tell the two permission requests apart in onRequestPermissionsResult;
     * activity results use their own constants further down.
     */
    private static int storageRequestCode = 0, audioRequestCode = 1;

    RelativeLayout backgroundLayout;
    RelativeLayout paperOverlay;

    /**
     * Typeface and text colour are cached from AppSettings and re-read by applyTheme on every
     * resume.
     */
    Typeface typeface;
    int textColor;
    /**
     * Comes from the saved font colour setting and is used as the number in drawable names such as
     * btn_settings_list_N.
     */
    private int backgroundIndex;

    /*
        Editable entry stuff:
     */
    DiaryEntry entry;
    /**
     * Built from the DATE_SELECTED extra in milliseconds; it is also the key used to look up an
     * existing entry.
     */
    Date entryDate;
    /**
     * Holds the entry's own date and time, while currentCalendar holds the moment the screen
     * opened; saveEntry compares the two by year, month and day.
     */
    Calendar entryCalendar;
    Calendar currentCalendar;

    //positions
    int globalPosition;
    /**
     * Both positions are -1 for a new entry. globalPosition is an index into
     * EntryRepository.entries and listPosition an index among the entries for the date or search,
     * so any value of 0 or more means an edit.
     */
    int listPosition;

    //boolean
    private boolean hasChanges;
    /**
     * hasChanges is set by any edit and cleared after a save or a discard; canSave is true only
     * while both the title and the body hold non-blank text.
     */
    private boolean canSave;
    /**
     * Once the entry is removed, handleBack skips the discard prompt so the screen can close
     * straight away.
     */
    private boolean isDeleted = false;

    /*
        Views:
     */
    RelativeLayout contentHolder;

    //header
    RelativeLayout calendarHeader;
    TextView dayOfWeekText;
    TextView dateText;

    ImageView backButton;
    ImageView moodButton;
    TextView timeText;

    EditText titleField;

    //bottom bar
    ImageView deleteButton;
    ImageView saveButton;
    ImageView addPhotoButton;

    RecyclerView photoList;
    EntryPhotoAdapter photoAdapter;
    /**
     * The attachment list given to the entry on save; photos and recorded audio files sit in it
     * side by side.
     */
    ArrayList<String> photoPaths;
    /**
     * Files removed in the zoom dialog are only deleted from disk when an edited entry is saved,
     * so discarding changes keeps them.
     */
    ArrayList<String> deletedPhotoPaths;
    /**
     * Every newly cropped photo or recorded clip is also appended here as it is added.
     */
    ArrayList<String> newPhotoPaths;

    //main body
    EditText bodyField;

    //new image/photo holder
    RelativeLayout newImageHolder;
    /**
     * The holder's height is reused as its hidden translationY, which keeps it just below its
     * resting place until toggleImageHolder slides it in.
     */
    RelativeLayout.LayoutParams imageHolderParams;
    ImageView closeImageButton;
    LinearLayout cameraHolder;
    LinearLayout galleryHolder;
    LinearLayout microphoneHolder;
    ImageView galleryButton;
    ImageView cameraButton;
    ImageView microphoneButton;
    PhotoZoomDialog photoOptionsDialog;
    YesNoDialog confirmDialog;

    /**
     * imageHolderShown changes only when a slide animation ends; while imageHolderAnimating is
     * true, toggle requests are ignored.
     */
    boolean imageHolderShown;
    boolean imageHolderAnimating;
    /**
     * True while the crop view is open; handleBack does nothing in that state.
     */
    boolean cropPending;

    RelativeLayout cropHolder;
    CropImageView cropImageView;
    TextView cropButton;
    ImageView rotateLeftButton;
    ImageView rotateRightButton;

    /**
     * Empty means no target file yet. openCamera fills it before capture so the camera writes
     * there, and the crop callback either reuses it or creates a new file, then resets it to
     * empty.
     */
    String imagePath;

    //Theme stuff
    AppSettings theme;
    /**
     * Picks the paper_N drawable for the overlay in applyTheme.
     */
    int paperIndex;

    //Ad stuff
    AdView adView;
    RelativeLayout bannerHolder;

    /**
     * Audio stuff:
     */
    private RelativeLayout audioRecordHolder;
    private ImageView audioRecordStopButton;
    private ObjectAnimator pulseAnimator;
    private MediaRecorder recorder;

    /**
     * Path of the clip being recorded; stopMediaRecorder adds it to the attachments and resets it
     * to empty.
     */
    private String audioFilePath;

    //utils stuff
    Display display;
    LayoutSizes layoutMetrics;

    ProgressDialog progressDialog;

    //dialogs:
    SafeLockDialog safeDialog;
    PatternLockDialog patternDialog;
    PinLockDialog pinDialog;

            /*
                ESPRESSO TEST STUFF
             */

    private static AtomicBoolean espressoRunning;

    /**
     * One-shot flag: the next onReturnFromBackground call clears it instead of showing a lock
     * dialog.
     */
    private boolean skipLock;

    /**
     * Looks up the Espresso class once and caches the answer in a static AtomicBoolean, so later
     * calls skip the reflection. The method is synchronized so two first calls cannot both create
     * the cached value.
     */
    public static synchronized boolean isEspressoRunning() {
        if (espressoRunning == null) {
            boolean running;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                running = true;
            } catch (ClassNotFoundException e) {
                running = false;
            }
            espressoRunning = new AtomicBoolean(running);
        }
        return espressoRunning.get();
    }

    /**
     * If the system wants a rationale shown for either storage permission, an explanation dialog
     * asks first and its Ok button sends the request. Otherwise the request goes out directly, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppUtils.getLocalizedString(getApplicationContext(), R.string.permission_have_to));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(EntryActivity.this, storagePermissions, storageRequestCode);
                }
            });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(this, storagePermissions, storageRequestCode);
        }
    }

    /**
     * Same flow as the storage request, but for the microphone only and with its own request code.
     */
    private void requestAudioPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_have_to);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(EntryActivity.this, audioPermissions, audioRequestCode);
                }
            });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(this, audioPermissions, audioRequestCode);
        }
    }

    /**
     * Records the outcome in storageGranted or audioGranted and, after a grant, resumes the action
     * the user tapped, which pendingPermissionAction holds (0 gallery, 1 camera, 2 microphone). An
     * empty result array, as when the request is interrupted, matches no branch and changes
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storageRequestCode) {
            // The denial branch runs if either of the two storage permissions was refused.
            if (grantResults.length == 2 &&
                    (grantResults[0] == PackageManager.PERMISSION_DENIED
                            || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                storageGranted = false;
                // shouldShowRequestPermissionRationale returning false after a denial means the
                // system will no longer show its own prompt, so the only way left is the app
                // details screen in Settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(AppUtils.getLocalizedString(getApplicationContext(), R.string.permission_have_to));
                    builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's page in system settings as a new task, kept out of
                            // history and recents, so the user can grant the permission by hand.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            } else if (grantResults.length == 2 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // This branch is reached only when neither result is denied, so in practice both
                // storage permissions are granted here.
                storageGranted = true;
                // Resumes the action the user tapped before the prompt; the default of 0 opens the
                // gallery.
                if (pendingPermissionAction == 0) {
                    openGallery();
                } else if (pendingPermissionAction == 1) {
                    openCamera();
                }
            }
        } else if (requestCode == audioRequestCode) {
            // Mirrors the storage branch for the single microphone permission; after a grant, only
            // a pending action of 2 starts recording.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_DENIED) {
                audioGranted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.permission_have_to);
                    builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    });
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                }
            } else if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                audioGranted = true;
                if (pendingPermissionAction == 2) {
                    startAudioRecording();
                }
            }
        }
    }

    /**
     * Inits an activity:
     *
     * @param savedInstanceState a save instance bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are not set up here; initViews runs only after LoadEntryTask has fetched the
        // entry, so until then every view field is null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);

        // Screen-based sizes are computed once for this display; initViews builds all its layout
        // params from them.
        layoutMetrics = LayoutSizes.getInstance();
        display = getWindowManager().getDefaultDisplay();
        layoutMetrics.computeLayout(display);

        // Loads the stored theme before any view is styled, and caches the font, colour,
        // background and paper values from it.
        theme = AppSettings.getInstance();
        theme.load(getApplicationContext());
        typeface = theme.getFont();
        textColor = theme.getFontColor();
        backgroundIndex = theme.getSavedFontColor();
        paperIndex = theme.getPaperStyle();

        /**
         * Camera stuff:
         */

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when
            // both are granted: 0 + 0 = 0, while one denial gives -1.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
            } else {
                storageGranted = false;
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                audioGranted = false;
            } else {
                audioGranted = true;
            }
        } else {
            // Below API 23 permissions are granted at install time, so both flags start true.
            storageGranted = true;
            audioGranted = true;
        }

        /**
         * Getting intent:
         */
        Intent intent = getIntent();
        entryDate = new Date();
        // A missing DATE_SELECTED extra falls back to -1 milliseconds, which is one millisecond
        // before the Unix epoch.
        entryDate.setTime(intent.getLongExtra("DATE_SELECTED", -1));
        // Both default to -1 when absent, which marks the entry as new throughout the class.
        listPosition = intent.getIntExtra("ENTRY_IN_LIST", -1);
        globalPosition = intent.getIntExtra("ENTRY_IN_GLOBAL_LIST", -1);
        // Null becomes an empty string so that LoadEntryTask can call equals on it without a null
        // check; an empty keyword means normal date lookup.
        keyword = intent.getStringExtra("KEYWORD");
        if (keyword == null) {
            keyword = "";
        }

        Log.v("ENTRY_TEST", "date: " + entryDate +
                "\nposition in list: " + listPosition +
                "\nglobal position: " + globalPosition +
                "\nkeyword: " + keyword);

        /**
         * Init calendars:
         */
        entryCalendar = Calendar.getInstance();
        entryCalendar.setTime(entryDate);
        // Under Espresso the calendar is reset to now, so the header and the saved date do not
        // depend on the DATE_SELECTED extra.
        if (EntryActivity.isEspressoRunning()) {
            entryCalendar = Calendar.getInstance();
        }

        // Taken once when the screen opens; both the time label and saveEntry use this moment as
        // "now".
        currentCalendar = Calendar.getInstance();

        Log.v("CALENDAR_TEST", "start: date = " + entryDate + ", day: " + entryCalendar.get(Calendar.DAY_OF_MONTH));

        // Starts clean; only later edits set hasChanges.
        hasChanges = false;
        isDeleted = false;

        // The ad manager calls back into onBannerLoaded, where the banner is placed into
        // bannerHolder.
        adView = AlvilioAdManager.getInstance().createBannerAd(this, this);

        //load entry
        new LoadEntryTask().execute();
    }

    @Override
    protected void onResume() {
        // The banner is resumed and paused with the activity; it may be null if the ad manager did
        // not create one.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        ((MyForegroundListenerApplication) getApplication()).setListener(this);
        // Runs on every resume so changes made on other screens show up; applyTheme checks each
        // view for null, because before LoadEntryTask finishes the views do not exist yet.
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
    public void onDestroy() {
        // Tears down the ad, any live recorder and every dialog before the window goes away, so no
        // dialog outlives the activity.
        if (adView != null) {
            adView.destroy();
        }

        // A recording still running when the screen goes away is ended, freeing the microphone.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        // Each dialog is dismissed only if it is showing and then dropped; the first three are
        // wrapped so one failure does not stop the rest of the cleanup.
        try {
            if (photoOptionsDialog != null) {
                if (photoOptionsDialog.isShowing()) {
                    photoOptionsDialog.dismiss();
                }
                photoOptionsDialog = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (confirmDialog != null) {
                if (confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                }
                confirmDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pinDialog != null) {
            if (pinDialog.isShowing()) {
                pinDialog.dismiss();
            }
            pinDialog = null;
        }
        if (patternDialog != null) {
            if (patternDialog.isShowing()) {
                patternDialog.dismiss();
            }
            patternDialog = null;
        }
        if (safeDialog != null) {
            if (safeDialog.isShowing()) {
                safeDialog.dismiss();
            }
            safeDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Re-reads every theme value, then restyles only the views that already exist. Date labels
     * stay white, while the time, the fields, the crop button, the holder and the close button use
     * the font colour.
     */
    private void applyTheme() {
        typeface = theme.getFont();
        textColor = theme.getFontColor();
        paperIndex = theme.getPaperStyle();
        backgroundIndex = theme.getSavedFontColor();

        if (dayOfWeekText != null) {
            dayOfWeekText.setTypeface(typeface);
            dayOfWeekText.setTextColor(Color.WHITE);
        }
        if (dateText != null) {
            dateText.setTypeface(typeface);
            dateText.setTextColor(Color.WHITE);
        }
        if (timeText != null) {
            timeText.setTypeface(typeface);
            timeText.setTextColor(textColor);
        }

        if (titleField != null) {
            titleField.setTypeface(typeface);
            titleField.setTextColor(textColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The drawable id is looked up by name from the background index, for example
                // index 3 gives btn_settings_list_3; getDrawable is only available from Lollipop,
                // hence the branch.
                titleField.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName())));
            } else {
                titleField.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName())));
            }

            // The hint keeps the text colour's RGB with alpha 100 out of 255, about 39% opacity,
            // so it reads as a faded version of the typed text.
            int red = Color.red(textColor);
            int green = Color.green(textColor);
            int blue = Color.blue(textColor);
            titleField.setHintTextColor(Color.argb(100, red, green, blue));
            titleField.setHint(AppUtils.getLocalizedString(this, R.string.entry_title_hint));
        }
        if (bodyField != null) {
            bodyField.setTypeface(typeface);
            bodyField.setTextColor(textColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bodyField.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName())));
            } else {
                bodyField.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_" + backgroundIndex, "drawable", getPackageName())));
            }

            int red = Color.red(textColor);
            int green = Color.green(textColor);
            int blue = Color.blue(textColor);
            bodyField.setHintTextColor(Color.argb(100, red, green, blue));
            bodyField.setHint(AppUtils.getLocalizedString(this, R.string.entry_text_hint));
        }

        if (cropButton != null) {
            cropButton.setTypeface(typeface);
            cropButton.setTextColor(textColor);
            cropButton.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.crop_photo_text));
        }

        if (newImageHolder != null) {
            newImageHolder.setBackgroundColor(textColor);
        }

        if (backgroundLayout != null) {
            // The background and crop screens both use the drawable bgN, named after the saved
            // font colour index.
            backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + theme.getSavedFontColor(), "drawable", getPackageName()));
        }

        if (cropHolder != null) {
            cropHolder.setBackgroundResource(getResources().getIdentifier("bg" + theme.getSavedFontColor(), "drawable", getPackageName()));
        }

        if (closeImageButton != null) {
            closeImageButton.setColorFilter(textColor);
        }

        if (paperOverlay != null) {
            // The paper texture is chosen by paperIndex, for example paper_2.
            paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperIndex, "drawable", getPackageName()));
        }
    }

    /**
     * Inits views:
     */
    private void initViews() {
        // Finds, sizes and wires every view of the screen from layoutMetrics, fills them from the
        // loaded entry and builds the crop, photo strip and recording views. It is called on the
        // UI thread by LoadEntryTask, after entry has been set.
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);

        // Each freshly loaded screen starts with the lock allowed on return and no pending image
        // file.
        skipLock = false;
        imagePath = "";

        /**
         * Content holder:
         */

        contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);

        RelativeLayout.LayoutParams params = layoutMetrics.getListParams();
        contentHolder.setLayoutParams(params);

        /**
         * Header:
         */

        calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                layoutMetrics.getRowHeight()
        );
        calendarHeader.setLayoutParams(params);

        dayOfWeekText = (TextView) findViewById(R.id.entry_day_in_week_text);
        dateText = (TextView) findViewById(R.id.entry_date_text);

        // The header row is split between the two labels: the weekday gets rowHeight / 1.6 and the
        // date gets the rest, so a 160 px row gives 100 px and 60 px.
        RelativeLayout.LayoutParams dayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) Math.floor(layoutMetrics.getRowHeight() / 1.6f)
        );
        dayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) Math.floor(layoutMetrics.getRowHeight() - dayParams.height)
        );
        dateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        dayOfWeekText.setLayoutParams(dayParams);
        dateText.setLayoutParams(dateParams);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes a Sunday-first array;
        // Wednesday gives 4 - 1 = 3.
        dayOfWeekText.setText(
                String.format("%s,",
                        AppUtils.getLocalizedStringArray(
                                getApplicationContext(),
                                R.array.days_in_week_full_su)[
                                entryCalendar.get(Calendar.DAY_OF_WEEK) - 1
                                ]
                )
        );
        // MONTH is 0-based, so it indexes the month-name array directly. The result reads like
        // "Mar 10, 2021" with the short month, the day and the year.
        dateText.setText(
                String.format("%1$s %2$d, %3$d",
                        AppUtils.getLocalizedStringArray(
                                getApplicationContext(),
                                R.array.months_3_letter_normal)[
                                entryCalendar.get(Calendar.MONTH)
                                ],
                        entryCalendar.get(Calendar.DAY_OF_MONTH),
                        entryCalendar.get(Calendar.YEAR)
                )
        );

        backButton = (ImageView) findViewById(R.id.entry_back_button);
        backButton.setLayoutParams(layoutMetrics.getLeftMiddleParams());
        backButton.setOnClickListener(this);

        // Copied into a field so the mood screen can change it before save; saveEntry writes this
        // field back into the entry.
        mood = entry.getMood();

        moodButton = (ImageView) findViewById(R.id.entry_mood);
        moodButton.setLayoutParams(layoutMetrics.getBadgeParams());
        moodButton.setOnClickListener(this);
        // The drawable is chosen by name, emoji_N. If no such drawable exists, getIdentifier
        // returns 0, getDrawable throws, and the first emoji is shown instead.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                moodButton.setImageDrawable(getDrawable(getResources().getIdentifier("emoji_" + mood, "drawable", getPackageName())));
            } else {
                moodButton.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("emoji_" + mood, "drawable", getPackageName())));
            }
        } catch (Exception e) {//in case there is something wrong
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                moodButton.setImageDrawable(getDrawable(getResources().getIdentifier("emoji_1", "drawable", getPackageName())));
            } else {
                moodButton.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("emoji_1", "drawable", getPackageName())));
            }
        }

        timeText = (TextView) findViewById(R.id.time_text);
        // On either branch a new entry (both positions -1) shows the current clock time, and an
        // existing entry shows its stored hour and minute.
        if (entryCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && entryCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)
                && entryCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)) {
            if (listPosition == -1 && globalPosition == -1) {
                timeText.setText(
                        AppUtils.formatTime(
                                currentCalendar.get(Calendar.HOUR_OF_DAY),
                                currentCalendar.get(Calendar.MINUTE)
                        )
                );
            } else {
                timeText.setText(
                        AppUtils.formatTime(
                                entryCalendar.get(Calendar.HOUR_OF_DAY),
                                entryCalendar.get(Calendar.MINUTE)
                        )
                );
            }
        } else {
            if (listPosition == -1 && globalPosition == -1) {
                timeText.setText(
                        AppUtils.formatTime(
                                currentCalendar.get(Calendar.HOUR_OF_DAY),
                                currentCalendar.get(Calendar.MINUTE)
                        )
                );
            } else {
                timeText.setText(
                        AppUtils.formatTime(
                                entryCalendar.get(Calendar.HOUR_OF_DAY),
                                entryCalendar.get(Calendar.MINUTE)
                        )
                );
            }
        }
        /**
         * Title and text:
         */

        titleField = (EditText) findViewById(R.id.entry_title);

        // The title sits below the time label and uses the divider's size from layoutMetrics.
        params = layoutMetrics.getDividerParams();
        params.addRule(RelativeLayout.BELOW, R.id.time_text);
        titleField.setLayoutParams(params);
        // The text is set before the watcher is attached, so filling in the loaded title does not
        // count as a change.
        titleField.setText(entry.getTitle());
        titleField.addTextChangedListener(this);
        titleField.clearFocus();

        /**
         * Bottom bar:
         */

        int margin = (int) Math.floor(layoutMetrics.getLeftMiddleParams().width / 3.0f);

        // The side margin is a third of a button's width, so a 90 px button gets 30 px. The delete
        // button sits to the right of the back button.
        params = new RelativeLayout.LayoutParams(
                layoutMetrics.getLeftMiddleParams().width,
                layoutMetrics.getLeftMiddleParams().height
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.entry_back_button);
        params.setMargins(margin, 0, 0, 0);

        deleteButton = (ImageView) findViewById(R.id.entry_delete_button);
        // Only an existing entry can be deleted, so for a new one the button is removed from the
        // layout.
        if (globalPosition >= 0) {
            deleteButton.setLayoutParams(params);
            deleteButton.setOnClickListener(this);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        params = new RelativeLayout.LayoutParams(
                layoutMetrics.getLeftMiddleParams().width,
                layoutMetrics.getLeftMiddleParams().height
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.setMargins(0, 0, margin, 0);

        // The save button is pinned to the right edge; its enabled or disabled icon is set further
        // down from the field contents.
        saveButton = (ImageView) findViewById(R.id.entry_save_button);
        saveButton.setLayoutParams(params);
        saveButton.setOnClickListener(this);

        // The add-photo button sits just left of save, with the same margin.
        params = new RelativeLayout.LayoutParams(
                layoutMetrics.getLeftMiddleParams().width,
                layoutMetrics.getLeftMiddleParams().height
        );
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.LEFT_OF, R.id.entry_save_button);
        params.setMargins(0, 0, margin, 0);

        addPhotoButton = (ImageView) findViewById(R.id.entry_add_photo_button);
        addPhotoButton.setLayoutParams(params);
        addPhotoButton.setOnClickListener(this);

        photoList = (RecyclerView) findViewById(R.id.entry_photo_list);
        photoList.setLayoutParams(layoutMetrics.getBottomBarParams());

        /**
         * New photo/image holder view:
         */

        imageHolderParams = new RelativeLayout.LayoutParams(
                layoutMetrics.getListParams().width,
                (int) Math.floor(layoutMetrics.getDividerParams().height * 1.5f)
        );
        imageHolderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        // The holder starts shifted down by its own height, below its resting place, and
        // imageHolderShown matches that. Its height is 1.5 times the divider's, so a 200 px
        // divider gives 300 px.
        newImageHolder = (RelativeLayout) findViewById(R.id.entry_new_image_holder);
        newImageHolder.setLayoutParams(imageHolderParams);
        newImageHolder.setTranslationY(imageHolderParams.height);
        imageHolderShown = false;

        // The close button is a square of 33% of the holder height and is inset by 30% of its own
        // size; a 300 px holder gives a 99 px button with 29 px insets.
        params = new RelativeLayout.LayoutParams(
                (int) Math.floor(imageHolderParams.height * 0.33f),
                (int) Math.floor(imageHolderParams.height * 0.33f)
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.setMargins(0, (int) Math.floor(params.height * 0.3f), (int) Math.floor(params.height * 0.3f), 0);

        closeImageButton = (ImageView) findViewById(R.id.camera_gallery_holder_close_button);
        closeImageButton.setLayoutParams(params);
        closeImageButton.setOnClickListener(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) Math.floor(imageHolderParams.height * 0.5f * 1.33f),
                (int) Math.floor(imageHolderParams.height * 0.5f)
        );
        // The three source buttons are half the holder's height and 1.33 times as wide, with side
        // margins of 20% of that width; a 300 px holder gives 150 x 199 px and 39 px margins. One
        // params object is shared by all three.
        layoutParams.setMargins(
                (int) Math.floor(layoutParams.width * 0.2f),
                0,
                (int) Math.floor(layoutParams.width * 0.2f),
                0
        );

        galleryButton = (ImageView) findViewById(R.id.gallery_button);
        galleryButton.setLayoutParams(layoutParams);
        galleryButton.setOnClickListener(this);

        cameraButton = (ImageView) findViewById(R.id.camera_button);
        cameraButton.setLayoutParams(layoutParams);
        cameraButton.setOnClickListener(this);

        microphoneButton = (ImageView) findViewById(R.id.microphone_button);
        microphoneButton.setLayoutParams(layoutParams);
        microphoneButton.setOnClickListener(this);

        cameraHolder = (LinearLayout) findViewById(R.id.camera_holder);
        galleryHolder = (LinearLayout) findViewById(R.id.gallery_holder);
        microphoneHolder = (LinearLayout) findViewById(R.id.microphone_holder);

        /**
         * Init photo adapter:
         */

        photoPaths = EntryRepository.getPhotoPaths(entry);
        // The paths of the loaded entry come from the repository; the removed and added lists
        // start empty on every load.
        deletedPhotoPaths = new ArrayList<>();
        newPhotoPaths = new ArrayList<>();

        // The adapter reports taps through onItemClick on this activity.
        photoAdapter = new EntryPhotoAdapter(this, this, photoPaths, display, backgroundIndex);

        photoList.setHasFixedSize(true);
        // A horizontal, fixed-size strip of thumbnails along the bottom bar.
        photoList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        photoList.setItemAnimator(new DefaultItemAnimator());
        photoList.setAdapter(photoAdapter);

        /**
         * Init main body:
         */
        bodyField = (EditText) findViewById(R.id.entry_text);

        params = new RelativeLayout.LayoutParams(
                layoutMetrics.getListParams().width,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.BELOW, R.id.entry_title);
        params.addRule(RelativeLayout.ABOVE, R.id.entry_photo_list);
        bodyField.setLayoutParams(params);
        // As with the title, the body text is filled in before the watcher is attached, so loading
        // does not set hasChanges.
        bodyField.setText(entry.getContent());
        bodyField.addTextChangedListener(this);

        //init photo options
        photoOptionsDialog = new PhotoZoomDialog(
                this,
                this,
                typeface,
                textColor,
                display
        );
        // Not cancelable, so the zoom dialog closes only through its own controls.
        photoOptionsDialog.setCancelable(false);

        /**
         * Init save button:
         */
        if (!titleField.getText().toString().trim().equals("") && !bodyField.getText().toString().trim().equals("")) {


            // The save state starts from the loaded text with the same rule onTextChanged applies
            // later: both trimmed fields must be non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                saveButton.setImageDrawable(getDrawable(R.drawable.btn_save));
            } else {
                saveButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_save));
            }

            canSave = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                saveButton.setImageDrawable(getDrawable(R.drawable.btn_save_disabled));
            } else {
                saveButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_save_disabled));
            }
            canSave = false;
        }

        /**
         * Init crop holder:
         */
        cropHolder = (RelativeLayout) findViewById(R.id.crop_holder);
        // The crop screen stays hidden until a camera or gallery result loads a bitmap into it.
        cropHolder.setVisibility(View.GONE);

        rotateLeftButton = (ImageView) findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(this);
        rotateLeftButton.setColorFilter(textColor);

        rotateRightButton = (ImageView) findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(this);
        rotateRightButton.setColorFilter(textColor);

        cropButton = (TextView) findViewById(R.id.crop_button);
        cropButton.setOnClickListener(this);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // Called when an asynchronous crop started by the crop button finishes. It writes the
        // cropped image to disk, adds the path to the attachments and closes the crop and source
        // views; any failure, including running out of memory, adds nothing and shows a toast.
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                File mPhotoFile;

                // An empty imagePath means the picture came from the gallery and has no file yet,
                // so a new one is created. After a camera shot, the capture file is overwritten
                // with the cropped result.
                if (imagePath.equals("")) {
                    mPhotoFile = FileUtils.createImageFile(EntryActivity.this);
                    imagePath = mPhotoFile.getAbsolutePath();
                } else {
                    mPhotoFile = new File(imagePath);
                }

                FileOutputStream fileStream = null;
                try {
                    fileStream = new FileOutputStream(mPhotoFile);

                    // Scales the crop to a square of the square-layout width on both sides, for
                    // example 400 x 400 px, without filtering.
                    Bitmap resized = Bitmap.createScaledBitmap(result.getBitmap(), layoutMetrics.getSquareParams().width, layoutMetrics.getSquareParams().width, false);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    resized.compress(Bitmap.CompressFormat.PNG, 100, fileStream);

                    fileStream.flush();
                    fileStream.close();

                    // Hands the new file to the media scanner so it becomes known to the media
                    // store; the completion callback does nothing.
                    MediaScannerConnection.scanFile(
                            EntryActivity.this,
                            new String[]{mPhotoFile.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            }
                    );

                    // Adding a picture counts as an unsaved change, just like typing.
                    hasChanges = true;

                    cropHolder.setVisibility(View.GONE);
                    cropPending = false;

                    // The path goes into both lists; photoPaths is the one the adapter is then
                    // reset to and the one saved with the entry.
                    newPhotoPaths.add(imagePath);
                    photoPaths.add(imagePath);

                    // Resets the target so the next picture starts from a new file.
                    imagePath = "";

                    // Slides the source holder out of view, since it was showing when the picture
                    // was chosen.
                    toggleImageHolder();

                    photoAdapter.setPaths(photoPaths);
                    photoAdapter.notifyDataSetChanged();

                } catch (Exception | OutOfMemoryError e) {
                    // Nothing was added to the entry; the stream is closed and the user is told.
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The same cleanup as success runs minus the list updates: the crop view is
                    // hidden, the pending flag cleared, the path reset and the holder toggled.
                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.photo_not_saved), Toast.LENGTH_SHORT).show();
                    cropHolder.setVisibility(View.GONE);
                    cropPending = false;

                    imagePath = "";
                    toggleImageHolder();
                    System.gc();
                    e.printStackTrace();
                }
            }
        });

        // Cleared here so that, with the crop screen hidden, back presses work again.
        cropPending = false;

        /**
         * Audio recording views stuff:
         */
        audioRecordHolder = (RelativeLayout) findViewById(R.id.audio_record_holder);
        // The recording overlay is hidden until toggleAudioRecording starts a recording.
        audioRecordHolder.setVisibility(View.GONE);

        audioRecordStopButton = (ImageView) findViewById(R.id.audio_record_stop);
        audioRecordStopButton.setColorFilter(textColor);
        audioRecordStopButton.setOnClickListener(this);

        // The stop button is a square half the screen width wide, centred; a 1080 px screen gives
        // 540 px.
        params = new RelativeLayout.LayoutParams(
                (int) Math.floor(layoutMetrics.getScreenWidth() * 0.5f),
                (int) Math.floor(layoutMetrics.getScreenWidth() * 0.5f)
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        audioRecordStopButton.setLayoutParams(params);

        // Pulses the stop button between normal size and 110%, 700 ms each way, forever, until it
        // is cancelled when recording stops.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
                audioRecordStopButton,
                PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                PropertyValuesHolder.ofFloat("scaleY", 1.1f)
        );
        pulseAnimator.setDuration(700);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        /**
         * Theming:
         */
        applyTheme();
    }

    /**
     * Writes the screen's state into the repository only when hasChanges is set, then shows the
     * saved toast in either case. It is called from SaveEntryTask's background thread.
     */
    private void saveEntry() {
        if (hasChanges) {
            Date date;

            // Picks the stored date. A new entry for today gets the current moment, and a new
            // entry for another day keeps that day but takes the current hour and minute; an
            // existing entry keeps its own date. For example, a new entry for 10 March opened at
            // 14:25 is saved as 10 March, 14:25.
            if (entryCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                    && entryCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)
                    && entryCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)) {
                if (listPosition == -1 && globalPosition == -1) {
                    date = currentCalendar.getTime();
                } else {
                    date = entryCalendar.getTime();
                }
            } else {
                if (listPosition == -1 && globalPosition == -1) {
                    entryCalendar.set(Calendar.HOUR_OF_DAY, currentCalendar.get(Calendar.HOUR_OF_DAY));
                    entryCalendar.set(Calendar.MINUTE, currentCalendar.get(Calendar.MINUTE));
                    date = entryCalendar.getTime();
                } else {
                    date = entryCalendar.getTime();
                }
            }
            String title = titleField.getText().toString().trim();
            int mood = this.mood;
            String content = bodyField.getText().toString().trim();
            // The live attachment list itself is handed over, with no copy made here.
            ArrayList<String> attachments = photoPaths;

            // A non-negative globalPosition means the entry already exists, so it is updated in
            // place at that index in the repository.
            if (globalPosition >= 0) {//editing
                entry.setTitle(title);
                entry.setMood(mood);
                entry.setContent(content);
                entry.setAttachments(attachments);
                entry.setDate(date);

                EntryRepository.entries.set(globalPosition, entry);

                //delete photos:
                if (deletedPhotoPaths != null && deletedPhotoPaths.size() > 0) {
                    // Files the user removed are deleted only now, on a saved edit; for a new
                    // entry nothing is deleted.
                    for (String path :
                            deletedPhotoPaths) {
                        new File(path).delete();
                        new File(path).exists();
                    }
                }
            } else {//adding
                // A new entry is appended, and its index is looked up so that a later save on this
                // screen edits it instead of adding a duplicate.
                entry = new DiaryEntry(
                        date,
                        title,
                        mood,
                        content,
                        attachments
                );
                EntryRepository.entries.add(entry);
                globalPosition = EntryRepository.indexOfEntry(entry);
            }

            // Persists the whole repository list, then clears hasChanges so that handleBack no
            // longer asks about discarding.
            EntryStorage.saveEntries(this);
            hasChanges = false;
        }

        // The toast is posted to the UI thread because this method runs inside an AsyncTask
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.entry_saved), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Show delete confirm dialog:
     */

    private void showDeleteConfirm() {
        // The DELETE_REQUEST tag routes the answer to the delete branch of onChoice.
        confirmDialog = new YesNoDialog(
                this,
                this,
                AppUtils.getLocalizedString(getApplicationContext(), R.string.delete_entry_text),
                typeface,
                textColor,
                EntryActivity.DELETE_REQUEST
        );
        confirmDialog.show();
    }

    /**
     * Using MediaRecorder class - start recording:
     */
    private void startAudioRecording() {
        toggleAudioRecording(true);
    }

    /**
     * Starting is ignored while the pulse animation runs, which blocks a second recorder on top of
     * the first; the overlay and pulse appear only if startMediaRecorder left a live recorder.
     * Stopping saves the clip, then hides the overlay and stops the pulse.
     */
    private void toggleAudioRecording(boolean start) {
        if (start) {
            if (!pulseAnimator.isRunning()) {
                startMediaRecorder();
                // A recorder that failed to prepare is released and null, so nothing is recording.
                if (recorder != null) {
                    audioRecordHolder.setVisibility(View.VISIBLE);
                    pulseAnimator.start();
                }
            }
        } else {
            stopMediaRecorder();
            audioRecordHolder.setVisibility(View.GONE);
            pulseAnimator.cancel();
        }
    }

    /**
     * Configures a MediaRecorder in the order its state machine requires (source, output format,
     * file, encoder) before prepare and start. The output is 3GPP audio with the AMR narrowband
     * encoder.
     */
    private void startMediaRecorder() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        // The file's path is kept in audioFilePath so that stopping can add it to the attachments.
        File audioFile = AppUtils.getNewAudioFile(this);
        audioFilePath = audioFile.getAbsolutePath();

        // The File overload of setOutputFile exists only from API 26; older devices get the path
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            recorder.setOutputFile(audioFile);
        } else {
            recorder.setOutputFile(audioFile.getAbsolutePath());
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // If prepare throws an IOException, the recorder is released and set to null, which
        // toggleAudioRecording checks.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e("RECORD_TEST", "prepare() failed");
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Appends the finished clip to the attachments, releases the recorder, refreshes the strip,
     * slides the source holder away and marks the entry changed.
     */
    private void stopMediaRecorder() {
        //done, so add to list:
        newPhotoPaths.add(audioFilePath);
        photoPaths.add(audioFilePath);

        audioFilePath = "";

        // stop must come before release, and recorder is set to null afterwards so onDestroy does
        // not release it a second time.
        recorder.stop();
        recorder.release();
        recorder = null;

        photoAdapter.setPaths(photoPaths);
        photoAdapter.notifyDataSetChanged();

        toggleImageHolder();

        hasChanges = true;
    }

    /**
     * Opens the camera:
     */
    private void openCamera() {
        // Creates the target file first and passes its URI as EXTRA_OUTPUT, so the camera writes
        // the full image to imagePath, which onActivityResult then decodes. Devices without a
        // camera only get a toast.
        if (FileUtils.hasCamera(this)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                File mPhotoFile = FileUtils.createImageFile(this);
                if (!mPhotoFile.exists()) {
                    Log.v("NEW_TEST", "openCamera, file doesn't exist");
                } else {
                    Log.v("NEW_TEST", "openCamera, file exists");
                }
                imagePath = mPhotoFile.getAbsolutePath();
                Log.v("IMAGE_PATH", "newCameraFilePath " + imagePath);
                Uri contentUri;

                // From API 22 the file is shared through a FileProvider content URI, whose
                // authority must match the provider the app declares; older versions pass a plain
                // file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    contentUri = FileProvider.getUriForFile(
                            this,
                            getString(R.string.app_id_string),
                            mPhotoFile
                    );
                } else {
                    contentUri = Uri.fromFile(mPhotoFile);
                }

                Log.v("IMAGE_PATH", "contentUri " + contentUri.getPath());

                intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

                // skipLock makes the next onReturnFromBackground call skip the lock dialog once, so
                // returning from the camera does not ask for the passcode.
                skipLock = true;
                startActivityForResult(intent, CAMERA_REQUEST);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.no_camera_text), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the gallery:
     */
    private void openGallery() {
        // Set before leaving so that returning from the picker does not show the lock.
        skipLock = true;

        // Picks from the external images collection; the chosen content URI comes back in
        // onActivityResult under GALLERY_REQUEST.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, GALLERY_REQUEST);

    }

    /**
     * Handles the YesNoDialog answers, told apart by the tag given when each dialog was created.
     */
    @Override
    public void onChoice(boolean confirmed, int tag) {
        switch (tag) {
            case EntryActivity.DELETE_REQUEST:
                if (confirmed) {
                    // Removes the entry at its repository index, saves the list, and sets
                    // isDeleted so the following back press closes the screen without the discard
                    // prompt.
                    EntryRepository.entries.remove(globalPosition);
                    EntryStorage.saveEntries(this);
                    isDeleted = true;
                    onBackPressed();
                }
                break;
            case EntryActivity.BACK_REQUEST:
                if (confirmed) {
                    // Saying yes to the back prompt saves and then leaves, through handleBack
                    // called from SaveEntryTask; if the title or body is blank, the user stays
                    // with a toast.
                    if (canSave) {
                        new SaveEntryTask().execute(true);
                    } else {
                        Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.enter_title_and_text), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Saying no drops the unsaved state, so the second back press closes the
                    // screen directly.
                    hasChanges = false;
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // All exits, including the header back button, go through handleBack.
        handleBack();
    }

    /**
     * Tags for the confirm dialogs; they sit apart from 0, the mood screen's request code, and
     * from the camera and gallery codes.
     */
    private static final int DELETE_REQUEST = 1000;
    private static final int BACK_REQUEST = 1001;

    /**
     * Handle back press:
     */
    private void handleBack() {
        // While the crop screen is open, back presses are ignored.
        if (!cropPending) {
            // Unsaved edits on an entry that still exists bring up the prompt; its answer comes
            // back in onChoice with BACK_REQUEST.
            if (hasChanges && !isDeleted) {
                confirmDialog = new YesNoDialog(
                        this,
                        this,
                        AppUtils.getLocalizedString(getApplicationContext(), R.string.discard_changes_text),
                        typeface,
                        textColor,
                        BACK_REQUEST);
                confirmDialog.show();
            } else {
                try {
                    // Closes the soft keyboard, if any view has focus, before the screen goes
                    // away.
                    View v = getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If an interstitial is shown, the screen stays open: skipLock keeps the
                        // lock from appearing when the ad closes, and onResult finishes the
                        // activity. Otherwise it finishes now with a fade.
                        if (AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), EntryActivity.this)) {
                            skipLock = true;
                        } else {
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handle click:
     *
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // Routes every tap by view id. Camera, gallery and microphone first check their permission
        // and, if it is missing, store which action to resume after the request.
        switch (view.getId()) {
            case R.id.audio_record_stop:
                toggleAudioRecording(false);
                break;
            case R.id.camera_button:
                if (storageGranted) {
                    openCamera();
                } else {
                    pendingPermissionAction = 1;
                    requestStoragePermission();
                }
                break;
            case R.id.camera_gallery_holder_close_button:
                toggleImageHolder();
                break;
            case R.id.crop_button:
                // Cropping is asynchronous; the result comes to the OnCropImageCompleteListener
                // set in initViews.
                cropImageView.getCroppedImageAsync();
                break;
            case R.id.entry_add_photo_button:
                AppUtils.hideKeyboard(this);
                toggleImageHolder();
                break;
            case R.id.entry_back_button:
                onBackPressed();
                break;
            case R.id.entry_delete_button:
                AppUtils.hideKeyboard(this);
                showDeleteConfirm();
                break;
            case R.id.entry_mood:
                AppUtils.hideKeyboard(this);

                // The mood screen is started with request code 0 and given the current mood; its
                // answer arrives in onActivityResult.
                Intent intent = new Intent(this, MoodListActivity.class);
                intent.putExtra("SELECTED_MOOD", mood);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.entry_save_button:
                // Saves without leaving, so the screen stays open afterwards.
                if (canSave) {
                    new SaveEntryTask().execute(false);
                } else {
                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.enter_title_and_text), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.gallery_button:
                if (storageGranted) {
                    openGallery();
                } else {
                    pendingPermissionAction = 0;
                    requestStoragePermission();
                }
                break;
            case R.id.microphone_button:
                if (audioGranted) {
                    startAudioRecording();
                } else {
                    pendingPermissionAction = 2;
                    requestAudioPermission();
                }
                break;
            case R.id.rotate_left:
                // Each tap turns the picture in the crop view a quarter turn, 90 degrees, left or
                // right.
                cropImageView.rotateImage(-90);
                break;
            case R.id.rotate_right:
                cropImageView.rotateImage(90);
                break;
            default:
                break;
        }
    }

    /**
     * Request codes for the camera and gallery activities; neither may be 0, which the mood result
     * branch relies on.
     */
    private static final int CAMERA_REQUEST = 1002;
    private static final int GALLERY_REQUEST = 1003;

    /**
     * Mood number of the entry; it picks the emoji_N drawable, and 1 is the fallback.
     */
    int mood;

    /**
     * Handles the results of the mood screen, the camera and the gallery. A camera or gallery
     * result opens the crop screen, and a cancelled result does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("IMAGE_PATH", "onActivityResult, " + requestCode + ", res " + resultCode);
        if (requestCode == 0) {
            // The mood screen is started with request code 0, and any positive result code is
            // taken as the mood number itself; RESULT_CANCELED (0) and RESULT_OK (-1) keep the
            // mood. That is why no other request code here may be 0.
            if (resultCode > 0) {
                try {
                    mood = resultCode;
                } catch (Exception e) {
                    mood = 1; //default one
                }
                hasChanges = true;
            }
            // The button is redrawn even when the mood is unchanged; a mood with no matching
            // drawable falls back to emoji_1.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    moodButton.setImageDrawable(getDrawable(getResources().getIdentifier("emoji_" + mood, "drawable", getPackageName())));
                } else {
                    moodButton.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("emoji_" + mood, "drawable", getPackageName())));
                }
            } catch (Exception e) {//in case there is something wrong
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        moodButton.setImageDrawable(getDrawable(getResources().getIdentifier("emoji_1", "drawable", getPackageName())));
                    } else {
                        moodButton.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("emoji_1", "drawable", getPackageName())));
                    }
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == CAMERA_REQUEST) {
            // Only RESULT_OK continues; the picture was written to imagePath through EXTRA_OUTPUT,
            // which is why openCamera set that path before starting.
            if (resultCode == RESULT_OK) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                System.gc();

                Log.v("CAMERA_TEST", "onResult camera");
                try {
                    Log.v("CAMERA_TEST", "newCameraFilePath " + imagePath);
                    // The bitmap is decoded for a size 1.5 times the square-layout width on each
                    // side, so a 400 px square asks for 600 x 600.
                    Bitmap imageBitmap = FileUtils.decodeSampledBitmap(
                            imagePath,
                            (int) Math.floor(layoutMetrics.getSquareParams().width * 1.5f),
                            (int) Math.floor(layoutMetrics.getSquareParams().width * 1.5f)
                    );
                    Log.v("CAMERA_TEST", "onResult bitmap: " + imageBitmap.getWidth() + "x" + imageBitmap.getHeight());

                    cropHolder.setVisibility(View.VISIBLE);

                    cropImageView.setImageBitmap(imageBitmap);
                    // Opening the crop screen blocks back presses until the crop finishes or
                    // fails.
                    cropPending = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == GALLERY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The gallery returns a content URI rather than a file; imagePath stays empty, so
                // the crop callback creates a new file for it.
                Uri selectedImage = data.getData();
                Bitmap bitmap;
                try {
                    bitmap = FileUtils.decodeUri(
                            this,
                            selectedImage,
                            (int) Math.floor(layoutMetrics.getSquareParams().width * 1.5f),
                            (int) Math.floor(layoutMetrics.getSquareParams().width * 1.5f)
                    );

                    cropHolder.setVisibility(View.VISIBLE);

                    cropImageView.setImageBitmap(bitmap);

                    cropPending = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The zoom dialog gets the whole list and the tapped index; deletions come back through
        // onDeleteConfirmed.
        photoOptionsDialog.setPhotos(photoPaths, position);
        photoOptionsDialog.show();
    }

    @Override
    public void onDeleteConfirmed(boolean confirmed, int position) {
        // The file stays on disk until an edit is saved. remove by value drops the first equal
        // path, so of two identical paths only one goes.
        if (confirmed) {
            String deleted = photoPaths.get(position);
            photoPaths.remove(deleted);
            deletedPhotoPaths.add(deleted);
            //delete file on save
            photoAdapter.notifyDataSetChanged();
            hasChanges = true;
        }
    }

    /**
     * Slides the holder up to rest when it is hidden and down by its own height when it is shown,
     * over 500 ms. The animating flag makes any toggle during a slide a no-op, and the shown flag
     * changes only when the slide ends.
     */
    private void toggleImageHolder() {
        if (imageHolderShown && !imageHolderAnimating) {
            imageHolderAnimating = true;
            newImageHolder.animate().translationY(imageHolderParams.height).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    imageHolderAnimating = false;
                    imageHolderShown = false;
                }
            });
        } else if (!imageHolderAnimating) {
            imageHolderAnimating = true;
            newImageHolder.animate().translationY(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    imageHolderAnimating = false;
                    imageHolderShown = true;
                }
            });
        }
    }

    /**
     * Shared by the title and the body: any edit marks the entry changed and re-evaluates canSave
     * and the save icon, so a blank field greys the button out.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        hasChanges = true;
        if (!titleField.getText().toString().trim().equals("") && !bodyField.getText().toString().trim().equals("")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                saveButton.setImageDrawable(getDrawable(R.drawable.btn_save));
            } else {
                saveButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_save));
            }

            canSave = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                saveButton.setImageDrawable(getDrawable(R.drawable.btn_save_disabled));
            } else {
                saveButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_save_disabled));
            }

            canSave = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    //withPassword:
    private void showPinDialog() {
        // Each lock dialog is created lazily, once, and shown only if it is not already up, so
        // repeated background returns do not stack dialogs.
        if (pinDialog == null) {
            pinDialog = new PinLockDialog(this, display, this);
        }
        if (!pinDialog.isShowing()) {
            pinDialog.show();
            // The theme is applied after show, once the dialog's views exist.
            pinDialog.applyTheme();
        }
    }

    private void showPatternDialog() {
        if (patternDialog == null) {
            patternDialog = new PatternLockDialog(this, display, this);
        }
        if (!patternDialog.isShowing()) {
            patternDialog.show();
            patternDialog.applyTheme();
        }
    }

    private void showSafeDialog() {
        if (safeDialog == null) {
            safeDialog = new SafeLockDialog(this, display, this);
        }
        if (!safeDialog.isShowing()) {
            safeDialog.show();
            safeDialog.refresh();
        }
    }

    /**
     * Called by the application when the app comes back to the foreground. A set skipLock is
     * consumed instead of showing a lock, because the return came from a camera, picker or ad this
     * screen opened.
     */
    @Override
    public void onReturnFromBackground() {
        Log.v("CAMERA_TEST", "openPass, " + skipLock);
        if (skipLock) {
            skipLock = false;
        } else {
            // Stored password types: 1 is PIN, 2 is pattern, 3 is the safe. The default of 0 shows
            // no lock.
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
     * On a successful unlock, the first showing lock dialog is dismissed, checked in the order
     * PIN, pattern, safe.
     */
    @Override
    public void onUnlockResult(boolean unlock, boolean reopenPin) {
        Log.v("DIALOG_DISMISS_TEST", "unlock: " + unlock + ", reopenPin: " + reopenPin);
        if (unlock) {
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
     * An ad closing with the Back result ends the screen, just as handleBack would have done
     * without an ad.
     */
    @Override
    public void onResult(int result) {
        if (result == getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Old content is removed first, so a second load event does not add the same banner view
     * twice.
     */
    @Override
    public void onBannerLoaded(boolean loaded) {
        if (loaded && adView != null && bannerHolder != null) {
            bannerHolder.removeAllViews();
            bannerHolder.addView(adView);
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle save entry:
     */
    public class SaveEntryTask extends AsyncTask<Boolean, Void, Void> {

        /**
         * Shows a non-cancelable spinner so no input reaches the screen while saving.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(EntryActivity.this);
            }

            progressDialog.setMessage("Loading entries");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Boolean... leaveAfterSave) {
            // saveEntry runs off the UI thread. If the parameter is true, the screen then leaves
            // through handleBack; with hasChanges now cleared, it goes straight to the exit path.
            saveEntry();
            if (leaveAfterSave[0]) {
                handleBack();
            }

            return null;
        }

        /**
         * The dialog is set to null after dismissing, so the next task creates a new one.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Search term from the intent, empty when the screen was opened from a date rather than from a
     * search.
     */
    String keyword;

    /**
     * Loads the entry using AsyncTask:
     */
    private class LoadEntryTask extends AsyncTask<Void, Void, Void> {

        /**
         * Blocks the screen with a spinner while the entry is fetched; the spinner is dismissed in
         * onPostExecute.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(EntryActivity.this);
            }

            progressDialog.setMessage("Loading entries");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // An existing entry is looked up by date and list position; if that lookup throws, an
            // empty entry is used instead. A new entry always starts empty.
            if (globalPosition >= 0) {
                if (keyword.equals("")) {
                    try {
                        entry = EntryRepository.getEntryForDate(entryDate, listPosition);
                    } catch (Exception e) {
                        entry = new DiaryEntry();
                    }
                } else {
                    // With a keyword, listPosition is taken as an index into the search results
                    // instead of the date's entries.
                    entry = EntryRepository.getSearchEntry(keyword, listPosition);
                }
            } else {
                entry = new DiaryEntry();
            }

            // Views may only be touched on the UI thread, so initViews is posted there once entry
            // is set.
            EntryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initViews();
                }
            });

            return null;
        }

        /**
         * Same cleanup as in SaveEntryTask: the spinner is dismissed and dropped.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
