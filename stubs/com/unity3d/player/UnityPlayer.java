package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer (Unity is not here).
 * UnitySendMessage writes each message to the Android log, tag "Unity".
 */
public class UnityPlayer {

	/** The Unity activity; the host sets it. */
	public static Activity currentActivity;

	/**
	 * Unlike Unity, which calls methodName on the named GameObject, this stub only logs.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}
}
