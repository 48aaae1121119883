package com.prinovex.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that shows one photo page of the photo pager.
 */
public class TouchRemoteImageView extends ImageView {
	/**
	 * Only the two-argument constructor, the one used when the view is inflated from a layout.
	 */
	public TouchRemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
