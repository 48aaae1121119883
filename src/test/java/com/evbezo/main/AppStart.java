package com.evbezo.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbezo.libs.R;

import org.junit.Test;

/**
 * Not a test: the README's start command. Starts the replacement server, launches the app from its
 * launcher under Robolectric, follows it to the landing screen and prints what that screen shows.
 */
public class AppStart extends AppTestBase {
	@Test
	public void start() {
		LandingActivity landing = launch();
		ImageView logo = (ImageView) landing.findViewById(R.id.ivThumb);
		// The logo loads in the background after the agency arrives, so its drawable is null until
		// then and reading its size earlier would fail.
		waitUntil("the logo", () -> logo.getDrawable() != null);
		System.out.println("Landing screen");
		System.out.println("  name:     " + ((TextView) landing.findViewById(R.id.txtName)).getText());
		System.out.println("  subtitle: " + ((TextView) landing.findViewById(R.id.txtTitle)).getText());
		System.out.println("  sign-in buttons shown: "
				+ (landing.findViewById(R.id.linearSign).getVisibility() == View.VISIBLE));
		System.out.println("  logo:     " + logo.getDrawable().getIntrinsicWidth() + "x"
				+ logo.getDrawable().getIntrinsicHeight() + " image");
	}
}
