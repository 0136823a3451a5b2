/*
 * Copies every regular file in the app-private "logs" folder into a "<app label> Logs" folder
 * under the shared Downloads directory, then reports the result with a toast. copyLogsToDownloads
 * picks the route by API level. From Android 10 each file gets its own MediaStore Downloads entry,
 * written through the content resolver. On older releases the write-external-storage permission
 * must be granted first, and the files are copied with plain file streams. Both routes use the
 * same 8 KB stream loop and app-label lookup, and both count successful copies to choose one of
 * three toast messages.
 */
package com.quararix.poker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

public class LogsExporter {
	public static void copyLogsToDownloads(Context context) {
		File logsDir = new File(context.getFilesDir(), "logs");
		
		// A missing logs folder ends the export silently, with no toast.
		if (!logsDir.exists()) {
			return;
		}
		
		// RELATIVE_PATH and MediaStore.Downloads exist only from API 29 (Q), so earlier releases
		// write to the public Downloads path directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			copyWithMediaStore(context, logsDir);
		} else {
			copyWithLegacyPath(context, logsDir);
		}
	}
	
	/**
	 * Creates one MediaStore row per file and streams the file's bytes into it.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private static void copyWithMediaStore(Context context, File logsDir) {
		ContentResolver resolver = context.getContentResolver();
		int copyCount = 0;
		// The filter skips subfolders; listFiles returns null when the folder cannot be read, and
		// that case ends the export without a toast.
		File[] listFiles = logsDir.listFiles(File::isFile);
		
		if (listFiles == null) {
			return;
		}
		
		for (File file : listFiles) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
			// For example, the label "Poker" gives "Download/Poker Logs". If the label lookup
			// fails it returns "", so the folder becomes " Logs".
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + getAppName(context) + " Logs");
			
			// insert returns null on failure; that file then simply goes uncounted.
			Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
			if (uri != null && copyFromUriToUri(file.toPath(), uri, resolver)) {
				copyCount++;
			}
		}
		
		// Worked cases: 3 of 3 copied shows the success toast, 2 of 3 shows "Some", and 0 of 3
		// shows the error. An empty folder gives 0 == 0, so it also shows the success toast.
		if (copyCount == listFiles.length) {
			Toast.makeText(context, "All files have been copied successfully!", Toast.LENGTH_SHORT).show();
		} else if (copyCount > 0 && copyCount < listFiles.length) {
			Toast.makeText(context, "Some files have been copied successfully.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "There was an error while copying files.", Toast.LENGTH_SHORT).show();
		}
	}
	
	private static void copyWithLegacyPath(Context ctx, File logsDir) {
		// Without the permission, no files are copied. The request is scheduled 2 s later on the
		// timer's thread with request code 101, a toast asks the user to export again, and the
		// method returns. ctx must be an Activity for that cast to succeed.
		if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
					// Cancelling after the single run stops the timer's thread.
					timer.cancel();
				}
			}, 2000);
			Toast.makeText(ctx, "Please approve the permissions in the next dialog and export the logs again", Toast.LENGTH_LONG).show();
			return;
		}
		
		int copyCount = 0;
		File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getAppName(ctx) + " Logs");
		// If the target folder can neither be found nor created, nothing is copied and no toast is
		// shown.
		if (!downloads.exists() && !downloads.mkdirs()) {
			return;
		}
		
		File[] listFiles = logsDir.listFiles(File::isFile);
		
		if (listFiles == null) {
			return;
		}
		
		for (File file : listFiles) {
			// FileOutputStream truncates, so a file that already has the same name in the target
			// folder is overwritten.
			if (copyFromFileToFile(file, new File(downloads, file.getName()))) {
				copyCount++;
			}
		}
		
		if (copyCount == listFiles.length) {
			Toast.makeText(ctx, "All files have been copied successfully!", Toast.LENGTH_SHORT).show();
		} else if (copyCount > 0 && copyCount < listFiles.length) {
			Toast.makeText(ctx, "Some files have been copied successfully.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ctx, "There was an error while copying files.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Writes only the count actually read, so the last, partly filled chunk is not padded. The
	 * loop stops at -1, which marks end of stream. Neither stream is closed here; the callers'
	 * try-with-resources blocks own them.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	private static boolean copyFromUriToUri(Path inputFile, Uri outputUri, ContentResolver resolver) {
		try (InputStream in = Files.newInputStream(inputFile)) {
			// Mode "wt" opens for writing and truncates. A null stream returns false, but the
			// input is still closed by the outer try.
			try (OutputStream out = resolver.openOutputStream(outputUri, "wt")) {
				if (out == null) return false;
				copyFile(in, out);
			}
			// Reached only after the output stream has also closed, so an IOException thrown while
			// closing it is caught below and counts as a failure.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private static boolean copyFromFileToFile(File inputFile, File outputFile) {
		try (InputStream in = new FileInputStream(inputFile)) {
			// Closing the output here, before returning true, means a flush error during close is
			// reported as a failed copy.
			try (OutputStream out = new FileOutputStream(outputFile)) {
				copyFile(in, out);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the application label, or "" if the package lookup throws NameNotFoundException.
	 */
	private static String getAppName(Context context) {
		String name = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			name = (String) packageManager.getApplicationLabel(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
}
