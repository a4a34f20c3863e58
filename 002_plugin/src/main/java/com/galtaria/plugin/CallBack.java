/*
 * A no-argument action, passed to CheckApkUpdater.apkUpdater to run when an update is found.
 */
package com.galtaria.plugin;

public interface CallBack {
	void execute();
}
