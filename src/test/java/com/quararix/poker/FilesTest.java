/*
 * Checks MainActivity's file helpers against real files in the app's data folder. The first test
 * reads a display name back from a FileProvider uri; the second exports the logs folder into
 * Downloads through the MediaStore. Robolectric's ShadowContentResolver records every insert and
 * gives out the output stream registered for each inserted uri, which lets the test pair each file
 * name with the bytes written to it.
 */
package com.quararix.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FilesTest extends AppTestBase {
	
	@Test
	public void theDisplayNameOfAFileProviderUriIsTheFilesName() throws IOException {
		MainActivity activity = launch(null).get();
		File report = new File(activity.getFilesDir(), "report.txt");
		report.createNewFile();
		// The authority has to be the one the app's FileProvider is declared with, so that
		// getUriForFile can find its roots.
		Uri uri = FileProvider.getUriForFile(activity, "net.drarebex.mobile.fileprovider", report);
		assertEquals("report.txt", activity.getDisplayNameFromUri(uri));
	}
	
	@Test
	public void logsAreExportedToTheAppsFolderInDownloads() throws IOException {
		MainActivity activity = launch(null).get();
		// With no logs folder yet, the export shows no toast.
		activity.exportLogs();
		assertNull(ShadowToast.getLatestToast());
		
		File logs = new File(activity.getFilesDir(), "logs");
		logs.mkdirs();
		Files.writeString(new File(logs, "a.log").toPath(), "hand 1");
		Files.writeString(new File(logs, "b.log").toPath(), "hand 2");
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// Inserts then get ids 1, 2 and so on, so the activity writes to Downloads/1 and
		// Downloads/2, the uris registered below.
		resolver.setNextDatabaseIdForInserts(1);
		Map<Long, ByteArrayOutputStream> written = new HashMap<>();
		for (long id = 1; id <= 2; id++) {
			written.put(id, new ByteArrayOutputStream());
			resolver.registerOutputStream(
					Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + id), written.get(id));
		}
		
		activity.exportLogs();
		
		Map<String, String> exported = new HashMap<>();
		// Pairs the inserts with streams by id in the order they were made, so the first insert's
		// values go with the stream of uri 1.
		long id = 1;
		for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
			ContentValues values = insert.getContentValues();
			assertEquals(Environment.DIRECTORY_DOWNLOADS + "/Poker Logs",
					values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			exported.put(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
					written.get(id++).toString(StandardCharsets.UTF_8));
		}
		// Both files arrive under their own names with their contents; comparing maps makes the
		// copy order irrelevant.
		assertEquals(Map.of("a.log", "hand 1", "b.log", "hand 2"), exported);
		// A single success toast is expected once all the files are copied.
		assertEquals("All files have been copied successfully!", ShadowToast.getTextOfLatestToast());
	}
}
