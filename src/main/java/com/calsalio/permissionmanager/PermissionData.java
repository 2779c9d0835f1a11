package com.calsalio.permissionmanager;

import android.app.FragmentManager;

/**
 * Class allowing to stash processing permission request in memory and access its properties from
 * permission request callback
 */
public class PermissionData {
	public int permissionRequestCode;
	public String permissionFromEnum;
	/**
	 * Stored so the fragment can remove itself once the result arrives.
	 */
	public FragmentManager fragmentManager;
}
