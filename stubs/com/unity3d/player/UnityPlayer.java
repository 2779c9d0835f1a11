package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, which the Unity host brings at run time. It only writes what the
 * plug-in sends to the scene, under the log tag "Unity", so that a run and the tests can see it.
 */
public class UnityPlayer {
	/**
	 * Real Unity instead calls the named method on the named GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
