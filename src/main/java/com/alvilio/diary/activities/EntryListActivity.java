/*
 * Shows the diary entries of one day, passed in as a timestamp extra, in a themed list with a date
 * header, a back button and an add button. On creation and after EntryActivity returns,
 * LoadEntriesTask fetches that day's entries from EntryRepository off the UI thread and then
 * rebuilds the views through initViews. Views are looked up only in initViews, so applyTheme skips
 * any that are still null. When the app returns from the background, the stored password type
 * picks a PIN, pattern or safe lock dialog, except on the first return after an exit interstitial
 * was shown. Back either closes the screen directly or shows an interstitial whose result later
 * closes it through onResult.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.alvilio.diary.ui.DiaryEntry;
import com.tupe.my.baby.diary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lists all entries for a day, allows adding a new entry and opening an existing one (EntryActivity)
 */
public class EntryListActivity extends Activity implements View.OnClickListener, EntryListAdapter.OnEntryClickListener,
		PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener,
		MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.AdResultListener {

	// Layout elements
	RelativeLayout paperOverlay;
	RelativeLayout calendarHeader;
	TextView dayOfWeekText;
	TextView dateText;

	RelativeLayout listHolder;
	ImageView backButton;
	ImageView addButton;

	RecyclerView entryRecycler;
	EntryListAdapter entryAdapter;

	RelativeLayout backgroundLayout;

	TextView emptyText;

	// Entry list
	ArrayList<DiaryEntry> entries;

	/**
	 * Created in onPreExecute and set back to null once dismissed, so each load that starts after
	 * the previous one finished gets a new dialog.
	 */
	ProgressDialog loadingDialog;
	LoadEntriesTask loadTask;

	// Calendar and date for header texts
	Calendar calendar;
	/**
	 * The day whose entries are listed; it is also the date handed to EntryActivity for a new
	 * entry and the argument for every reload.
	 */
	Date selectedDate;

	AppSettings preferences;

	Typeface typeface;
	int textColor;
	/**
	 * Read from getSavedFontColor, the same value applyTheme uses to pick the bg drawable, and
	 * handed to the adapter each time initViews runs.
	 */
	int backgroundStyle;
	private int paperStyle;

	Display display;
	LayoutSizes screenHelper;

	/**
	 * Lock dialogs are created on first need, reused after that, and released in onDestroy.
	 */
	PinLockDialog pinDialog;
	PatternLockDialog patternDialog;
	SafeLockDialog safeDialog;

	// Check to prevent onReturnFromBackground matching when a back interstitial is already
	// showing
	private boolean skipPasswordCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_list);

		// Init layout helper
		screenHelper = LayoutSizes.getInstance();
		display = getWindowManager().getDefaultDisplay();
		screenHelper.computeLayout(display);

		// App and design settings
		preferences = AppSettings.getInstance();
		preferences.load(getApplicationContext());

		typeface = preferences.getFont();
		textColor = preferences.getFontColor();
		backgroundStyle = preferences.getSavedFontColor();
		paperStyle = preferences.getPaperStyle();

		Intent intent = getIntent();

		// Show entry list for date
		selectedDate = new Date();
		// If the extra is missing, the default -1 makes the date one millisecond before the epoch.
		selectedDate.setTime(intent.getLongExtra("DATE_SELECTED", -1));

		calendar = Calendar.getInstance();
		calendar.setTime(selectedDate);

		// Load entries
		loadTask = new LoadEntriesTask();
		// No views are bound here; initViews runs only once the load finishes. Until then
		// dayOfWeekText and the other view fields stay null, which is why applyTheme, also called
		// from onResume, checks each of them.
		loadTask.execute(selectedDate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyForegroundListenerApplication) getApplication()).setListener(this);
		applyTheme();
	}

	private void applyTheme() {
		// Update design according to preferences
		typeface = preferences.getFont();
		textColor = preferences.getFontColor();

		paperStyle = preferences.getPaperStyle();

		if (dayOfWeekText != null) {
			dayOfWeekText.setTypeface(typeface);
			dayOfWeekText.setTextColor(Color.WHITE);
		}

		if (dateText != null) {
			dateText.setTypeface(typeface);
			dateText.setTextColor(Color.WHITE);
		}

		if (emptyText != null) {
			emptyText.setTypeface(typeface);
			emptyText.setTextColor(textColor);
			emptyText.setText(AppUtils.getLocalizedString(EntryListActivity.this, R.string.no_entries_text));
		}

		if (backgroundLayout != null) {
			// Builds the drawable name from the stored value, for example 2 gives "bg2";
			// getIdentifier returns 0 when no drawable has that name.
			backgroundLayout.setBackgroundResource(getResources().getIdentifier("bg" + preferences.getSavedFontColor(), "drawable", getPackageName()));
		}

		if (paperOverlay != null) {
			paperOverlay.setBackgroundResource(getResources().getIdentifier("paper_" + paperStyle, "drawable", getPackageName()));
		}
	}

	private void initViews() {
		// initViews runs again after every reload, so each reload also clears this flag.
		skipPasswordCheck = false;

		backgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
		paperOverlay = (RelativeLayout) findViewById(R.id.entry_list_paper_overlay);

		listHolder = (RelativeLayout) findViewById(R.id.entry_list_holder);

		// Init header
		calendarHeader = (RelativeLayout) findViewById(R.id.calendar_header);

		// The header is exactly one LayoutSizes row tall.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenHelper.getRowHeight());
		calendarHeader.setLayoutParams(params);

		// Day in week text and date text
		dayOfWeekText = (TextView) findViewById(R.id.entry_list_day_in_week_text);
		dateText = (TextView) findViewById(R.id.entry_list_date_text);

		// The weekday line gets the floor of the row height divided by 1.6, and the date line
		// below it gets the rest; a 160 px row gives 100 px and 60 px.
		RelativeLayout.LayoutParams dayTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) Math.floor(screenHelper.getRowHeight()
				/ 1.6f));
		dayTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams dateTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) Math.floor(screenHelper.getRowHeight()
				- dayTextParams.height));
		dateTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		dayOfWeekText.setLayoutParams(dayTextParams);
		dateText.setLayoutParams(dateTextParams);

		// Set text
		dayOfWeekText.setText(String.format("%s,",
				AppUtils.getLocalizedStringArray(getApplicationContext(), R.array.days_in_week_full_su)[calendar.get(Calendar.DAY_OF_WEEK) - 1]));
		dateText.setText(String.format("%1$s %2$d, %3$d", AppUtils.getLocalizedStringArray(getApplicationContext(), R.array.months_3_letter_normal)[calendar
				.get(Calendar.MONTH)], calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR)));

		// Init back button
		backButton = (ImageView) findViewById(R.id.entry_list_back_button);
		backButton.setLayoutParams(screenHelper.getLeftMiddleParams());
		backButton.setOnClickListener(this);

		// Init add button
		addButton = (ImageView) findViewById(R.id.entry_list_plus_add);
		addButton.setLayoutParams(screenHelper.getBottomCenterParams());
		addButton.setColorFilter(textColor);
		addButton.setOnClickListener(this);

		// Init list
		entryRecycler = (RecyclerView) findViewById(R.id.entry_list_recycler_view);
		entryRecycler.setLayoutParams(screenHelper.getListParams());
		// The adapter gets the current entries list and the theme values as they are now. entries
		// must already have been set by LoadEntriesTask, since entries.size() below is called on
		// it.
		entryAdapter = new EntryListAdapter(this, this, entries, typeface, textColor, backgroundStyle, true, display);
		entryRecycler.setAdapter(entryAdapter);
		entryRecycler.setHasFixedSize(true);
		entryRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		entryRecycler.setItemAnimator(new DefaultItemAnimator());
		// Opens the list at the last entry of the day.
		entryRecycler.scrollToPosition(entries.size() - 1);

		Log.v("NATIVE_TEST", "adapter size: " + entryAdapter.getItemCount());

		// Empty list text, hidden
		emptyText = (TextView) findViewById(R.id.empty_list_text);
		emptyText.setVisibility(View.GONE);

		applyTheme();
	}

	@Override
	public void onBackPressed() {
		// Show interstitial if available, otherwise close
		if (AlvilioAdManager.getInstance().showExitInterstitial(getResources().getInteger(R.integer.Back), this)) {
			// When an exit interstitial is shown, the next onReturnFromBackground is ignored so the ad does
			// not bring up the lock dialog; the activity is closed later through onResult.
			skipPasswordCheck = true;
		} else {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.entry_list_back_button:
				onBackPressed();
				break;
			case R.id.entry_list_plus_add:
				// Open entry activity from list
				Intent intent = new Intent(this, EntryActivity.class);
				intent.putExtra("DATE_SELECTED", selectedDate.getTime());
				// -1 marks a new entry. Request code 0 means a new entry and 1 an existing one,
				// though onActivityResult handles both the same way.
				intent.putExtra("ENTRY_IN_LIST", -1);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;
		}
	}

	@Override
	public void onItemClick(View view, int index) {
		// Open entry activity for viewing existing entry
		Intent intent = new Intent(this, EntryActivity.class);
		// Passes the entry's own timestamp rather than selectedDate, together with its index in
		// this list and in the repository's global list.
		intent.putExtra("DATE_SELECTED", entries.get(index).getDate().getTime());
		intent.putExtra("ENTRY_IN_LIST", index);
		intent.putExtra("ENTRY_IN_GLOBAL_LIST", EntryRepository.indexOfEntry(entries.get(index)));

		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads for either request code whatever the result code, so the list is fetched again
		// even if the user changed nothing.
		if (requestCode == 1 || requestCode == 0) {
			// Reload entry list
			loadTask = new LoadEntriesTask();
			loadTask.execute(selectedDate);
		}
	}

	private void showPinDialog() {
		// The isShowing check keeps repeated returns from the background from showing the same
		// dialog twice; the same pattern is used for the pattern and safe dialogs.
		if (pinDialog == null) {
			pinDialog = new PinLockDialog(EntryListActivity.this, display, this);
		}

		if (!pinDialog.isShowing()) {
			pinDialog.show();
			pinDialog.applyTheme();
		}
	}

	private void showPatternDialog() {
		if (patternDialog == null) {
			patternDialog = new PatternLockDialog(EntryListActivity.this, display, this);
		}

		if (!patternDialog.isShowing()) {
			patternDialog.show();
			patternDialog.applyTheme();
		}
	}

	private void showSafeDialog() {
		if (safeDialog == null) {
			safeDialog = new SafeLockDialog(EntryListActivity.this, display, this);
		}

		if (!safeDialog.isShowing()) {
			safeDialog.show();
			safeDialog.refresh();
		}

	}

	@Override
	public void onReturnFromBackground() {
		// The flag is one-shot: the first return after it is set is skipped and clears it.
		if (skipPasswordCheck) {
			skipPasswordCheck = false;
			// Do nothing
		} else {
			// Check for security settings
			if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 1) {
				showPinDialog();
			} else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 2) {
				showPatternDialog();
			} else if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0) == 3) {
				showSafeDialog();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Each dialog is dismissed in its own try block, so an exception from one does not keep
		// the others from being dismissed and released before super.onDestroy.
		try {
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (pinDialog != null) {
				if (pinDialog.isShowing()) {
					pinDialog.dismiss();
				}
				pinDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (patternDialog != null) {
				if (patternDialog.isShowing()) {
					patternDialog.dismiss();
				}
				patternDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (safeDialog != null) {
				if (safeDialog.isShowing()) {
					safeDialog.dismiss();
				}
				safeDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	@Override
	public void onUnlockResult(boolean isSuccess, boolean forgotten) {
		// If pass matches, hide dialogs
		if (isSuccess) {
			// Only the first dialog that is showing gets dismissed, checked in the order PIN,
			// pattern, safe lock.
			if (pinDialog != null && pinDialog.isShowing()) {
				pinDialog.dismiss();
			} else if (patternDialog != null && patternDialog.isShowing()) {
				patternDialog.dismiss();
			} else if (safeDialog != null && safeDialog.isShowing()) {
				safeDialog.dismiss();
			}
		}
	}

	@Override
	public void onResult(int which) {
		// Only the result for the Back interstitial closes the screen; any other code is ignored.
		if (which == getResources().getInteger(R.integer.Back)) {
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	/**
	 * Runs on the UI thread in onPreExecute to show a non-cancelable progress dialog, loads
	 * entries in doInBackground, and dismisses the dialog in onPostExecute.
	 */
	class LoadEntriesTask extends AsyncTask<Date, Void, Void> {

		@Override
		protected Void doInBackground(Date... params) {
			// This runs on a background thread while the list may be bound to the old entries
			// object; the new list is only loaded here. The old one is cleared and replaced on the
			// UI thread, just before the views are rebuilt.
			final ArrayList<DiaryEntry> loaded = EntryRepository.getEntriesForDate(params[0]);

			// The view rebuild is posted to the UI thread from the background thread before
			// doInBackground returns.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (entries != null) {
						entries.clear();
					}
					entries = loaded;
					initViews();
				}
			});
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Reuses a dialog that an earlier load has not yet cleared instead of creating a
			// second one.
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(EntryListActivity.this);
			}

			loadingDialog.setMessage("Loading entries");
			loadingDialog.setCancelable(false);
			loadingDialog.setIndeterminate(true);
			loadingDialog.show();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				if (loadingDialog != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					// Dropping the reference makes the next onPreExecute create a new dialog.
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
}
