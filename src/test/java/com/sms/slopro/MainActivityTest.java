/*
 * Tests the gallery: which files it lists and in what order, the intent a tap sends to the editor,
 * selection and trash across a recreate, and how reused grid cells behave when scrolled. Videos
 * are made in DCIM with Launcher, and Launcher.gallery starts the activity with the main looper
 * idled so the grid is laid out.
 */
package com.sms.slopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void galleryShowsTheVideosUnderDcimAndATapOpensTheEditor() throws Exception
	{
		Launcher.video("a.mp4", 1, false);
		// Paths are sorted as strings, so .../DCIM/Camera/b.mp4 comes before .../DCIM/a.mp4
		// because 'C' sorts before 'a'. Cell 0 is therefore the subfolder's video.
		File inSubfolder = Launcher.video("Camera/b.mp4", 1, false);
		// A file not ending in .mp4 is not listed, so the grid has two cells, not three.
		new File(Launcher.dcim(), "notes.txt").createNewFile();

		ActivityController<MainActivity> gallery = Launcher.gallery();
		assertEquals(2, Launcher.grid(gallery).getChildCount());

		Launcher.grid(gallery).getChildAt(0).performClick();
		Intent intent = org.robolectric.Shadows.shadowOf(gallery.get()).getNextStartedActivity();
		assertEquals(NativeVideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(inSubfolder), intent.getData());
		// The default of true lets this pass only if the intent itself carries false.
		assertFalse(intent.getBooleanExtra(gallery.get().getString(R.string.pro_upgrade_sku), true));
	}

	@Test
	public void trashDeletesTheSelectedVideoAndItsTimelineAfterARotation() throws Exception
	{
		File first = Launcher.video("a.mp4", 1, false);
		File second = Launcher.video("b.mp4", 1, false);
		ActivityController<MainActivity> gallery = Launcher.gallery();
		// Opening and closing each video in the editor writes its timeline file.
		Launcher.open(gallery, 0).pause().stop().destroy();
		Launcher.open(gallery, 1).pause().stop().destroy();
		File timeline = timelineOf(gallery.get(), first);
		assertTrue(timeline.exists());

		gallery.get().findViewById(R.id.selection_toggle_button).performClick();
		// With selection on, this taps a.mp4, cell 0 in sorted order.
		Launcher.grid(gallery).getChildAt(0).performClick();
		// The selection has to survive recreate through the adapter's saved instance state.
		gallery.recreate();
		Launcher.idle();
		CheckBox checkmark = (CheckBox) Launcher.grid(gallery).getChildAt(0).findViewById(R.id.thumbnail_checkmark);
		assertTrue(checkmark.isChecked());

		// Trash removes only the selected video and its timeline, then lists the videos again,
		// leaving one cell.
		gallery.get().findViewById(R.id.trash).performClick();
		Launcher.idle();
		assertFalse(first.exists());
		assertFalse(timeline.exists());
		assertTrue(second.exists());
		assertTrue(timelineOf(gallery.get(), second).exists());
		assertEquals(1, Launcher.grid(gallery).getChildCount());
	}

	/**
	 * The grid reuses the cells that scroll out of sight. Only the lower half's thumbnails can be
	 * read, so a top cell that shows one has kept a task for the cell's earlier video.
	 */
	@Test
	public void aScrolledGridShowsOnlyEachVideosOwnThumbnailAndCheckmark() throws Exception
	{
		// Async tasks run at once on the calling thread, so each thumbnail fetch finishes within
		// the click or scroll that started it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File video = Launcher.video("a00.mp4", 1, false);
		for (int i = 1; i != 24; ++i) {
			String copy = new File(Launcher.dcim(), String.format("a%02d.mp4", i)).getPath();
			Files.copy(video.toPath(), Paths.get(copy));
			// Only a12 to a23 get metadata and a frame in the shadow retriever, so only they can
			// yield a thumbnail.
			if (i >= 12) {
				ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
				ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
				ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
				ShadowMediaMetadataRetriever.addFrame(copy, 500000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
			}
		}
		ActivityController<MainActivity> gallery = Launcher.gallery();
		GridView grid = Launcher.grid(gallery);
		gallery.get().findViewById(R.id.selection_toggle_button).performClick();
		// Selects a00 at the top, then scrolls by half-heights until a23 is in sight and selects
		// the last visible cell.
		grid.getChildAt(0).performClick();
		while (grid.getLastVisiblePosition() != 23) grid.scrollListBy(grid.getHeight() / 2);
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		while (grid.getFirstVisiblePosition() != 0) grid.scrollListBy(-grid.getHeight() / 2);
		// Scrolling back rebinds the cells that showed lower videos to the top ones.
		Launcher.idle();

		for (int i = 0; i != grid.getChildCount(); ++i) {
			assertEquals("checkmark " + i, i == 0, ((CheckBox) grid.getChildAt(i).findViewById(R.id.thumbnail_checkmark)).isChecked());
			// A visible thumbnail in a top cell would be a lower video's bitmap carried over by a
			// reused cell.
			assertEquals("thumbnail " + i, View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.thumbnail_image).getVisibility());
		}
		// No fetch task may stay recorded once its cell has been rebound.
		assertEquals("tasks kept", 0, gallery.get().mAdapter.mFetchThreads.size());

		// After a rotation one of the two selected videos is out of sight; leaving selection
		// clears both.
		gallery.recreate();
		Launcher.idle();
		gallery.get().findViewById(R.id.selection_toggle_button).performClick();
		// Leaving selection mode clears every selection, including that of a23, whose cell is out
		// of sight.
		assertEquals(0, gallery.get().mAdapter.getSelectedFilenames().length);
	}

	static File timelineOf(MainActivity activity, File video)
	{
		// Maps the video to its timeline file among the app's private files through the editor's
		// static helpers.
		return activity.getFileStreamPath(NativeVideoPlayer.getTimelineFile(NativeVideoPlayer.getVideoFolder(activity, video.getPath())));
	}
}
