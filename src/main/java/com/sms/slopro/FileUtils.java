package com.sms.slopro;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * File helpers for the video player: whether a file exists, and the file path behind a Uri.
 */
public class FileUtils
{
	public static boolean doesFileExist(String filepath)
	{
		return new File(filepath).exists();
	}

	/**
	 * A file Uri gives its own path; a content Uri is looked up in the resolver's data column.
	 * @return The absolute path, or null when the resolver has no row for the Uri.
	 */
	public static String getRealPathFromURI(ContentResolver resolver, Uri uri)
	{
		// Any scheme other than content, file included, is taken as a path as it stands, with no
		// resolver query.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return uri.getPath();
		}

		String filepath = null;
		Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		// Only the first row's data column is read, and the cursor is closed whether it had a row
		// or not.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				filepath = cursor.getString(0);
			}
			cursor.close();
		}
		return filepath;
	}
}
