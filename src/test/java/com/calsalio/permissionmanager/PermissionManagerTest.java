/*
 * Tests PermissionManager against a fresh Robolectric activity, using the example's helpers to
 * request and answer. Each outcome is checked three ways: the messages logged under the Unity tag,
 * whether a RequestFragment stays attached, and whether the processing entry keyed by that
 * fragment's "permissionKey" UUID still exists. A request is expected to leave both the fragment
 * and the entry in place until an answer for its own code arrives. The answer also removes both.
 */
package com.calsalio.permissionmanager;

import static com.calsalio.permissionmanager.GrantPermissionExample.answer;
import static com.calsalio.permissionmanager.GrantPermissionExample.grantPermission;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	/**
	 * The stub logs gameObject + "." + method + ": " + message. These strings are therefore a
	 * PermissionRequestCallbackInternal call on PermissionManager.
	 */
	private static final String GRANTED = "PermissionManager.PermissionRequestCallbackInternal: PERMISSION_GRANTED";
	private static final String DENIED = "PermissionManager.PermissionRequestCallbackInternal: PERMISSION_DENIED";

	private ActivityController<Activity> player;
	private Activity activity;

	/**
	 * The controller is kept, not only the activity, so tests can recreate the activity.
	 */
	@Before
	public void startPlayer() {
		player = GrantPermissionExample.startPlayerActivity();
		activity = player.get();
	}

	/**
	 * Returns the messages in the order they were logged.
	 */
	private static List<String> sentToUnity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Returns null once the request has cleaned up its fragment.
	 */
	private RequestFragment requestFragment() {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof RequestFragment) {
				return (RequestFragment) fragment;
			}
		}
		return null;
	}

	private static UUID keyOf(RequestFragment fragment) {
		// The fragment carries the same key that GetProcessingPermission and
		// FinishProcessingPermission look up.
		return (UUID) fragment.getArguments().getSerializable("permissionKey");
	}

	@Test
	public void heldPermissionIsGrantedWithoutPrompt() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A permission that is already held is granted at once, without a prompt.
		assertNull(grantPermission(activity, 0));
		assertEquals(List.of(GRANTED), sentToUnity());
	}

	@Test
	public void promptAnswerReachesUnityAndFragmentCleansUp() {
		IntentForResult prompt = grantPermission(activity, 0);
		assertNotNull(prompt);
		// The prompt's request code is the code passed to GrantPermission.
		assertEquals(0, prompt.requestCode);
		UUID key = keyOf(requestFragment());
		assertNotNull(PermissionManager.GetProcessingPermission(key));

		answer(activity, prompt, PackageManager.PERMISSION_GRANTED);

		assertEquals(List.of(GRANTED), sentToUnity());
		// Answering removes both the fragment and its processing entry.
		assertNull(requestFragment());
		assertNull(PermissionManager.GetProcessingPermission(key));
	}

	@Test
	public void promptOutlivesRecreatedActivity() {
		IntentForResult prompt = grantPermission(player.get(), 0);
		player.recreate();
		// The recreated activity does not prompt again, yet the answer delivered to it still
		// reaches Unity.
		assertNull(shadowOf(player.get()).getNextStartedActivityForResult());

		answer(player.get(), prompt, PackageManager.PERMISSION_GRANTED);
		assertEquals(List.of(GRANTED), sentToUnity());
	}

	@Test
	public void requestLostWithProcessIsDropped() {
		IntentForResult prompt = grantPermission(player.get(), 0);
		// Clearing the static map loses the in-memory request, as a killed process would. The
		// later answer then sends nothing.
		ReflectionHelpers.setStaticField(PermissionManager.class, "processingPermissions", null);
		player.recreate();

		answer(player.get(), prompt, PackageManager.PERMISSION_GRANTED);
		assertTrue(sentToUnity().isEmpty());
	}

	@Test
	public void unknownCodeIsDenied() {
		// Code 5 is expected to be denied at once with no prompt.
		assertNull(grantPermission(activity, 5));
		assertEquals(List.of(DENIED), sentToUnity());
	}

	@Test
	public void belowApi23IsGrantedWithoutPrompt() {
		int sdk = Build.VERSION.SDK_INT;
		// Forces API 22, where no runtime prompt is expected. The finally block restores the real
		// level even if the assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			assertNull(grantPermission(activity, 0));
		}
		finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(List.of(GRANTED), sentToUnity());
	}

	@Test
	public void refusedOrInterruptedPromptIsDenied() {
		answer(activity, grantPermission(activity, 0), PackageManager.PERMISSION_DENIED);
		// A prompt cancelled with no results counts as denied, just like a refusal.
		answer(activity, grantPermission(activity, 0));
		assertEquals(List.of(DENIED, DENIED), sentToUnity());
	}

	@Test
	public void resultForAnotherCodeChangesNothing() {
		grantPermission(activity, 0);
		RequestFragment fragment = requestFragment();
		// The request used code 0, so a result for code 1 must leave the message, the fragment and
		// the entry untouched.
		fragment.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		assertTrue(sentToUnity().isEmpty());
		assertEquals(fragment, requestFragment());
		assertNotNull(PermissionManager.GetProcessingPermission(keyOf(fragment)));
	}

	@Test
	public void finishingUnknownKeyGivesFalse() {
		// A key that was never registered gives false rather than throwing.
		assertFalse(PermissionManager.FinishProcessingPermission(UUID.randomUUID()));
	}
}
