/*
 * Drives CheckApkUpdater under Robolectric with the plug-in installed at 1.2.0, and chooses what
 * the server offers by writing package files into the directory named by the updates property.
 * Each test starts with that directory empty and with downloads aimed at a fresh temporary folder.
 * It counts callback runs to tell an offered update from none.
 */
package com.galtaria.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Runs CheckApkUpdater against the update server stand-in that stubs/update-server.sh starts.
@RunWith(RobolectricTestRunner.class)
public class CheckApkUpdaterTest {
	/**
	 * A missing updates property makes this File constructor throw, which fails the whole class.
	 */
	private static final File UPDATES = new File(System.getProperty("updates"));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private CheckApkUpdater updater;
	private int calls;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.chinatelecom.bestpayplugin";
		info.versionName = "1.2.0";
		shadowOf(activity.getPackageManager()).installPackage(info);
		// Files left from earlier tests would otherwise be offered as the newest version.
		for (File file : UPDATES.listFiles()) {
			file.delete();
		}
		// The field is static, so it is reset before each test to send downloads into this test's
		// folder.
		CheckApkUpdater.path = folder.getRoot() + "/";
		updater = new CheckApkUpdater(activity);
	}

	private byte[] serve(String version) throws Exception {
		byte[] bytes = ("package " + version).getBytes();
		Files.write(new File(UPDATES, "bestpayplugin-" + version + ".apk").toPath(), bytes);
		return bytes;
	}

	private boolean check() {
		return updater.apkUpdater(activity, () -> calls++);
	}

	@Test
	public void newerVersionRunsTheCallBack() throws Exception {
		// Only the newest file is offered, so 1.3.0 beats 1.1.0.
		serve("1.1.0");
		serve("1.3.0");
		assertTrue(check());
		assertEquals(1, calls);
		assertEquals("1.3.0", updater.serverVersion);
		assertEquals("https://client.paysvc.example/bestpayplugin-1.3.0.apk", updater.url);
	}

	@Test
	public void multiDigitPartIsNewer() throws Exception {
		// A text comparison would rank 1.10.0 below the installed 1.2.0, since '1' sorts before
		// '2'.
		serve("1.10.0");
		assertTrue(check());
		assertEquals(1, calls);
	}

	@Test
	public void installedVersionIsNoUpdate() throws Exception {
		serve("1.2.0");
		assertFalse(check());
		assertEquals(0, calls);
	}

	@Test
	public void serverErrorShowsTheToast() {
		// With no files the server replies with an error code. apkUpdater still returns true, and
		// the toast appears only after the main looper runs.
		assertTrue(check());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("获取网络异常，请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(0, calls);
	}

	@Test
	public void callBackDownloadsAndInstallsThePackage() throws Exception {
		byte[] bytes = serve("2.0.0");
		// downloadApk is the callback here, so the file must be written before join returns.
		Thread thread = new Thread(() -> updater.apkUpdater(activity, updater::downloadApk));
		thread.start();
		thread.join();
		File file = new File(folder.getRoot(), "bestpayplugin.apk");
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Waits up to 5 seconds, in 100 ms steps, for the dialog to close.
		for (int i = 0; i < 50 && dialog.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog.isShowing());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void failedDownloadLeavesNoDialog() {
		// The first host is not the update server's, and the second names a file never written, so
		// both downloads fail.
		updater.url = "https://offline.paysvc.example/bestpayplugin-2.0.0.apk";
		updater.downloadApk();
		updater.url = "https://client.paysvc.example/bestpayplugin-2.0.0.apk";
		updater.downloadApk();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
