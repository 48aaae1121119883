/*
 * Shows the images of the currently selected search result in a swipeable pager. init reads the
 * folder and the image count from the static SearchDetailFragment.detail, so that value has to be
 * set before this activity starts, and PhotoAdapter builds the pages from them.
 */
package com.evbezo.main;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.prinovex.fragments.PhotoAdapter;
import com.prinovex.fragments.SearchDetailFragment;
import com.evbezo.libs.R;

public class PhotoShowActivity extends Activity implements OnClickListener {

	private PhotoAdapter adapter;
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_photo_show);

		init();
	}

	public void init() {
		ImageView img;

		img = (ImageView) findViewById(R.id.ivToMain);
		img.setImageResource(R.drawable.btn_back);
		img.setOnClickListener(this);

		String orgFolder = SearchDetailFragment.detail.OriginalFolder;

		mViewPager = (ViewPager) findViewById(R.id.viewPager);

		adapter = new PhotoAdapter(this, orgFolder,
				SearchDetailFragment.detail.ImageCount);
		// Keeps two pages on each side of the visible one alive, so nearby photos are not rebuilt
		// on every swipe.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivToMain) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

}
