/*
 * Runs one permission request the way Unity's player activity would and prints the log to standard
 * output. run() starts an activity and can pre-grant storage access. It then calls
 * grantPermission, which invokes the plug-in and returns any prompt the plug-in started. If there
 * is a prompt, answer feeds a result back to it. System properties choose the inputs, and the
 * tests reuse these helpers.
 */
package com.calsalio.permissionmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part once, as Unity's player activity would, and prints the log; the last line
 * shows what reached Unity. Surefire's default includes skip it; run it with
 * mvn -q test -Dtest=GrantPermissionExample -Dcode=0 -Dgranted=false -Danswer=grant
 */
@RunWith(RobolectricTestRunner.class)
public class GrantPermissionExample {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Activity activity = startPlayerActivity().get();
		// Boolean.getBoolean is true only when the "granted" property is "true", in any case.
		if (Boolean.getBoolean("granted")) {
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Integer.getInteger falls back to 0 when "code" is missing or not an integer.
		IntentForResult prompt = grantPermission(activity, Integer.getInteger("code", 0));
		if (prompt != null) {
			// Any answer other than exactly "grant" denies.
			boolean grant = "grant".equals(System.getProperty("answer", "grant"));
			answer(activity, prompt, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		}
	}

	static ActivityController<Activity> startPlayerActivity() {
		return Robolectric.buildActivity(Activity.class).setup();
	}

	/** Calls the plug-in as Unity does; gives the system prompt it started, or null. */
	static IntentForResult grantPermission(Activity activity, int code) {
		PermissionManager.GrantPermission(activity, code);
		// Runs the work queued on the main looper, so whatever GrantPermission set in motion has
		// happened before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Removes the prompt from the queue it reads and gives null when none was started.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Answers the prompt as the user would; with no results, as an interrupted prompt does. */
	static void answer(Activity activity, IntentForResult prompt, int... results) {
		Intent result = null;
		if (results.length > 0) {
			// The permission names are copied from the prompt, so they pair by index with the
			// results.
			result = new Intent()
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
							prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		}
		// With no results, the prompt is cancelled and carries no data.
		shadowOf(activity).receiveResult(prompt.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
