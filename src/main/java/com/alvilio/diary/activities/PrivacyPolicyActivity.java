/*
 * Shows the privacy policy screen and makes the links in its body and link text views respond to
 * taps.
 */
package com.alvilio.diary.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.tupe.my.baby.diary.R;

public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
        TextView txtPrivacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicyBody);
        // LinkMovementMethod lets taps on link spans in this text open them instead of being
        // ignored.
        txtPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        TextView txtPrivacyPolicyLink = (TextView) findViewById(R.id.txtPrivacyPolicyLink);
        txtPrivacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

	}
}
