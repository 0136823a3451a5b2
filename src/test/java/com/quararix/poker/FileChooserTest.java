/*
 * Each test opens a FileChooser through open, which registers it on the activity and collects
 * every callback answer, then feeds results through onActivityResult as the system would. The
 * tests check the picker intent that launch builds, and the answers for one uri, several uris and
 * a cancel. They also check what happens to a result with another request code and to a chooser
 * that gets replaced.
 */
package com.quararix.poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class FileChooserTest extends AppTestBase {
	
	private final Uri a = Uri.parse("content://docs/a.png");
	private final Uri b = Uri.parse("content://docs/b.pdf");
	/**
	 * One entry per callback answer; a null entry means the chooser was answered with null.
	 */
	private final List<Uri[]> answers = new ArrayList<>();
	private MainActivity activity;
	
	@Before
	public void start() {
		activity = launch(null).get();
	}
	
	private FileChooser open() {
		// answers::add is the callback, so every answer lands in answers in the order it was
		// given.
		FileChooser chooser = new FileChooser(activity, answers::add);
		activity.setFileChooser(chooser);
		return chooser;
	}
	
	@Test
	public void launchStartsThePickerWithTheMimeTypes() {
		String[] types = {"image/*", "application/pdf"};
		open().launch(types, true);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileChooser.REQUEST_CHOOSE_FILE, started.requestCode);
		// The picker is carried inside the started intent's EXTRA_INTENT.
		Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// The first MIME type becomes the intent's type, and the full list goes into
		// EXTRA_MIME_TYPES.
		assertEquals("image/*", picker.getType());
		assertArrayEquals(types, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
	}
	
	@Test
	public void eachResultAnswersTheCallbackOnceAndDropsTheChooser() {
		open();
		// A single file comes back as the result intent's data uri.
		activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_OK, new Intent().setData(a));
		open();
		ClipData clip = ClipData.newRawUri(null, a);
		clip.addItem(new ClipData.Item(b));
		Intent two = new Intent();
		two.setClipData(clip);
		// Several files come back as ClipData, and the answer holds both uris in clip order.
		activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_OK, two);
		open();
		// A cancel with no data is answered with an empty array, not null, and after each of these
		// results the activity holds no chooser.
		activity.onActivityResult(FileChooser.REQUEST_CHOOSE_FILE, Activity.RESULT_CANCELED, null);
		
		assertNull(activity.getFileChooser());
		assertEquals(3, answers.size());
		assertArrayEquals(new Uri[] {a}, answers.get(0));
		assertArrayEquals(new Uri[] {a, b}, answers.get(1));
		assertArrayEquals(new Uri[0], answers.get(2));
	}
	
	@Test
	public void otherResultsLeaveItOpenAndReplacingItAnswersNull() {
		FileChooser first = open();
		// Request code 1 is not handled as a file result, so the chooser stays and gets no answer.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(a));
		assertSame(first, activity.getFileChooser());
		assertTrue(answers.isEmpty());
		
		// Opening a second chooser answers the first one with null before replacing it.
		open();
		assertEquals(1, answers.size());
		assertNull(answers.get(0));
	}
}
