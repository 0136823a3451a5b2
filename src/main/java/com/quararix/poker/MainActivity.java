/*
 * Hosts the poker client and passes platform events on to native code through JavaToCppCalls.
 * onCreate builds the permission, crash-reporting, notification and attribution delegates. It also
 * queues any notification text from the launch intent and forwards window-inset changes to a
 * main-thread handler that notifies only on a real change. Several public methods post their work
 * with runOnUiThread so other threads can call them; showForegroundScreenshot also blocks its
 * caller for up to 5 s. Picture-in-picture permission is kept in m_isPipAllowed, which
 * enablePictureInPictureMode writes and which buildPictureInPictureParams and onUserLeaveHint
 * read.
 */
package com.quararix.poker;

import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.quararix.poker.WebView.WebViewProxyManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.drarebex.mobile.R;

public class MainActivity extends PokerActivity {
	private static final String TAG = "MainActivity";
	
	protected ActivityPermissionDelegate m_activityPermissionDelegate;
	protected CrashlyticsDelegate m_crashlyticsDelegate;
	protected NotificationDelegate m_notificationDelegate;
	protected AppsFlyerDelegate m_appsflyerDelegate;
	
	private         ImageView          m_foregroundScreenshot;
	private         boolean            m_isPipAllowed       = false;
	private         FileChooser        m_fileChooser        = null;
	public static final int MY_PERMISSIONS_ACCESS_COARSE_LOCATION = 124;
	
	private static final int PICK_IMAGE_REQUEST_CODE = 1;
	private static final int PICK_FILE_REQUEST_CODE = 2;
	
	/**
	 * Runs on the main looper. It compares each posted insets copy with the last one stored, so
	 * repeated identical insets trigger no second safeAreaChanged. m_prevInsets is updated before
	 * the native call, so if that call throws UnsatisfiedLinkError the change is dropped and the
	 * same insets will not retry it.
	 */
	protected Handler insetsChangeNotifyHandler = new Handler(Looper.getMainLooper()) {
		public WindowInsetsCompat m_prevInsets;
		
		@Override
		public void handleMessage(@NonNull Message msg) {
			if (msg.obj == null)
				return;
			
			try {
				WindowInsetsCompat insets = (WindowInsetsCompat) msg.obj;
				if (m_prevInsets == null || !m_prevInsets.equals(insets)) {
					m_prevInsets = insets;
					JavaToCppCalls.runWhenReady(JavaToCppCalls::safeAreaChanged);
				}
			}
			catch (UnsatisfiedLinkError ignored) {}
		}
	};
	
	public ActivityPermissionDelegate getActivityPermissionDelegate() {
		return m_activityPermissionDelegate;
	}
	
	public CrashlyticsDelegate getCrashlyticsDelegate() {
		return m_crashlyticsDelegate;
	}
	
	public NotificationDelegate getNotificationDelegate() {
		return m_notificationDelegate;
	}
	
	public AppsFlyerDelegate getAppsFlyerDelegate() {
		return m_appsflyerDelegate;
	}
	
	protected volatile WebViewProxyManager m_webViewProxyManager;
	
	/**
	 * Double-checked lazy creation. The volatile field lets other threads see the fully built
	 * instance, and the second null check inside the lock stops two racing callers from each
	 * creating one. The lock is the class object, shared by every activity instance.
	 */
	public WebViewProxyManager getProxyManager() {
		if (m_webViewProxyManager == null) {
			synchronized (WebViewProxyManager.class) {
				if (m_webViewProxyManager == null)
					m_webViewProxyManager = new WebViewProxyManager(this);
			}
		}
		return m_webViewProxyManager;
	}
	
	public FileChooser getFileChooser() {
		return m_fileChooser;
	}
	
	/**
	 * The previous chooser is closed before it is replaced; passing null just closes and clears
	 * the current one.
	 */
	public void setFileChooser(FileChooser fileChooser) {
		if (m_fileChooser != null) m_fileChooser.close();
		m_fileChooser = fileChooser;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		
		m_isPipAllowed = false;
		
		m_activityPermissionDelegate = new ActivityPermissionDelegate(this);
		m_crashlyticsDelegate = new CrashlyticsDelegate();
		m_notificationDelegate = new NotificationDelegate(this);
		m_appsflyerDelegate = new AppsFlyerDelegate(this);
		
		// A payload in the launch intent is only queued here; onClientConfigured reports it later
		// if the queue is not empty.
		String pushMessageStr = getIntent().getStringExtra("notification");
		if (pushMessageStr != null)
			m_notificationDelegate.addNotification(pushMessageStr);
		
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		// Returns the insets unchanged so normal dispatch to child views continues. A copy is
		// posted because the handler compares it later, on the main thread.
		ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = new WindowInsetsCompat(insets);
				insetsChangeNotifyHandler.sendMessage(msg);
				return insets;
			}
		});
	}
	
	/**
	 * Gives {left, top, right, bottom} in pixels for the display cutout only, not the system bars.
	 * It returns all zeros while the decor view has no root insets, for example before it is
	 * attached.
	 */
	public int[] getActivitySafeArea() {
		int[] res = new int[4];
		WindowInsetsCompat windowInsetsCompat =
				ViewCompat.getRootWindowInsets(getWindow().getDecorView());
		if (windowInsetsCompat == null)
			return res;
		Insets safeInsets = windowInsetsCompat
		                          .getInsets(WindowInsetsCompat.Type.displayCutout());
		res[0] = safeInsets.left;
		res[1] = safeInsets.top;
		res[2] = safeInsets.right;
		res[3] = safeInsets.bottom;
		
		return res;
	}
	
	@Override
	protected void onStart() {
		super.onStart(); // Always call the superclass method first
	}
	
	
	@Override
	public void onNewIntent( Intent intent )
	{
		super.onNewIntent(intent);
		
		String pushMessageStr = intent.getStringExtra("notification");
		// Unlike onCreate, a notification that arrives while the activity is running is both
		// queued and reported straight away.
		if( pushMessageStr != null )
		{
			m_notificationDelegate.addNotification( pushMessageStr );
			JavaToCppCalls.runWhenReady( JavaToCppCalls::pushNotificationOpened );
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	/**
	 * Reads the screen-size bits of screenLayout: undefined (0) gives -1, large or xlarge gives 1,
	 * and small or normal gives 0. For example, SCREENLAYOUT_SIZE_NORMAL (2) is below LARGE (3),
	 * so it returns 0.
	 */
	int getIsTablet() {
		if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==0)
		{
			return -1;
		}
		else if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return 1;
		}
		return 0;
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}
	public int getScreenOrientation()
	{
		return getResources().getConfiguration().orientation;
	}
	
	public void setScreenOrientation(int orientation)
	{
		setRequestedOrientation(orientation);
	}
	
	public void installApk(String apkPath) {
		File installNewApkFile = new File(apkPath);
		if (!installNewApkFile.exists()) {
			return;
		}
		
		// This next if... else... statement is Legacy Code to handle installing on older android versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Intent oldSchoolIntent = new Intent(Intent.ACTION_VIEW);
			oldSchoolIntent.setDataAndType(Uri.fromFile(installNewApkFile), "application/vnd.android.package-archive");
			startActivity(oldSchoolIntent);
		} else {
			// Modern Android versions.  Use FileProvider to share the APK with the installer
			Uri installNewApkFileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", installNewApkFile);
			Intent theIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			theIntent.setData(installNewApkFileUri);
			theIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(theIntent);
		}
	}
	
	void setTemporaryImagePath(String imagePath){
	}
	
	/**
	 * The chooser is cleared only when it reports the result as handled; otherwise it stays for
	 * later results. The superclass still sees every result either way.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_fileChooser!=null)
		{
			Log.i(TAG,"File chooser is not null, check the result");
			if (m_fileChooser.handleActivityResult(requestCode,resultCode,data))
				setFileChooser(null);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The permission delegate gets the first chance; only codes it does not handle reach the
		// superclass.
		if (!m_activityPermissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public String getAndroidID()
	{
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Only reports that notifications are waiting; the queued payloads stay in the delegate.
	 */
	public void onClientConfigured() {
		runOnUiThread(()-> {
			if( m_notificationDelegate.notificationCount() > 0)
				JavaToCppCalls.pushNotificationOpened();
		});
	}
	
	/**
	 * On the UI thread, marks the native bridge ready first, then registers the conversion-data
	 * callback. That callback forwards the data to native code on success and logs an error on
	 * failure.
	 */
	public void onPokerLibraryLoaded() {
		runOnUiThread(() -> {
			JavaToCppCalls.setReady();
			getAppsFlyerDelegate().setAppsFlyerResultCallback(new AppsFlyerDelegate.AppsflyerCallback() {
				@Override
				public void onConversionDataSuccess(Map<String, String> conversionData) {
					JavaToCppCalls.setAppsFlyerConversionData(conversionData);
				}
				
				@Override
				public void onConversionDataFail(String failure) {
					JavaToCppCalls.logErro("PokerAFApplication", String.format("Conversion Data Fail: %s", failure));
				}
			});
		});
	}
	
	/**
	 * appPackages is a semicolon-separated list of candidate targets, tried in order. For example,
	 * "a;b;" splits to {"a","b"} because the trailing empty entry is dropped. If only b is
	 * installed the share targets b; if neither is, the share still targets a. An
	 * ActivityNotFoundException thrown by startActivity is swallowed.
	 */
	public void share(String text, String appPackages) {
		String actualPkg = "";
        String[] packageNames = new String[1];
        
		boolean package_is_empty = true;
		
		if (!appPackages.isEmpty()) {
			// We got the string of all possible package names of android apps
			// For example, appPackages = "com.vkontakte.android;com.facebook.katana;";
			packageNames = appPackages.split(";");
		}
		
		package_is_empty = packageNames.length == 0;
		
		for (String item: packageNames) {
			if (isPackageExisted(item)) {
				actualPkg = item;
                break;
			}
		}
		
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (!package_is_empty) {
                //If the specific package is not found on a device, let's try to ask choose application from any installed app
				shareIntent.setPackage(actualPkg.isEmpty() ? packageNames[0] : actualPkg);
            }
			startActivity(Intent.createChooser(shareIntent, null));
		} catch (ActivityNotFoundException anfe) {
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package this app cannot see, and that
	 * becomes false.
	 */
	boolean isPackageExisted(String targetPackage){
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Blocks the calling thread until the UI-thread work releases the semaphore, or for 5 s at
	 * most; a timeout is ignored and the caller simply continues. Called on the UI thread itself,
	 * runOnUiThread runs the work immediately, so there is no wait.
	 */
	public void showForegroundScreenshot(final String filePath){
		final Semaphore lock = new Semaphore(0);
		
		runOnUiThread(()-> {
			ViewGroup parent = findViewById(android.R.id.content);
			// Any earlier overlay is removed first, even when the new file turns out to be
			// missing.
			if (m_foregroundScreenshot != null)
				parent.removeView(m_foregroundScreenshot);
			
			File f = new File(filePath);
			if (f.exists()) {
				ImageView holder = new ImageView(this);
				// Full width and pinned to the bottom; CENTER_CROP fills the view and crops any
				// overflow.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
						(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.BOTTOM;
				holder.setLayoutParams(layoutParams);
				holder.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				holder.setImageBitmap(bitmap);
				m_foregroundScreenshot = holder;
				parent.addView(holder);
				// The file is deleted once decoded, so each path can be shown only once.
				if (!f.delete())
					Log.w(TAG, "Can not remove file " + filePath);
			}
			// Released on both the shown path and the missing-file path, so the waiting caller
			// resumes without hitting the timeout.
			lock.release();
		});
		
		try {
			lock.tryAcquire(5000, TimeUnit.MILLISECONDS);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void hideForegroundScreenshot(){
		
		runOnUiThread(()-> {
			if (m_foregroundScreenshot == null)
				return;
			ViewGroup parent = findViewById(android.R.id.content);
			parent.removeView(m_foregroundScreenshot);
			m_foregroundScreenshot = null;
		});
	}
	
	/**
	 * Returns "" when the query gives no cursor or no rows, or when the DISPLAY_NAME column is
	 * absent. Any non-null cursor is closed.
	 */
	public String getDisplayNameFromUri(Uri uri) {
		String fileName = "";
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		if (c != null && c.moveToFirst()) {
			int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if  (nameIndex > -1) {
				fileName = c.getString(nameIndex);
			}
		}
		if (c != null) c.close();
		
		return fileName;
	}
	
	public void exportLogs() {
		// The exporter shows toasts and may request permissions, so it runs on the UI thread.
		runOnUiThread(()-> LogsExporter.copyLogsToDownloads(this));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// In picture-in-picture the activity is paused yet still visible, so this runs after
		// super.onPause and sets app state 4.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (isInPictureInPictureMode()){
				// We should't shift to background state when app works in PIP mode
				JavaToCppCalls.logInfo(TAG, "It's picture in picture mode, activate app");
				setAppState(4);
			}
		}
	}
	
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		JavaToCppCalls.setPictureInPicture(isInPictureInPictureMode);
	}
	
	@Override
	public void onUserLeaveHint() {
		// Only API 26 to 30 enters picture-in-picture by hand when the user leaves. From API 31
		// the setAutoEnterEnabled flag in the params set by enablePictureInPictureMode covers
		// this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S && isPictureInPictureSupported() && m_isPipAllowed) {
			JavaToCppCalls.logInfo(TAG, "onUserLeaveHint with allowed PIP");
			enterPictureInPictureMode(buildPictureInPictureParams());
		}
	}
	
	public void enablePictureInPictureModeNative(final boolean isAllow) {
		// Lets other threads change the setting by posting it to the UI thread.
		runOnUiThread(() -> enablePictureInPictureMode(isAllow));
	}
	
	/**
	 * An unsupported device forces false, whatever isAllow says. From API 31 the params are pushed
	 * straight away, so auto-enter follows the new flag. Below API 26 nothing changes.
	 */
	public void enablePictureInPictureMode (final boolean isAllow) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!isPictureInPictureSupported()) {
				JavaToCppCalls.logInfo(TAG, "PIP is not supported by the device");
				m_isPipAllowed = false;
				return;
			}
			m_isPipAllowed = isAllow;
			JavaToCppCalls.logInfo(TAG, String.format("PIP is allowed: %b", isAllow));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				setPictureInPictureParams(buildPictureInPictureParams());
			}
		}
	}
	
	@RequiresApi(api = Build.VERSION_CODES.O)
	public PictureInPictureParams buildPictureInPictureParams () {
		// Both the ratio and the source rectangle use the full display in pixels. For example,
		// 1080x2400 gives a 1080:2400 aspect ratio and the rectangle (0, 0, 1080, 2400).
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder()
				.setAspectRatio(new Rational(displayMetrics.widthPixels, displayMetrics.heightPixels))
				.setSourceRectHint(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pipBuilder.setAutoEnterEnabled(m_isPipAllowed);
		}
		// The expanded aspect ratio exists only from API 33 and reuses the display ratio.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			pipBuilder.setExpandedAspectRatio(new Rational(displayMetrics.widthPixels, displayMetrics.heightPixels));
		}
		return pipBuilder.build();
	}
	
	public boolean isPictureInPictureSupported () {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}
}
