/*
 * Exercises two MainActivity helpers through Robolectric shadows. The share helper picks a target
 * package from a semicolon-separated list. The installApk helper hands an existing file to the
 * system installer. Each check calls the helper and then takes the intent it started from the
 * shadow activity's queue.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class ShareAndInstallTest extends AppTestBase {
	
	/**
	 * Fails unless share started a chooser wrapping a SEND intent that carries the given text.
	 * Returns the inner intent so callers can check its target package.
	 */
	private Intent shared(MainActivity activity, String appPackages) {
		activity.share("Join my table", appPackages);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Join my table", send.getStringExtra(Intent.EXTRA_TEXT));
		return send;
	}
	
	@Test
	public void shareTargetsTheFirstInstalledListedPackageElseTheFirstListed() {
		MainActivity activity = launch(null).get();
		assertEquals("com.a", shared(activity, "com.a;com.b;").getPackage());
		// An all-empty list gives the inner intent no package, so the chooser is not narrowed to
		// one app.
		assertNull(shared(activity, ";;").getPackage());
		
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.b";
		// Before this, neither package was installed, so the first listed, com.a, was chosen. Once
		// com.b is installed, it wins over com.a even though com.a comes first.
		shadowOf(activity.getPackageManager()).installPackage(installed);
		assertEquals("com.b", shared(activity, "com.a;com.b;").getPackage());
	}
	
	@Test
	public void anExistingApkIsHandedToTheInstallerThroughTheFileProvider() throws IOException {
		MainActivity activity = launch(null).get();
		activity.installApk(new File(activity.getFilesDir(), "missing.apk").getPath());
		// A path to a file that does not exist starts no activity at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
		
		File apk = new File(activity.getFilesDir(), "update.apk");
		apk.createNewFile();
		activity.installApk(apk.getPath());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The data URI maps update.apk in getFilesDir to the provider's files root, so a file kept
		// elsewhere would give a different path.
		assertEquals("content://net.drarebex.mobile.fileprovider/files/update.apk", install.getData().toString());
		// This compares flags for exact equality, so any extra flag set on the install intent
		// fails it.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
	}
}
