/*
 * Lists the available languages; a tap stores the chosen locale index in AppSettings and hands it
 * to AppUtils.applyLocale. onCreate loads the settings, sizes the layout from the display,
 * requests a banner and calls setupViews. onConfigurationChanged inflates the layout again and
 * repeats setupViews with the locale index re-read from the settings. On each resume the activity
 * becomes the application's background listener and reapplies the theme. A background return opens
 * a lock dialog picked by the stored password type, unless it was caused by the interstitial that
 * onBackPressed may show, which skipBackPress marks.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.alvilio.diary.adapter.LanguageListAdapter;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.alvilio.diary.dialogs.SafeLockDialog;
import com.alvilio.diary.helpers.AlvilioAdManager;
import com.alvilio.diary.helpers.AppSettings;
import com.alvilio.diary.helpers.AppUtils;
import com.alvilio.diary.helpers.LayoutSizes;
import com.alvilio.diary.helpers.MyForegroundListenerApplication;
import com.tupe.my.baby.diary.R;

public class LanguageActivity extends Activity implements View.OnClickListener, LanguageListAdapter.OnLanguageClickListener, PatternLockDialog.PatternCallback, PinLockDialog.PinCallback, SafeLockDialog.SafeLockListener, MyForegroundListenerApplication.BackgroundListener, AlvilioAdManager.BannerAdListener, AlvilioAdManager.AdResultListener{

    RecyclerView languageList;

    TextView title;

    RelativeLayout contentHolder;

    LanguageListAdapter languageAdapter;

    ImageView back;

    Display display;

    RelativeLayout background;

    RelativeLayout paperLayout;

    RelativeLayout bannerHolder;

    AdView mAdView;

    PinLockDialog pinDialog;

    PatternLockDialog patternDialog;

    SafeLockDialog safeDialog;

	/**
	 * Set when onBackPressed shows an interstitial; onReturnFromBackground clears it, and so does
	 * each call to setupViews.
	 */
	private boolean skipBackPress;

    private int languageIndex;

    /**
     * Paper style index; applyTheme turns it into a drawable name, for example 3 gives "paper_3".
     */
    private int paperIndex;

    AppSettings appSettings;

    Typeface typeface;

    int fontColor;

    /**
     * The stored locale index: it is passed to the adapter and used as the scroll position. It is
     * read in onCreate and read again in onConfigurationChanged.
     */
    int localeIndex;

    LayoutSizes layoutHelper;

	/**
	 * Settings are loaded before setupViews because the adapter is built with the typeface, locale
	 * index and font color read here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        bannerHolder=(RelativeLayout) findViewById(R.id.BannerHolder);

		layoutHelper = LayoutSizes.getInstance();
		display = getWindowManager().getDefaultDisplay();
		layoutHelper.computeLayout(display);

        appSettings = AppSettings.getInstance();
        appSettings.load(getApplicationContext());
        typeface = appSettings.getFont();
        fontColor = appSettings.getFontColor();
        paperIndex = appSettings.getPaperStyle();
        localeIndex = appSettings.getLocale();

        mAdView = AlvilioAdManager.getInstance().createBannerAd(LanguageActivity.this,LanguageActivity.this);
        setupViews();
    }

    /**
     * Re-reads font, color and paper on each call. A saved font color of 4 gives background
     * drawable "bg4", and a missing drawable resolves to id 0, which clears the background.
     */
    private void applyTheme(){

        typeface = appSettings.getFont();
        fontColor = appSettings.getFontColor();
        paperIndex = appSettings.getPaperStyle();

        if(title != null) {
            title.setTypeface(typeface);
            title.setTextColor(Color.WHITE);
            title.setText(AppUtils.getLocalizedString(getApplicationContext(), R.string.language_title));
        }
        if (background != null) {
            int currentColor = appSettings.getSavedFontColor();
            String imgName = "bg" + currentColor;
            int resId = getResources().getIdentifier(imgName, "drawable",
                    getPackageName());
            background.setBackgroundResource(resId);
        }
        if (paperLayout != null) {
            String paperName = "paper_" + paperIndex;
            int paperResId = getResources().getIdentifier(paperName, "drawable",
                    getPackageName());
            paperLayout.setBackgroundResource(paperResId);
        }
    }

    /**
     * Each call finds every view again, so it works on freshly inflated content after a
     * configuration change.
     */
    private void setupViews(){

        skipBackPress = false;

        background = (RelativeLayout)findViewById(R.id.background_layout);

        paperLayout = (RelativeLayout)findViewById(R.id.entry_paper_overlay);

        contentHolder = (RelativeLayout) findViewById(R.id.entry_content_holder);
        RelativeLayout.LayoutParams listParams = layoutHelper.getListParams();
        contentHolder.setLayoutParams(listParams);

        // From here contentHolder refers to the header view, which gets a full-width row of the
        // computed row height.
        contentHolder = (RelativeLayout) findViewById(R.id.calendar_header);
        RelativeLayout.LayoutParams lparamsHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutHelper.getRowHeight());
        contentHolder.setLayoutParams(lparamsHeader);

        back = (ImageView) findViewById(R.id.entry_back_button);
        back.setLayoutParams(layoutHelper.getLeftMiddleParams());
        back.setOnClickListener(this);

        title = (TextView) findViewById(R.id.language_title);

        languageList = (RecyclerView) findViewById(R.id.language_list_recycler);
        // Clicks on rows come back through onLanguageClick with the row position.
        languageAdapter = new LanguageListAdapter(this, LanguageActivity.this,typeface, localeIndex, fontColor);
        languageList.setHasFixedSize(true);
        languageList.setAdapter(languageAdapter);
        languageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        languageList.setItemAnimator(new DefaultItemAnimator());

        // move the list to the language position
        languageList.scrollToPosition(localeIndex);

        // Runs after all views are bound, so none of the null checks in applyTheme skips a view.
        applyTheme();
    }

    /**
     * Registering on each resume sends the application's background callback to this screen while
     * it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // resume the banner ad
        if(mAdView!=null)mAdView.resume();
        ((MyForegroundListenerApplication) getApplication()).setListener(this);
        applyTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause the banner ad
        if(mAdView!=null)mAdView.pause();
    }

    /**
     * The return caused by an interstitial only clears the flag. Otherwise the password type read
     * from preferences chooses the dialog: 1 is PIN, 2 is pattern and 3 is safe lock. The default
     * 0, or any other value, shows no dialog.
     */
    @Override
    public void onReturnFromBackground() {
        if(skipBackPress){
            skipBackPress = false;
            return;
        }else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)==1) {
            showPinDialog();
        }else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)==2) {
            showPatternDialog();
        }else if(getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("KEY_PASSWORD_TYPE", 0)==3){
            showSafeDialog();
        }
    }

    /**
     * Built once and reused; the isShowing check stops a second show when several background
     * returns arrive.
     */
    private void showPinDialog() {
        if (pinDialog == null) {
            pinDialog = new PinLockDialog(this, display, this);
        }
        if (!pinDialog.isShowing()) {
            pinDialog.show();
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
     * Each dialog is closed in its own try block, so a failing dismiss does not skip the rest or
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
		// release the banner ad
		if(mAdView != null) mAdView.destroy();
		try {
			if (pinDialog != null) {
				if (pinDialog.isShowing()) {
					pinDialog.dismiss();
				}
				pinDialog = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (patternDialog != null) {
				if (patternDialog.isShowing()) {
					patternDialog.dismiss();
				}
				patternDialog = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		try{
			if(safeDialog != null){
				if(safeDialog.isShowing()){
					safeDialog.dismiss();
				}
				safeDialog = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
        super.onDestroy();
    }

    @Override
    public void onUnlockResult(boolean proceed, boolean forgotten) {
        // On success only the first visible dialog, in PIN, pattern, safe lock order, is closed.
        if(proceed){
            if(pinDialog != null && pinDialog.isShowing()){
                pinDialog.dismiss();
            }
            else if(patternDialog != null && patternDialog.isShowing()){
                patternDialog.dismiss();
            }
            else if(safeDialog != null && safeDialog.isShowing()){
                safeDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.entry_back_button:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * With an interstitial showing, onResult finishes the screen later, and the flag suppresses
     * the background return caused by the ad. Without one, the screen finishes here with a fade.
     */
    @Override
    public void onBackPressed() {
        if(AlvilioAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), LanguageActivity.this)){
            skipBackPress=true;
        }else{
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            super.onBackPressed();
        }
    }

    /**
     * The index is stored before it is applied, so anything that reads appSettings.getLocale
     * afterwards, such as onConfigurationChanged, sees the new choice.
     */
    @Override
    public void onLanguageClick(View view, int position) {
        appSettings.setLocale(LanguageActivity.this, position);
        AppUtils.applyLocale(LanguageActivity.this, position);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change the layout is inflated again and set up like the first one,
        // with the list marking the language stored now.
        setContentView(R.layout.activity_language);
        // Without this re-read, setupViews would mark and scroll to the index loaded in onCreate.
        localeIndex = appSettings.getLocale();
        // The new content replaced the old views, so every field and listener has to be bound
        // again; setupViews also clears skipBackPress.
        setupViews();

    }

    /**
     * Closes the screen only for the Back result code used in onBackPressed.
     */
    @Override
    public void onResult(int what) {
        if(what==getResources().getInteger(R.integer.Back)) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * removeAllViews comes before addView, so a repeated load does not add an AdView that already
     * has this holder as its parent.
     */
    @Override
    public void onBannerLoaded(boolean isLoaded) {
        if(isLoaded && mAdView!=null && bannerHolder!=null){
            bannerHolder.removeAllViews();
            bannerHolder.addView(mAdView);
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }
}
