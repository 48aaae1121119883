/*
 * Launch screen that stores the app code and Facebook id from Constant on the ExuroMarketApp
 * singleton, then opens LandingActivity and finishes so back does not return here.
 */
package com.velleria.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evbezo.main.ExuroMarketApp;
import com.evbezo.main.LandingActivity;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ExuroMarketApp.getInstance().setVALUE_APP_CODE(Constant.VALUE_APP_CODE);
		ExuroMarketApp.getInstance().setFBApplicationId(Constant.FB_APP_ID);
		Intent intent = new Intent(this, LandingActivity.class);
		startActivity(intent);
		finish();
	}
}
