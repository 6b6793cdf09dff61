/*
 * Shows a full-screen yes/no prompt styled with the caller's font and colour, and returns the
 * answer with the caller's request code so one listener can tell several prompts apart. Request
 * code 1001 relabels the buttons as exit and save.
 */
package com.alvilio.diary.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.tupe.my.baby.diary.R;

import com.alvilio.diary.helpers.AppUtils;

public class YesNoDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private YesNoListener listener;
	private String message;
	private int requestCode;
	private Typeface typeface;
	int textColor;

	public interface YesNoListener {
		void onChoice(boolean doYes, int requestCode);
	}

	public YesNoDialog(Context context, YesNoListener listener, String message,	Typeface typeface, int textColor, int requestCode) {
		super(context);
		this.context = context;
		this.message = message;
		this.typeface = typeface;
		this.textColor = textColor;
		this.listener = listener;
		this.requestCode = requestCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_yes_no);
		try {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Not cancelable, so outside touches leave it open; back presses are handled in
		// onBackPressed.
		setCancelable(false);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

		TextView text = (TextView) findViewById(R.id.yes_no_dialog_popup_text);
		text.setText(message);
		text.setTypeface(typeface);
		text.setTextColor(textColor);

		TextView noButton = (TextView) findViewById(R.id.yes_no_dialog_btn_no);
		noButton.setOnClickListener(this);
		noButton.setTypeface(typeface);
		noButton.setTextColor(textColor);
		noButton.setText(AppUtils.getLocalizedString(context, R.string.text_no));

		TextView yesButton = (TextView) findViewById(R.id.yes_no_dialog_btn_yes);
		yesButton.setOnClickListener(this);
		yesButton.setTypeface(typeface);
		yesButton.setTextColor(textColor);
		yesButton.setText(AppUtils.getLocalizedString(context, R.string.text_yes));

		// request code used when leaving the app with unsaved changes
		if (requestCode == 1001) {
			noButton.setText(AppUtils.getLocalizedString(context, R.string.exit));
			yesButton.setText(AppUtils.getLocalizedString(context, R.string.save));
		}
	}

	@Override
	public void onClick(View v) {
		// Each button reports its choice before dismissing, so the listener runs while the dialog
		// is still showing.
		switch (v.getId()) {
		case R.id.yes_no_dialog_btn_no:
			listener.onChoice(false, requestCode);
			dismiss();
			break;

		case R.id.yes_no_dialog_btn_yes:
			listener.onChoice(true, requestCode);
			dismiss();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// With setCancelable(false) the inherited back handling does not cancel, so this dismiss
		// is what closes the dialog; the listener gets no choice on this path.
		dismiss();
		super.onBackPressed();
	}

}
