/*
 * Opens a system document picker for a WebView file input and returns the picked URIs through the
 * ValueCallback given at construction. launch starts the picker under REQUEST_CHOOSE_FILE; the
 * activity must then pass its result to handleActivityResult, and close answers the callback with
 * null otherwise. Both paths clear the callback after answering, so it is answered at most once.
 */
package com.quararix.poker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

public class FileChooser {
    public static final int REQUEST_CHOOSE_FILE = 62000;
    private static final String TAG = "FileChooser";

    private MainActivity m_activity;

    /**
     * Set to null once answered, so later close or result calls leave it alone.
     */
    private ValueCallback<Uri[]> m_filePathCallback;


    public FileChooser(@NonNull MainActivity activity,
                       @NonNull ValueCallback<Uri[]> filePathCallback) {
        m_activity = activity;
        m_filePathCallback = filePathCallback;
    }

    public void close() {
        if (m_filePathCallback != null) {
            // null tells the WebView the selection was cancelled.
            m_filePathCallback.onReceiveValue(null);
            m_filePathCallback = null;
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can send them elsewhere.
        if (requestCode != REQUEST_CHOOSE_FILE)
            return false;

        Uri[] filePaths = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A single pick arrives as getData and several picks as ClipData; for example, three
            // picked files give a three-element array.
            if (data.getData() != null) {
                filePaths = new Uri[] {data.getData()};
            } else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                filePaths = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    filePaths[i] = item.getUri();
                }
            }
        }

        Log.i(TAG, String.format("Select %d files", (filePaths != null) ? filePaths.length : 0));

        if (m_filePathCallback != null) {
            // A cancelled or empty result is delivered as an empty array, not as the null that
            // close sends.
            m_filePathCallback.onReceiveValue((filePaths != null) ? filePaths : new Uri[0]);
            m_filePathCallback = null;
        }

        return true;
    }

    public void launch(@NonNull String[] mimeTypes,
                       boolean multipleSelection) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType((mimeTypes.length > 0) && ( mimeTypes[0] != null) && !mimeTypes[0].isEmpty() ? mimeTypes[0] : "*/*");

        if (mimeTypes.length > 1)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        if (multipleSelection) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Wrapping the intent in ACTION_CHOOSER makes the system show an app chooser, and the
        // result still returns under REQUEST_CHOOSE_FILE.
        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        m_activity.startActivityForResult(chooserIntent, REQUEST_CHOOSE_FILE);
    }
}
