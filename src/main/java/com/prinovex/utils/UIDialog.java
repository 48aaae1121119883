package com.prinovex.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shared dialog helpers. isCanceledLoading is set when the user cancels a loading dialog, so the
 * running request drops its result.
 */
public class UIDialog {
	public static boolean isCanceledLoading = false;

	public static void showAlert(Context context, String title, String message) {
		// AlertDialog needs a context that can show a window, such as an Activity. OK has no
		// listener and only dismisses.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
