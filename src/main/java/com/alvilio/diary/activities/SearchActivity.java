/*
 * Searches diary entries either by a date picked in a DatePickerView or by a typed keyword, lists
 * the matches in a RecyclerView, and opens EntryActivity for a tapped entry. onCreate measures the
 * screen and loads theme settings before initViews builds and sizes the views, and applyTheme
 * repaints fonts, colours and backgrounds from those settings on every resume. Each search runs in
 * SearchTask, which shows a progress dialog, queries EntryRepository off the UI thread and posts
 * the results back. requestCode, selectedDate and keyword remember the last search so it is
 * repeated when an opened entry returns. On return from background a PIN, pattern or safe lock
 * dialog is shown according to a stored preference.
 */
package com.alvilio.diary.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.adapter.EntryListAdapter;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.EntryRepository;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.alvilio.diary.ui.DatePickerView;
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own listener for clicks, list taps, date confirmation, the three lock dialogs, app
 * background transitions and ad callbacks, so all of that state lives in the fields below.
 */
public class SearchActivity extends Activity implements View.OnClickListener, EntryListAdapter.OnEntryClickListener, DatePickerView.DateConfirmListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener {

    /**
     * The order matters: computeLayout must run before initViews, which reads list width, row
     * height and screen width from screenLayout, and load must run before the font and colour
     * getters are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        bannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);

        screenLayout = LayoutSizes.getInstance();

        display = getWindowManager().getDefaultDisplay();

        screenLayout.computeLayout(display);

        themeSettings = AppSettings.getInstance();

        themeSettings.load(this);

        typeface = themeSettings.getFont();

        textColor = themeSettings.getFontColor();

        paperStyle = themeSettings.getPaperStyle();

        buttonStyle = themeSettings.getSavedFontColor();

        // The banner is only attached to bannerHolder later, in onBannerLoaded, once it reports a
        // successful load.
        this.adView = AlvilioAdManager.getInstance().createBannerAd(this, this);

        initViews();
    }

    /**
     * Registering here on every resume makes this screen the one that receives
     * onReturnFromBackground while it is in front, and applyTheme picks up any settings changed on
     * another screen.
     */
    @Override
    protected void onResume() {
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

    /**
     * Re-reads every theme value from themeSettings, then styles only the views that already
     * exist, so it is harmless if called before initViews has found them.
     */
    private void applyTheme() {
        typeface = themeSettings.getFont();

        textColor = themeSettings.getFontColor();

        paperStyle = themeSettings.getPaperStyle();

        buttonStyle = themeSettings.getSavedFontColor();

        if (emptyListText != null) {
            emptyListText.setTypeface(typeface);

            emptyListText.setTextColor(textColor);

            emptyListText.setText(AppUtils.getLocalizedString(this, R.string.no_entries_search_text));
        }

        if (searchEditText != null) {
            searchEditText.setTypeface(typeface);

            searchEditText.setTextColor(textColor);

            // The hint uses the text colour with alpha 100 of 255, about 39% opacity, so it reads
            // as a fainter version of the typed text.
            int red = Color.red(textColor);
            int green = Color.green(textColor);
            int blue = Color.blue(textColor);

            searchEditText.setHintTextColor(Color.argb(100, red, green, blue));

            searchEditText.setHint(AppUtils.getLocalizedString(getApplicationContext(), R.string.search_keyword_hint));

            // The background drawable is resolved by name from buttonStyle, for example
            // buttonStyle 3 looks up btn_settings_list_3. getDrawable(int) on the context exists
            // only from Lollipop, hence the older Resources call below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                searchEditText.setBackground(getDrawable(getResources().getIdentifier("btn_settings_list_" + buttonStyle, "drawable", getPackageName())));
            else
                searchEditText.setBackground(getResources().getDrawable(getResources().getIdentifier("btn_settings_list_" + buttonStyle, "drawable", getPackageName())));
        }

        if (keywordTab != null) {
            keywordTab.setTypeface(typeface);

            keywordTab.setTextColor(textColor);

            keywordTab.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.search_keyword_text));
        }

        if (dateTab != null) {
            dateTab.setTypeface(typeface);

            dateTab.setTextColor(textColor);

            dateTab.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.search_date_text));
        }

        if (this.titleView != null) {
            this.titleView.setTypeface(typeface);

            this.titleView.setTextColor(Color.WHITE);

            this.titleView.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.search_activity_text));
        }

        if (this.backgroundLayout != null) {
            // Background and paper drawables are likewise chosen by name, bg plus the saved colour
            // index and paper_ plus the paper style.
            this.backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + themeSettings.getSavedFontColor(), "drawable", getPackageName()));
        }

        if (this.paperOverlay != null) {
            this.paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperStyle, "drawable", getPackageName()));
        }
    }

    /**
     * Builds and sizes every view from screenLayout. It resets searchMode to 0 so the date tab is
     * always the active one on creation, matching the keyword panel starting hidden.
     */
    private void initViews() {
        skipLockCheck = false;

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);

        paperOverlay = (RelativeLayout) findViewById(R.id.entry_paper_overlay);

        searchMode = 0;

        entryContentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);

        entryContentHolder.setLayoutParams(screenLayout.getListParams());

        calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);

        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenLayout.getRowHeight());

        calendarHeader.setLayoutParams(headerLayoutParams);

        backButton = (ImageView) findViewById(R.id.entry_back_button);

        backButton.setLayoutParams(screenLayout.getLeftMiddleParams());

        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.search_title);

        searchHolder = (RelativeLayout) findViewById(R.id.search_holder);

        RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        leftButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        // Both tabs are inset by a ninth of the list width from their side; with a list width of
        // 900 that is 100 pixels.
        leftButtonParams.setMargins((int) Math.floor(screenLayout.getListParams().width / 9), 0, 0, 0);

        RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        rightButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        rightButtonParams.setMargins(0, 0, (int) Math.floor(screenLayout.getListParams().width / 9), 0);

        dateTab = (TextView) findViewById(R.id.search_date_tab);

        dateTab.setLayoutParams(leftButtonParams);

        dateTab.setOnClickListener(this);

        keywordTab = (TextView) findViewById(R.id.search_keyword_tab);

        keywordTab.setLayoutParams(rightButtonParams);

        keywordTab.setOnClickListener(this);

        // The picker area is three quarters of the list width with a 2.66 width to height ratio.
        // For a 900 pixel list that is 675 by 253, and optionsParams below become 168 by 84 cells,
        // a quarter of the width and a third of the height.
        RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams((int) Math.floor(screenLayout.getListParams().width * 0.75f), (int) Math.floor(((screenLayout.getListParams().width * 0.75f) / 2.66f)));

        pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        LinearLayout.LayoutParams optionsParams = new LinearLayout.LayoutParams((int) Math.floor(pickerParams.width / 4.0f), (int) Math.floor(pickerParams.height / 3.0f));

        calendarView = new DatePickerView(this, this, optionsParams);

        calendarView.setLayoutParams(pickerParams);

        searchHolder.addView(calendarView);

        keywordLayout = findViewById(R.id.search_keyword_layout);

        keywordLayout.setLayoutParams(pickerParams);

        // The keyword panel starts one screen width to the right and fully transparent;
        // showKeywordPanel slides it in while the calendar slides out to the left.
        keywordLayout.setX(screenLayout.getScreenWidth());

        keywordLayout.setAlpha(0);

        // The edit box takes the picker width minus one option cell, 675 minus 168 gives 507,
        // leaving exactly one cell for the search button aligned to the right.
        RelativeLayout.LayoutParams searchEditParams = new RelativeLayout.LayoutParams(pickerParams.width - optionsParams.width, optionsParams.height);

        searchEditParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        searchEditParams.addRule(RelativeLayout.LEFT_OF, R.id.search_edit_text);

        searchEditText = (EditText) findViewById(R.id.search_edit_text);

        searchEditText.clearFocus();

        searchEditText.setLayoutParams(searchEditParams);

        RelativeLayout.LayoutParams searchButtonParams = new RelativeLayout.LayoutParams(optionsParams.width, optionsParams.height);

        searchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        searchButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        searchButton = (ImageView) findViewById(R.id.search_button_keyword);

        searchButton.setOnClickListener(this);

        searchButton.setLayoutParams(searchButtonParams);

        searchButton.setColorFilter(textColor);

        isAnimating = false;

        entries = new ArrayList<DiaryEntry>();

        entryList = (RecyclerView) findViewById(R.id.search_entry_list);

        // The adapter starts on an empty list; SearchTask later hands it each result list through
        // setEntries.
        entryAdapter = new EntryListAdapter(this, this, entries, typeface, textColor, buttonStyle, false, display);

        entryList.setAdapter(entryAdapter);

        entryList.setHasFixedSize(true);

        entryList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        entryList.setItemAnimator(new DefaultItemAnimator());

        emptyListText = (TextView) findViewById(R.id.empty_list_text);

        // Hidden until a search finishes with no results, so nothing is reported before the first
        // search.
        emptyListText.setVisibility(View.GONE);

        applyTheme();
    }

    /**
     * Both animations last 1000 ms, and only the keyword panel's end listener clears isAnimating,
     * which covers both since they start together.
     */
    private void showKeywordPanel() {
        isAnimating = true;

        calendarView.animate().setDuration(1000L).translationX(-screenLayout.getScreenWidth()).alpha(0).start();

        keywordLayout.animate().setDuration(1000L).translationX(0).alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                isAnimating = false;
            }
        }).start();
    }

    private void showCalendarPanel() {
        isAnimating = true;

        calendarView.animate().setDuration(1000L).translationX(0).alpha(1).start();

        // Slides the keyword panel back off to the right by one screen width while the calendar
        // returns to its laid-out position.
        keywordLayout.animate().setDuration(1000L).translationX(screenLayout.getScreenWidth()).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                isAnimating = false;
            }
        }).start();
    }

    // tab 0: search by date, tab 1: search by keyword
    private void switchTab(int tab) {
        // Taps during a slide are ignored, and so is a tap on the tab that is already active,
        // since only the 0 to 1 and 1 to 0 transitions do anything.
        if (!isAnimating) {
            if (searchMode == 0 && tab == 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dateTab.setBackground(getDrawable(R.drawable.btn_normal));

                    keywordTab.setBackground(getDrawable(R.drawable.btn_sel));
                } else {
                    dateTab.setBackground(getResources().getDrawable(R.drawable.btn_normal));

                    keywordTab.setBackground(getResources().getDrawable(R.drawable.btn_sel));
                }

                showKeywordPanel();

                // searchMode is only updated after the animation is started, so it always
                // describes the panel being moved into view.
                searchMode = tab;
            } else if (searchMode == 1 && tab == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dateTab.setBackground(getDrawable(R.drawable.btn_sel));

                    keywordTab.setBackground(getDrawable(R.drawable.btn_normal));
                } else {

                    dateTab.setBackground(getResources().getDrawable(R.drawable.btn_sel));

                    keywordTab.setBackground(getResources().getDrawable(R.drawable.btn_normal));
                }

                showCalendarPanel();

                searchMode = tab;
            }
        }
    }

    // Listeners
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_date_tab:
                AppUtils.hideKeyboard(this);

                switchTab(0);
                break;
            case R.id.search_keyword_tab:
                switchTab(1);
                break;
            case R.id.entry_back_button:
                onBackPressed();
                break;
            // An empty keyword only shows a warning toast; otherwise requestCode 1 marks the
            // search as a keyword search so it is repeated after returning from an opened entry.
            case R.id.search_button_keyword:
                keyword = searchEditText.getText().toString();

                if (keyword.equals("")) {
                    Toast.makeText(getApplicationContext(), AppUtils.getLocalizedString(getApplicationContext(), R.string.search_keyword_warning), Toast.LENGTH_SHORT).show();
                } else {
                    requestCode = 1;

                    AppUtils.hideKeyboard(this);

                    searchTask = new SearchTask();

                    searchTask.execute(keyword);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // showInterstitial returns false when no ad is shown for the Back placement, and then the
        // screen closes at once with a fade.
        if (!AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
            finish();

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            super.onBackPressed();
        } else {
            // The interstitial sends the app to the background. Setting this makes the next
            // onReturnFromBackground skip the lock dialog once, and onResult then closes the screen.
            skipLockCheck = true;
        }
    }

    /**
     * Called by DatePickerView when a date is confirmed; requestCode 0 marks a date search so
     * onActivityResult repeats it.
     */
    @Override
    public void onConfirm(Date date) {
        AppUtils.hideKeyboard(this);

        selectedDate = date;
        // A date search's results are opened without the previous search's keyword.
        keyword = null;

        new SearchTask().execute(selectedDate);

        requestCode = 0;
    }

    /**
     * Each dialog is dismissed in its own try block so a failure while dismissing one still lets
     * the others and the ad view be released before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                loadingDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (pinLockDialog != null) {
                if (pinLockDialog.isShowing()) {
                    pinLockDialog.dismiss();
                }

                pinLockDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (patternLockDialog != null) {
                if (patternLockDialog.isShowing()) {
                    patternLockDialog.dismiss();
                }

                patternLockDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (safeLockDialog != null) {
                if (safeLockDialog.isShowing()) {
                    safeLockDialog.dismiss();
                }

                safeLockDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * The requestCode parameter is the value passed to startActivityForResult in onItemClick, not
     * the field, and it decides whether the last date search or the last keyword search is re-run,
     * so edits made in the entry screen show up in the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.hideKeyboard(this);

        if (requestCode == 0) {
            searchTask = new SearchTask();

            searchTask.execute(selectedDate);
        } else if (requestCode == 1) {
            searchTask = new SearchTask();

            searchTask.execute(keyword);
        }
    }

    /**
     * Passes the entry date in milliseconds, its index in this result list and its index in
     * EntryRepository's full list; the keyword is added only when the list came from a non-empty
     * keyword search.
     */
    @Override
    public void onItemClick(View v, int position) {
        Intent viewEntry = new Intent(SearchActivity.this, EntryActivity.class);

        viewEntry.putExtra("DATE_SELECTED", entries.get(position).getDate().getTime());

        viewEntry.putExtra("ENTRY_IN_LIST", position);

        viewEntry.putExtra("ENTRY_IN_GLOBAL_LIST", EntryRepository.indexOfEntry(entries.get(position)));

        if (keyword != null && !keyword.equals(""))
            viewEntry.putExtra("KEYWORD", keyword);

        startActivityForResult(viewEntry, requestCode);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Reads the stored lock type each time: 1 shows the PIN lock, 2 the pattern lock, 3 the safe
     * lock, and the default 0 or any other value shows none.
     */
    @Override
    public void onReturnFromBackground() {
        if (skipLockCheck) {
            skipLockCheck = false;
        } else {
            if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
                showPinLock();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
                showPatternLock();
            } else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
                showSafeLock();
            }
        }
    }

    /**
     * The dialog is created once and reused; show is skipped while it is already visible, so
     * repeated background returns never stack two copies.
     */
    private void showPinLock() {
        if (pinLockDialog == null) {
            pinLockDialog = new PinLockDialog(this, display, this);
        }

        if (!pinLockDialog.isShowing()) {
            pinLockDialog.show();

            pinLockDialog.applyTheme();
        }
    }

    private void showPatternLock() {
        if (patternLockDialog == null) {
            patternLockDialog = new PatternLockDialog(this, display, this);
        }

        if (!patternLockDialog.isShowing()) {
            patternLockDialog.show();

            patternLockDialog.applyTheme();
        }
    }

    private void showSafeLock() {
        if (safeLockDialog == null) {
            safeLockDialog = new SafeLockDialog(this, display, this);
        }

        if (!safeLockDialog.isShowing()) {
            safeLockDialog.show();

            safeLockDialog.refresh();
        }
    }

    /**
     * Only a correct unlock dismisses anything, and only the first visible dialog in PIN, pattern,
     * safe order; a wrong attempt leaves the dialog up.
     */
    @Override
    public void onUnlockResult(boolean correct, boolean recoverPressed) {
        if (correct) {
            if (pinLockDialog != null && pinLockDialog.isShowing()) {
                pinLockDialog.dismiss();
            } else if (patternLockDialog != null && patternLockDialog.isShowing()) {
                patternLockDialog.dismiss();
            } else if (safeLockDialog != null && safeLockDialog.isShowing()) {
                safeLockDialog.dismiss();
            }
        }
    }

    /**
     * Called after an interstitial closes; for the Back placement this completes the close that
     * onBackPressed deferred.
     */
    @Override
    public void onResult(int option) {
        if (option == getResources().getInteger(R.integer.Back)) {
            finish();

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Clearing bannerHolder first keeps a repeated load from adding the same ad view twice.
     */
    @Override
    public void onBannerLoaded(boolean loaded) {
        if (loaded) {
            if (adView != null && bannerHolder != null) {
                bannerHolder.removeAllViews();

                bannerHolder.addView(adView);

                bannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }


    // Fields
    AdView adView;

    RelativeLayout backgroundLayout;

    Typeface typeface;

    Display display;

    int textColor;

    /**
     * Index used to pick the paper_ drawable.
     */
    private int paperStyle;

    /**
     * Index used to pick the btn_settings_list_ drawable and passed to the adapter.
     */
    private int buttonStyle;

    LayoutSizes screenLayout;

    RelativeLayout searchHolder;

    ImageView backButton;

    TextView titleView;

    TextView dateTab;

    TextView keywordTab;

    DatePickerView calendarView;

    View keywordLayout;

    RecyclerView entryList;

    EntryListAdapter entryAdapter;

    ImageView searchButton;

    TextView emptyListText;

    RelativeLayout paperOverlay;

    RelativeLayout entryContentHolder;

    /**
     * Replaced with a new list on every search, so the adapter must be given the new reference
     * each time.
     */
    ArrayList<DiaryEntry> entries;

    AppSettings themeSettings;

    PinLockDialog pinLockDialog;

    PatternLockDialog patternLockDialog;

    SafeLockDialog safeLockDialog;

    RelativeLayout calendarHeader;

    EditText searchEditText;

    /**
     * Holds the most recent task; the date search in onConfirm starts its own task without storing
     * it here.
     */
    SearchTask searchTask;

    /**
     * Set to null after each dismissal, so SearchTask.onPreExecute creates a fresh dialog for the
     * next search.
     */
    ProgressDialog loadingDialog;

    RelativeLayout bannerHolder;

    /**
     * Last confirmed date, reused by onActivityResult to repeat a date search.
     */
    private Date selectedDate;

    /**
     * Null after a date search and the typed text after a keyword search, which decides whether
     * onItemClick sends KEYWORD.
     */
    private String keyword;

    // 0: search by date, 1: search by keyword
    private static int searchMode;

    /**
     * 0 for a date search and 1 for a keyword search, passed to startActivityForResult so the
     * matching search re-runs on return.
     */
    private int requestCode = 0;

    /**
     * True while the panels slide, blocking switchTab until the keyword panel's animation ends.
     */
    private boolean isAnimating;

    /**
     * When true, the next onReturnFromBackground skips the lock once and clears the flag.
     */
    private boolean skipLockCheck;

    /**
     * Raw AsyncTask whose single parameter is either a Date or a keyword String; the result is
     * always null and only signals that the dialog can close.
     */
    public class SearchTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown non-cancelable and indeterminate, so the user cannot act on the old list while
            // the search runs.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(SearchActivity.this);
            }

            loadingDialog.setMessage("Loading entries");

            loadingDialog.setCancelable(false);

            loadingDialog.setIndeterminate(true);

            loadingDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadEntries(params);
        }

        /**
         * The argument is always null because loadEntries returns null, so the cast to Void cannot
         * fail.
         */
        @Override
        protected void onPostExecute(Object aVoid) {
            hideLoadingDialog((Void) aVoid);
        }

        protected void hideLoadingDialog(Void avoid) {
            super.onPostExecute(avoid);

            try {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Runs on the background thread; each change to the visible views is posted with
         * runOnUiThread. The adapter is first emptied so old results vanish while the query runs.
         */
        protected Void loadEntries(Object... params) {
            entries = new ArrayList<DiaryEntry>();

            entries.clear();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    entryAdapter.setEntries(entries);
                }
            });

            // The branch follows the search that was asked for (a Date or a keyword), not the tab
            // shown now, so a re-run after returning from an entry repeats that search.
            if (params[0] instanceof Date) {
                try {
                    // If the date lookup throws, entries for the current date are loaded instead,
                    // so a failed date search still shows a list.
                    entries = EntryRepository.getEntriesForDate((Date) params[0]);
                } catch (Exception ex) {
                    entries = EntryRepository.getEntriesForDate(Calendar.getInstance().getTime());
                }
            } else if (params[0] instanceof String) {
                entries = EntryRepository.searchEntries((String) params[0]);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty result only shows the empty text; the adapter keeps the
                    // empty list set at the start, so no stale entries remain.
                    if (entries != null && entries.size() > 0) {
                        emptyListText.setVisibility(View.GONE);

                        entryAdapter.setEntries(entries);
                    } else {
                        emptyListText.setVisibility(View.VISIBLE);
                    }
                }
            });

            return null;
        }
    }
}
