package com.evbezo.main;

import android.os.Bundle;

/**
 * Shows the agency's privacy policy, on the terms screen's layout.
 */
public class PrivacyActivity extends TermsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after TermsActivity.onCreate, so it replaces the terms' title and text.
		show("Privacy Policy", ExuroMarketApp.getInstance().agencyInfo.privacy);
	}
}
