/*
 * Plain record per package with empty-string defaults for the names.
 */
package com.alvonia.insight.results.appusage;

/**
 * An installed app, with its install and update times in ms since the epoch.
 */
public class InstalledApp {

	public String PackageName = "";
	public String VersionName = "";
	public long FirstInstallTime;
	public long LastUpdateTime;
}
