/*
 * Tells the app's main process apart from its other processes.
 */
package com.alvonia.insight.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class ProcessUtils {

	/**
	 * True when the calling process is the app's main process, whose name is the package name.
	 */
	public static boolean processEqualsPackageName(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// This list can be null, in which case the method answers false.
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only the calling process's own entry is compared; if it is not in the list, the
				// loop falls through to false.
				if (process.pid == Process.myPid()) {
					return context.getPackageName().equals(process.processName);
				}
			}
		}
		return false;
	}
}
