package com.calsalio.permissionmanager;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.UUID;

/**
 * Allows to manage permission request UI flow
 */
public class PermissionManager {
	public static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionManager"; // gameobject on Unity scene
	public static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal"; // method on PermissionManager
	public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";

	//HashMap allows to access PermissionData from Fragment using a key
	private static HashMap<UUID, PermissionData> processingPermissions;

	/**
	 * @param permissionEnum - permission request code
	 * @return permission string associated with passed permission request code
	 * @throws Exception if the permission request code is unknown
	 */
	private static String GetPermissionStringFromEnum(int permissionEnum) throws Exception {
		// Only code 0 has a mapping. Any other code throws, and GrantPermission reports that to
		// Unity as PERMISSION_DENIED.
		switch (permissionEnum) {
		case 0:
			return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		Log.e("PermissionManager", "Error. Unknown permissionEnum " + permissionEnum);
		throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
	}

	/**
	 * Request permission using permission request code, on completion invokes callback specified with using UNITY_CALLBACK_* variables.
	 * @param activity - activity associated with permission request
	 * @param permissionRequestCode - permission request code associated with permission that is being requested
	 */
	public static void GrantPermission(final Activity activity, int permissionRequestCode) {
		Log.i("PermissionManager", "GrantPermission " + permissionRequestCode);

		// Below API 23 permissions are granted at install, so Unity is told GRANTED without
		// showing a prompt.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.i("PermissionManager", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
			return;
		}

		try {
			String permissionFromEnum = GetPermissionStringFromEnum(permissionRequestCode);
			if (activity.checkCallingOrSelfPermission(permissionFromEnum) == PackageManager.PERMISSION_GRANTED) {
				Log.i("PermissionManager", "already granted");
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
			}
			else {
				FragmentManager fragmentManager = activity.getFragmentManager();

				PermissionData permissionData = new PermissionData();
				permissionData.permissionRequestCode = permissionRequestCode;
				permissionData.permissionFromEnum = permissionFromEnum;
				permissionData.fragmentManager = fragmentManager;

				// A random key lets several requests sit in the map at once. The fragment carries
				// only this key, not the data.
				UUID permissionKey = UUID.randomUUID();
				// The map is created on first use.
				if (processingPermissions == null) {
					processingPermissions = new HashMap<UUID, PermissionData>();
				}
				processingPermissions.put(permissionKey, permissionData);

				RequestFragment requestFragment = RequestFragment.newInstance(permissionKey);
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Container id 0 adds the fragment with no view. It exists only to issue the
				// request and receive the result.
				fragmentTransaction.add(0, requestFragment);
				fragmentTransaction.commit();
			}
		}
		catch (Exception ex) {
			// Any exception here, including an unknown code, still answers Unity with DENIED.
			Log.w("PermissionManager", String.format("Unable to request permission: %s", ex.getMessage()));
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
		}
	}

	/**
	 * @param permissionKey - permission key
	 * @return permission data associated with permission key
	 */
	public static PermissionData GetProcessingPermission(UUID permissionKey) {
		// Returns null when no request has been stashed yet or the key is unknown.
		if (processingPermissions == null) {
			processingPermissions = new HashMap<UUID, PermissionData>();
			return null;
		}
		if (processingPermissions.containsKey(permissionKey)) {
			return processingPermissions.get(permissionKey);
		}
		return null;
	}

	/**
	 * Removes permission data from HashMap of permissions being currently processed
	 * @param permissionKey - permission key
	 */
	public static Boolean FinishProcessingPermission(UUID permissionKey) {
		// Returns true only when the key was present and got removed.
		if (processingPermissions == null) {
			processingPermissions = new HashMap<UUID, PermissionData>();
			return false;
		}
		if (processingPermissions.containsKey(permissionKey)) {
			processingPermissions.remove(permissionKey);
			return true;
		}
		return false;
	}


}
