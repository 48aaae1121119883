/*
 * Shows a title and a text from the agency info in one scrolling layout, and closes on Back or on
 * the R.id.ivToMain tap. PrivacyActivity reuses the screen by calling show() again after this
 * onCreate has run.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evbezo.libs.R;

/**
 * Shows the agency's terms of use.
 */
public class TermsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_terms);
		findViewById(R.id.ivToMain).setOnClickListener(this);
		// show() looks up views in the content layout, so it works only after setContentView.
		show("Terms of Use", ExuroMarketApp.getInstance().agencyInfo.terms);
	}

	protected void show(String title, String text) {
		((TextView) findViewById(R.id.txtTitle)).setText(title);
		((TextView) findViewById(R.id.txtContent)).setText(text);
	}

	@Override
	public void onClick(View v) {
		// Every registered click closes the screen the same way Back does, with the same
		// animation.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
}
