package com.sms.slopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void galleryShowsTheVideosUnderDcimAndATapOpensTheEditor() throws Exception
	{
		Launcher.video("a.mp4", 1, false);
		File inSubfolder = Launcher.video("Camera/b.mp4", 1, false);
		new File(Launcher.dcim(), "notes.txt").createNewFile();

		ActivityController<MainActivity> gallery = Launcher.gallery();
		assertEquals(2, Launcher.grid(gallery).getChildCount());

		Launcher.grid(gallery).getChildAt(0).performClick();
		Intent intent = org.robolectric.Shadows.shadowOf(gallery.get()).getNextStartedActivity();
		assertEquals(NativeVideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(inSubfolder), intent.getData());
		assertFalse(intent.getBooleanExtra(gallery.get().getString(R.string.pro_upgrade_sku), true));
	}

	@Test
	public void trashDeletesTheSelectedVideoAndItsTimelineAfterARotation() throws Exception
	{
		File first = Launcher.video("a.mp4", 1, false);
		File second = Launcher.video("b.mp4", 1, false);
		ActivityController<MainActivity> gallery = Launcher.gallery();
		Launcher.open(gallery, 0).pause().stop().destroy();
		Launcher.open(gallery, 1).pause().stop().destroy();
		File timeline = timelineOf(gallery.get(), first);
		assertTrue(timeline.exists());

		gallery.get().findViewById(R.id.selection_toggle_button).performClick();
		Launcher.grid(gallery).getChildAt(0).performClick();
		gallery.recreate();
		Launcher.idle();
		CheckBox checkmark = (CheckBox) Launcher.grid(gallery).getChildAt(0).findViewById(R.id.thumbnail_checkmark);
		assertTrue(checkmark.isChecked());

		gallery.get().findViewById(R.id.trash).performClick();
		Launcher.idle();
		assertFalse(first.exists());
		assertFalse(timeline.exists());
		assertTrue(second.exists());
		assertTrue(timelineOf(gallery.get(), second).exists());
		assertEquals(1, Launcher.grid(gallery).getChildCount());
	}

	static File timelineOf(MainActivity activity, File video)
	{
		return activity.getFileStreamPath(NativeVideoPlayer.getTimelineFile(NativeVideoPlayer.getVideoFolder(activity, video.getPath())));
	}
}
