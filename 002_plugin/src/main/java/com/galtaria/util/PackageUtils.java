/*
 * Looks up the installed version name of a package, returning null when the package manager does
 * not know that package.
 */
package com.galtaria.util;

import android.content.pm.PackageManager;

public class PackageUtils {
	public static String getPackageVersionName(PackageManager pm, String packageName) {
		try {
			return pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
