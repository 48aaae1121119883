/*
 * Hosts the mortgage calculator screen: CalcFragment is placed in the R.id.flCalc container, and
 * Back closes the screen with the left-sliding pair of animations.
 */
package com.evbezo.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evbezo.libs.R;
import com.prinovex.fragments.CalcFragment;

/**
 * Shows the mortgage calculator for the listing in SearchDetailFragment.property.
 */
public class MortgageCalcActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_mortgage_calc);
		// The fragment is added on every create, so a recreated activity gets a second fragment on
		// top of any the system restored.
		getSupportFragmentManager().beginTransaction().add(R.id.flCalc, new CalcFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		// The transition is overridden after finish() so the closing screen uses this pair instead
		// of the default animation.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
}
