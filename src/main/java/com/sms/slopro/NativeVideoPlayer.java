package com.sms.slopro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * NativeVideoPlayer is a view for displaying an individual video on the screen.
 * It interfaces with the native video library in order to display and edit the video.
 * @see NativeVideo
 */
public class NativeVideoPlayer extends Activity implements AdapterView.OnItemSelectedListener, OnVideoEventListener
{
	/**
	 * A name for the database table for caching video folder.
	 */
	public static final String VIDEO_FOLDER_TABLE = "videoFolderTable";

	/**
	 * One slot only, because the native library holds a single video. A new player must tear down
	 * the previous one before any native call.
	 */
	protected static NativeVideoPlayer sActiveVideoPlayer = null;

	/**
	 * Is the video destroyed?
	 */
	public static boolean isVideoDestroyed()
	{
		return NativeVideo.isDestroyed();
	};

	/**
	 * Destroy the currently loaded native video.
	 */
	public static boolean destroyCurrentNativeVideo()
	{
		// The result is the native destroyed state, not whether a player existed. With no player
		// registered, it still reports NativeVideo.isDestroyed().
		if (NativeVideoPlayer.sActiveVideoPlayer != null) {
			Log.d("NativeVideoPlayer", "Destroying native video.");

			// The slot is cleared only on success, so a failed teardown can be retried by the next
			// player.
			if (NativeVideoPlayer.sActiveVideoPlayer.destroyNativeVideo()) {
				Log.d("NativeVideoPlayer", "Native video destroyed.");
				NativeVideoPlayer.sActiveVideoPlayer = null;
			} else {
				Log.w("NativeVideoPlayer", "Failed to destroy native video.");
			}

		}
		return NativeVideoPlayer.isVideoDestroyed();
	}

	/**
	 * Removes both the saved timeline in private storage and the path-to-folder entry, so the next
	 * open of this path gets a fresh folder and timeline. If no entry existed, getVideoFolder
	 * creates one, which the remove below deletes again.
	 */
	public static void deleteTimelineForFile(Activity activity, String filepath)
	{
		String foldername = getVideoFolder(activity, filepath);
		String timeline_filename = getTimelineFile(foldername);
		activity.deleteFile(timeline_filename);
		// Delete the entry in the video folder lookup table
		SharedPreferences videoFolderTable = activity.getSharedPreferences(VIDEO_FOLDER_TABLE, MODE_PRIVATE);
		SharedPreferences.Editor editor = videoFolderTable.edit();
		// Remove the data from the cached row
		editor.remove(filepath);
		// commit is synchronous, so the entry is gone before this returns.
		editor.commit();
		Log.d("NativeVideoPlayer", "Deleted data for file " + filepath);
	}

	/**
	 * UI Components
	 */
	protected SimpleVideoSurfaceView mVideo;
	protected ToggleButton mPlayButton;
	protected Spinner mSpinner;
	protected SloProSpeedAdapter mSpeedAdapter;

	/**
	 * Timeline non-ui variables
	 */
	protected TimelineData mTimelineData;
	protected String mTimelineFile;

	/**
	 * The watermark image to export for non-pro users.
	 * This is retained for the reach of the activity
	 * because it must not be freed before video export.
	 */
	protected Bitmap mWatermarkImage;

	/**
	 * Set the clip in point of the timeline at the current time.
	 */
	public void clipIn(View button)
	{
		mTimelineData.setClipIn();
	};

	/**
	 * Set the clip out point of the timeline at the current time.
	 */
	public void clipOut(View button)
	{
		mTimelineData.setClipOut();
	};

	/**
	 * Set the slo mo in point from the current time.
	 */
	public void sloIn(View button)
	{
		mTimelineData.setSloIn();
		setSpinner();
	};

	/**
	 * Set the slo mo out point from the current time
	 * and set the slo mo of the section to the previous
	 * slo mo that was not zero.
	 */
	public void sloOut(View button)
	{
		mTimelineData.setSloOut();

		SloProConstants.SpeedMode speed = mTimelineData.getSpeed();

		// If there is not slo mo and the video is not playing
		if (!mVideo.isPlaying() && speed == SloProConstants.SpeedMode.Normal) {
			// Paused at normal speed, the spinner shows the last speed modification, giving the
			// next selection a useful starting value.
			setSpinner(mTimelineData.getLastSpeedModification());
		} else {
			setSpinner(speed);
		}
	};

	/**
	 * Trash the slo mo that was just selected by the time or set the default slo mo.
	 */
	public void trashSlo(View button)
	{
		mTimelineData.deleteSpeedModification();
		setSpinner();
	};

	/**
	 *  Play or pause the video.
	 */
	public void togglePlay(View button)
	{
		boolean play = mPlayButton.isChecked();
		if (play) {
			mVideo.play();
			// Refreshes the spinner to the speed at the playhead once playback starts.
			setSpinner();
		} else {
			mVideo.pause();
		}
	};

	/**
	 * Show a dialog that asks for the export filename and then exports the video.
	 */
	public void export(View view)
	{
		final NativeVideoPlayer videoPlayerActivity = this;

		// Create the dialog window
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.export_dialog);
		dialog.setTitle(R.string.export_title);

		final EditText filenameTextBox = (EditText) dialog.findViewById(R.id.export_filename);
		final String defaultText = filenameTextBox.getText().toString();
		// getText().toString() does not return null; this effectively checks for an empty default.
		if (defaultText != null && !defaultText.equals("")) {
			// This file exists. Give it a default name.
			if (FileUtils.doesFileExist(getFilepathFromFilename(defaultText))) {
				// The number is appended before the extension is added. For example, a default
				// "clip" checks DCIM/clip.mp4, then clip2.mp4, clip3.mp4, and takes the first one
				// that is free.
				for(Integer i = 2; i != Integer.MAX_VALUE; i++) {
						String newDefaultText = defaultText + i;
					if(!FileUtils.doesFileExist(getFilepathFromFilename(newDefaultText))) {
						filenameTextBox.setText(newDefaultText);
						break;
					}
				}
			}
			// Clear the text box if the user inputs their own name.
			filenameTextBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
					if (filenameTextBox.requestFocus()) {
						// Clears only text still based on the default, so a name the user typed is
						// kept. The listener removes itself after the first focused click.
						if (filenameTextBox.getText().toString().startsWith(defaultText)) {
							filenameTextBox.setText("");
						}
						// Only run the code once
						filenameTextBox.setOnClickListener(null);
					}
				}
			});
		}

		// Set the on click listener for the export button.
		Button exportButton = (Button) dialog.findViewById(R.id.export_button);
		exportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// Export the video to the entered filename.
				videoPlayerActivity.export(filenameTextBox.getText().toString());
				// Close the dialog.
				dialog.dismiss();
			}
		});

		// Set the on click listener for the cancel button.
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel_export_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// Close the dialog
				dialog.dismiss();
			}
		});

		// Show the dialog prompts for the export.
		dialog.show();
	}

	/**
	 * Export the video to the given filename and show the export progress.
	 * Non-pro users get a watermark on the exported video.
	 * @param  filename  The name of the file in the DCIM folder.
	 */
	public void export(String filename)
	{
		String filepath = getFilepathFromFilename(filename);
		Log.d("NativeVideoPlayer", "Export button clicked. Exporting to " + filepath);

		Bundle data = getIntent().getExtras();

		// Is the pro user?
		if (!data.getBoolean(this.getResources().getString(R.string.pro_upgrade_sku), false)) {
			// Pro status is read from an intent extra keyed by the SKU string resource; a missing
			// extra counts as non-pro.
			Log.d("NativeVideoPlayer", "Adding watermark.");

			// Export with watermark
			Bitmap watermarkImage = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark);
			NativeVideo.setWatermarkImage(watermarkImage);

			// Ensure that the watermark image gets freed only after the last video or
			// doesn't get freed at all.
			mWatermarkImage = watermarkImage;
		} else {
			Log.d("NativeVideoPlayer", "Pro upgrade purchased.");

			// A pro export clears any watermark left from an earlier non-pro export in the same
			// native session.
			NativeVideo.removeWatermark();
		}

		// Export the video
		NativeVideo.exportVideo(filepath);

		// Create a process dialog
		ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Exporting Video");
		progress.setMessage("Export progress...");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setCancelable(true);
		progress.setOnCancelListener(new CancelExportListener());
		progress.setIndeterminate(false);
		progress.setProgress(0);
		progress.show();


		// Polls native progress off the UI thread; the dialog's bar is updated through
		// onProgressUpdate.
		new UpdateProgressRunnable(progress, filepath).execute();
	};

	/**
	 * Gets a filepath from a filename.
	 * @param  filename  The name of the file.
	 * @return [external DCIM]/[filename], with .mp4 added if the filename has no extension
	 */
	public static String getFilepathFromFilename(String filename)
	{
		// Add file extension if none was given.
		String filenameWithExtension = filename;
		// A dot followed by 1 to 5 characters at the end counts as an extension. "clip" becomes
		// clip.mp4, "my.video" is kept as is, and "clip.backup1" becomes clip.backup1.mp4.
		if(!filename.matches(".*\\..{1,5}")) filenameWithExtension += ".mp4";

		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ "/" + filenameWithExtension;
	}

	/**
	 * Load the intent's video data and open the video in the native library.
	 *
	 * Uses a cache of previously edited videos to let users modify their
	 * timeline from the last edit. If there is no cache, creates a new timeline
	 * to edit. Loads the video.
	 * @param state       Previous saved state
	 */
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);

		// False means the previous player's native teardown failed.
		if(!NativeVideoPlayer.destroyCurrentNativeVideo()) {
			Log.e("NativeVideoPlayer", "Could not start video because the last native video is still running.");
			finish();
		}
		// Registers this activity as the one owner of the native video.
		NativeVideoPlayer.sActiveVideoPlayer = this;

		setContentView(R.layout.video_player);

		// The layout must be set first: playVideo looks up its views.
		playVideo();
	}

	protected void onDestroy()
	{
		// Saves the timeline and tears down the native video before the activity goes away.
		this.destroyNativeVideo();

		super.onDestroy();
	}

	protected void onStart()
	{
		super.onStart();

		Bundle data = getIntent().getExtras();

		// If the user purchased the app, don't let them see the watermark
		// on the screen
		if (data.getBoolean(this.getResources().getString(R.string.pro_upgrade_sku), false)) {
			View watermark = findViewById(R.id.watermark_image);
			if (watermark != null) {
				watermark.setVisibility(View.GONE);
			}
		}
	}

	protected boolean destroyNativeVideo()
	{
		// The watermark is removed first. If that fails, releaseVideo is skipped. A native side
		// already destroyed still counts as success.
		boolean success = (NativeVideo.removeWatermark() && releaseVideo()) || NativeVideo.isDestroyed();
		// Remove this from being the active native video
		if (success) {
			NativeVideoPlayer.sActiveVideoPlayer = null;
		}
		return success;
	}

	/**
	 * When the app is paused, pause the video surface.
	 */
	protected void onPause()
	{
		super.onPause();

		mVideo.onAppPause();

		Log.d("NativeVideoPlayer", "On Pause");
	}

	protected void onResume()
	{
		super.onResume();

		mVideo.onAppResume();

		Log.d("NativeVideoPlayer", "On Resume");
	}

	protected void onSaveInstanceState(Bundle state)
	{
		// mVideo is null once releaseVideo has run.
		if (mVideo != null) mVideo.saveAppState(state);

		super.onSaveInstanceState(state);

		Log.d("NativeVideoPlayer", "Saved the app's state");
	}

	protected void onRestoreInstanceState(Bundle state)
	{
		// Restores the surface's playback state first, then matches the play button to it.
		mVideo.loadAppState(state);
		mPlayButton.setChecked(mVideo.isPlaying());

		Log.d("NativeVideoPlayer", "Restored the app state.");
	}

	/**
	 * Open a video.
	 *
	 * Gets the input intent data and loads the video with the data.
	 */
	protected void playVideo()
	{
		Uri urlData = getIntent().getData();
		if (urlData == null) {
			Log.d("NativeVideoPlayer", "Started NativeVideoPlayer, but intend has no video to open.");

			cancelActivity();
		} else {
			// Load the filename of the input video
			String filepath = FileUtils.getRealPathFromURI(getContentResolver(), urlData);

			// Look up the folder name for the timeline data of the video.
			String foldername = getVideoFolder(this, filepath);
			// Must be set before loadVideo, which opens TimelineData from this file.
			mTimelineFile = getTimelineFile(foldername);

			loadVideo(filepath);
			// loadVideo finishes the activity on a bad URL. Stop here, because mTimelineData and
			// the views below would not be ready.
			if (isFinishing()) return;

			Log.d("NativeVideoPlayer", "Got the folder " + foldername + " for the file " + filepath + ".");

			this.mPlayButton = (ToggleButton) findViewById(R.id.play_button);

			this.mSpinner = (Spinner) findViewById(R.id.speedControl);
			this.mSpeedAdapter = new SloProSpeedAdapter(this, R.layout.speed_dropdown_item, android.R.id.text1);
			this.mSpinner.setAdapter(this.mSpeedAdapter);
			// The tag holds the last position applied, so onItemSelected can tell user picks from
			// selections made in code. If the clip-in speed is not in the adapter (-1), the
			// spinner is disabled.
			int position = this.mSpeedAdapter.getPosition(mTimelineData.getClipInSpeed());
			if (position != -1) {
		   	this.mSpinner.setTag(position);
		   	this.mSpinner.setSelection(position, false);
			} else {
				this.mSpinner.setTag(this.mSpinner.getSelectedItemPosition());
				this.mSpinner.setEnabled(false);
			}
	 	 	// Attached after the initial setSelection, so that selection does not write a speed
	 	 	// back into the timeline.
	 	 	this.mSpinner.setOnItemSelectedListener(this);
			setSpinner(mTimelineData.getSpeed(0.0));

			// Audio starts last: its events call onEvent, which needs mPlayButton and the spinner
			// already set up.
			mVideo.initAudio(this);
		}

	}

	protected boolean releaseVideo()
	{
		if (mTimelineData != null) {
			// The timeline is saved before it is destroyed. A failed save aborts the release and
			// leaves both the timeline and the video in place.
			if (mTimelineData.saveData(this, mTimelineFile)) {
				if (mTimelineData.destroy()) {
					mTimelineData = null;
				} else {
					Log.e("NativeVideoPlayer", "Could not destroy the timeline.");
					return false;
				}
			} else {
				Log.e("NativeVideoPlayer", "Could not destroy the timeline.");
				return false;
			}
		}

		if (mVideo != null) {
			// The video surface is destroyed only after the timeline has been saved and released.
			if (mVideo.destroy()) {
				mVideo = null;
			} else {
				Log.e("NativeVideoPlayer", "Could not destroy the video surface.");
				return false;
			}
		}

		Log.d("NativeVideoPlayer", "Video released");

		return true;
	}

	protected static String getTimelineFile(String foldername)
	{
		// The result is the file name in app private storage; deleteTimelineForFile removes the
		// same name.
		return foldername + "_timeline";
	}

	/**
	 * Get the folder for a video's timeline data. If none is stored yet, a new
	 * folder name is made from the current time and stored.
	 * @param   wrapper        A wrapper to get the shared preferences from.
	 * @param   filename       The absolute filepath of the video.
	 * @return                 The folder name for the video's timeline data.
	 */
	protected static String getVideoFolder(ContextWrapper wrapper, String filename)
	{
		SharedPreferences videoFolderTable = wrapper.getSharedPreferences(NativeVideoPlayer.VIDEO_FOLDER_TABLE, MODE_PRIVATE);
		String result = new String();
		String naturalFolderName;

		// Check if the folder for this file's timeline was already set.
		if(videoFolderTable.contains(filename)) {
			// An empty stored value is treated as absent and replaced with a new folder name.
			result = videoFolderTable.getString(filename, new String());
			if(!result.equals("")) {
				// Set the folder name for the currently opened video.
				Log.d("NativeVideoPlayer", "Found the timeline data for " + filename + " in " + result);
				return result;
			}
		}


		String timeSuffixFormat = "yyyy_MM_dd_HH_mm_ss_SSS";
		SimpleDateFormat date_format = new SimpleDateFormat(timeSuffixFormat, Locale.getDefault());
		// Names have millisecond resolution, so videos first opened at least 1 ms apart get
		// different folders.
		naturalFolderName = date_format.format(new Date());

		// Insert the file timeline mapping into the table of currently open timelines for
		// the given timeline cache.

		SharedPreferences.Editor editor = videoFolderTable.edit();
		editor.putString(filename, naturalFolderName);
		// Synchronous commit, so the mapping is persisted before the folder name is used.
		editor.commit();

		result = naturalFolderName;

		Log.d("NativeVideoPlayer", "The timeline for " + filename + " is in the folder " + result);

		// Return the folder's name.
		return result;
	}

	/**
	 * Start the video playback and check the play button.
	 * @see             togglePlay
	 */
	protected void play()
	{
		ToggleButton playButton = (ToggleButton)findViewById(R.id.play_button);
		playButton.setChecked(true);
		mVideo.play();
	}

	/**
	 * Open a video.
	 * @param  path            An unescaped ASCII string that forms a url.
	 */
	protected void loadVideo(String path)
	{
		Log.d("NativeVideoPlayer", "Opening " + path);

	  this.mVideo = (SimpleVideoSurfaceView) findViewById(R.id.myVideo);
		boolean success = mVideo.setUrl(path);
		if (!success) {
			cancelActivity();
		} else {
		  Log.d("NativeVideoPlayer","URL set");

			// Open the timeline data and attach it to the timeline view.
			TimelineView timelineView = (TimelineView)findViewById(R.id.scrubber);
			// Reads mTimelineFile, which playVideo sets before calling this.
			mTimelineData = TimelineData.openData(this, mTimelineFile);

			timelineView.setTimelineData(mTimelineData);
		  mVideo.setScrubber(timelineView);

			// Display information about the newly loaded video
			Log.d("Video Info","Durration: " + NativeVideo.getDurationSeconds() + " seconds, " + NativeVideo.getDurationFrames() + " frames");
			Log.d("Video Info","Frame rate: " + NativeVideo.getFrameRate());
			int[] resolution = NativeVideo.getResolution();
			// getResolution returns [height, width], so this logs height x width.
			Log.d("Video Info","Resolution: " + resolution[0] + " x " + resolution[1]);
		}
	};

	/**
	 * Cancel an activity and return no result.
	 */
	protected void cancelActivity()
	{
		setResult(Activity.RESULT_CANCELED);

		Log.d("NativeVideoPlayer", "Cancel activity");

		finish();
	}

	public void onItemSelected(AdapterView<?> spinner, View item, int position, long id)
	{
		 // A position equal to the tag is the echo of a setSelection made in code, not a user
		 // change, and is ignored.
		 int old_position = ((Integer)this.mSpinner.getTag()).intValue();
		 if(old_position != position) {
			this.mSpinner.setTag(position);

			// Get the speed of the selected data.
			SloProConstants.SpeedMode selected_speed = this.mSpeedAdapter.getItemSpeed(position);
			Log.d("NativeVideoPlayer", "User set the speed to " + selected_speed + ".");
		  mTimelineData.setSpeed(selected_speed);
		}
	 }

	 public void onNothingSelected(AdapterView<?> parent)
	 {
	     // Do nothing.
	 }

	/**
	 * Handle the turn slo mos on and off.
	 * Occasionally the UI needs to get updated as the video ends or switches speeds.
	 */
	public void onEvent(boolean isPlaying, float speed)
	{
		// The speed comes from the native marker callback; negative error values never reach here.
		setSpinner(speed);

		// While scrubbing, play state reported by the track is ignored so scrubbing is not
		// interrupted.
		if(!this.mVideo.isScrubbing()) {
			final boolean playState = isPlaying;

			// Toggle the play button if the state is incorrect.
			if(mPlayButton.isChecked() != playState) {
				// Posted to the UI thread, because views may only be changed there.
				this.runOnUiThread(new SetToggleButtonChecked(mPlayButton, playState));
			}

			// Stop playing.
			if(!playState) {
				mVideo.pause();
			}
		}
	}

	/**
	 * Set the spinner to the current time's speed.
	 */
	protected void setSpinner()
	{
		setSpinner(mTimelineData.getSpeed());
	}

	/**
	 * Set the spinner based on the speed.
	 */
	protected void setSpinner(float speed)
	{
		setSpinner(SloProConstants.getSpeedMode(speed));
	}

	/**
	 * Set the spinner based on the speed.
	 */
	protected void setSpinner(SloProConstants.SpeedMode speedMode)
	{
		// Normal speed disables the spinner without changing its selection, so the last slow speed
		// stays shown.
		if (speedMode == SloProConstants.SpeedMode.Normal) {
			this.mSpinner.setEnabled(false);
		} else {
			Log.d("NativeVideoPlayer","Speed change event. Setting the spinner to " + speedMode);

			int position = this.mSpeedAdapter.getPosition(speedMode);
			// The tag is updated before setSelection, so the resulting onItemSelected sees no
			// change and does not set the speed again.
			this.mSpinner.setTag(position);
			this.mSpinner.setSelection(position, false);
			this.mSpinner.setEnabled(true);
	 }
	}

	/**
	 * When the user cancels the export.
	 */
	protected class CancelExportListener implements DialogInterface.OnCancelListener
	{
			public void onCancel(DialogInterface dialog) {
					dialog.cancel();
					// Per NativeVideo.cancelExport, closeVideo is still needed afterwards to stop
					// the export.
					NativeVideo.cancelExport();
			}
	}

	protected class UpdateProgressRunnable extends AsyncTask<Void, Integer, Void>
	{
		protected ProgressDialog mDialog;
		protected String mFilename;

		UpdateProgressRunnable(ProgressDialog dialog, String filename)
		{
			mDialog = dialog;
			mFilename = filename;
		}

		protected Void doInBackground(Void... runnable)
		{
			int total = mDialog.getMax();
			int i = 0;
			// Exits only when the bar has reached total and the native side reports the export
			// finished. Polls once a second. For example, progress 0.995 gives i = 99 by
			// truncation, so polling continues.
			while(total != i || !NativeVideo.isExportFinished()) {
				float progress = NativeVideo.getExportProgress();

				i = (int)(total * progress);

				publishProgress(i);

				SystemClock.sleep(1000);
			}


			// Registers the exported file with the media scanner so it shows up in the gallery.
			MediaScannerConnection.scanFile(mDialog.getContext(),
					new String[] { mFilename }, null, null);

			mDialog.dismiss();

			return null;
		}

		public void onProgressUpdate(Integer... current) {
			mDialog.setProgress(current[0]);
		}

	}

	// A Runnable to update ui state from within a runnable;
	protected class SetToggleButtonChecked implements Runnable
	{
		protected boolean mIsChecked;
		protected ToggleButton mToggleButton;

		SetToggleButtonChecked(ToggleButton toggleButton, boolean isChecked)
		{
			mToggleButton = toggleButton;
			mIsChecked = isChecked;
		}

		public void run()
		{
			mToggleButton.setChecked(mIsChecked);
		}
	}
}
