/*
 * Shows a modal progress dialog and keeps it in one static field, so each show first closes the
 * previous dialog.
 */
package com.renvevia.sdk.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public final class ProgressUtils {
	
	private static ProgressDialog progress;
	
	public static void show(Context context, String title, String msg) {
		dismiss();
		progress = ProgressDialog.show(context, title, msg);
	}
	
	public static void dismiss() {
		if (progress == null) {
			return;
		}
		try {
			progress.dismiss();
		} catch (Exception e) {
			// Dismiss errors are only logged, never rethrown.
			Log.d("ProgressUtils", "dismiss", e);
		}
	}

}
