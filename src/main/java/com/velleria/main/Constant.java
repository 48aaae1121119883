/*
 * App code and Facebook id that MainActivity stores at launch.
 */
package com.velleria.main;

public class Constant {
	public static final String FB_APP_ID = "YOUR_FB_APP_ID";
	public static final String VALUE_APP_CODE = "YOUR_APP_CODE";
}
