package com.sms.slopro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The launcher activity: a gallery of the videos under the DCIM folder. A tap opens the video in
 * NativeVideoPlayer; in selection mode the trash button deletes the selected videos and their
 * timelines.
 */
public class MainActivity extends Activity implements ThumbnailAdapter.OnClickListener
{
	protected ThumbnailAdapter mAdapter;

	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		setContentView(R.layout.activity_main);
	}

	/**
	 * List the videos again each time the gallery comes to the front.
	 */
	protected void onStart()
	{
		super.onStart();

		showVideos();
	}

	protected void onStop()
	{
		// mAdapter is built by showVideos in onStart, so it exists here.
		mAdapter.cancelLoading();

		super.onStop();
	}

	protected void onSaveInstanceState(Bundle state)
	{
		mAdapter.onSaveInstanceState(state);

		super.onSaveInstanceState(state);
	}

	/**
	 * This runs after onStart, so the saved selection goes into the adapter that showVideos has
	 * just built. A rotation keeps the checked videos this way.
	 */
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		mAdapter.onRestoreInstanceState(state);
	}

	/**
	 * Open the video in the editor. There is no purchase flow, so the editor is told that the pro
	 * upgrade was not bought.
	 */
	public void onClick(String filepath)
	{
		Intent intent = new Intent(this, NativeVideoPlayer.class);
		intent.setData(Uri.fromFile(new File(filepath)));
		intent.putExtra(getString(R.string.pro_upgrade_sku), false);
		startActivity(intent);
	}

	public void toggleSelection(View button)
	{
		mAdapter.setIsSelecting(((ToggleButton) button).isChecked());
	}

	/**
	 * Delete the selected videos and their timelines.
	 */
	public void trash(View button)
	{
		for (String filepath : mAdapter.getSelectedFilenames()) {
			// The timeline is deleted whatever the file delete returns.
			new File(filepath).delete();
			NativeVideoPlayer.deleteTimelineForFile(this, filepath);
		}
		// A new adapter is built from a fresh listing, so the deleted videos drop out of the grid.
		showVideos();
	}

	protected void showVideos()
	{
		List<String> filepaths = new ArrayList<String>();
		findVideos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), filepaths);
		// Sorting by absolute path sets the grid order. ".../DCIM/Camera/b.mp4" comes before
		// ".../DCIM/a.mp4" because 'C' sorts before 'a'.
		Collections.sort(filepaths);

		GridView grid = (GridView) findViewById(R.id.thumbnail_gridview);
		mAdapter = ThumbnailAdapter.setAdapterAndDimensions(grid, this, filepaths.toArray(new String[0]), this);
		// The new adapter takes the toggle's current state, so a rebuild keeps selection mode.
		mAdapter.setIsSelecting(((ToggleButton) findViewById(R.id.selection_toggle_button)).isChecked());
	}

	/**
	 * Add the .mp4 files in the folder and its subfolders.
	 */
	protected static void findVideos(File folder, List<String> filepaths)
	{
		File[] files = folder.listFiles();
		// listFiles gives null for a folder that is missing or can't be listed, so the search just
		// stops there.
		if (files == null) return;

		for (File file : files) {
			if (file.isDirectory()) {
				findVideos(file, filepaths);
			} else if (file.getName().toLowerCase(Locale.US).endsWith(".mp4")) {
				filepaths.add(file.getAbsolutePath());
			}
		}
	}
}
