package com.calsalio.permissionmanager;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

/**
 * Headless fragment that requests a permission and reports the result to Unity
 */
public class RequestFragment extends Fragment {
	/**
	 * The key is kept in the fragment arguments so onStart and the result callback can both look
	 * up the stashed data.
	 */
	public static RequestFragment newInstance(UUID permissionKey) {
		RequestFragment fragment = new RequestFragment();
		Bundle args = new Bundle();
		args.putSerializable("permissionKey", permissionKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		UUID permissionKey = (UUID)getArguments().getSerializable("permissionKey");
		PermissionData permissionData = PermissionManager.GetProcessingPermission(permissionKey);
		Log.i("PermissionManager", "fragment start");
		// Nothing is left to request once the process has been killed and the map lost.
		if (permissionData == null) {
			return;
		}
		// A recreated activity brings a new manager, while its prompt is still showing: it is
		// asked for only once.
		permissionData.fragmentManager = getFragmentManager();
		if (getArguments().getBoolean("requested")) {
			return;
		}
		getArguments().putBoolean("requested", true);
		String[] permissions = { permissionData.permissionFromEnum };
		Log.i("PermissionManager", "fragment start " + permissions[0]);
		// The stashed request code is reused here so the result callback can match it.
		requestPermissions(permissions, permissionData.permissionRequestCode);
	}

	@Override
	public void onRequestPermissionsResult(int permissionRequestCode, String permissions[], int[] grantResults) {
		UUID permissionKey = (UUID)getArguments().getSerializable("permissionKey");
		PermissionData requestedPermissionData = PermissionManager.GetProcessingPermission(permissionKey);
		Log.i("PermissionManager", "onRequestPermissionResult");
		// Results for a different code leave both the fragment and its map entry in place. Results
		// whose data was lost with the process are dropped.
		if (requestedPermissionData == null || permissionRequestCode != requestedPermissionData.permissionRequestCode) {
			return;
		}

		// An empty result array, as when the request is interrupted, counts as denied.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Log.i("PermissionManager", PermissionManager.PERMISSION_DENIED);
			UnityPlayer.UnitySendMessage(PermissionManager.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionManager.UNITY_CALLBACK_METHOD_NAME, PermissionManager.PERMISSION_DENIED);
		}
		else {
			Log.i("PermissionManager", PermissionManager.PERMISSION_GRANTED);
			UnityPlayer.UnitySendMessage(PermissionManager.UNITY_CALLBACK_GAMEOBJECT_NAME, PermissionManager.UNITY_CALLBACK_METHOD_NAME, PermissionManager.PERMISSION_GRANTED);
		}

		// The fragment removes itself through the stored manager. The map entry is dropped last,
		// after its data has been read.
		FragmentTransaction fragmentTransaction = requestedPermissionData.fragmentManager.beginTransaction();
		fragmentTransaction.remove(this);
		fragmentTransaction.commit();

		PermissionManager.FinishProcessingPermission(permissionKey);
	}
}
