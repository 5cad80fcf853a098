package com.sms.slopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoPlayerTest
{
	@Test
	public void editorOpensTheTappedVideoAndSavesItsTimelineOnClose() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 2, true);
		NativeVideoPlayer player = editor.get();

		assertFalse(player.isFinishing());
		assertSame(player.mTimelineData, ((TimelineView) player.findViewById(R.id.scrubber)).mTimelineData);
		assertEquals(2.0, NativeVideo.getDurationSeconds(), 0.05);
		assertEquals(25, NativeVideo.getFrameRate());
		assertArrayEquals(new int[] { 120, 160 }, NativeVideo.getResolution());
		// A new timeline starts with the default speed change at the clip in.
		assertEquals(SloProConstants.SpeedMode.Slow, player.mSpeedAdapter.getItemSpeed(player.mSpinner.getSelectedItemPosition()));
		assertTrue(player.mSpinner.isEnabled());

		editor.pause().stop().destroy();
		assertTrue(player.getFileStreamPath(player.mTimelineFile).exists());
		assertTrue(NativeVideo.isDestroyed());
	}

	@Test
	public void aFileThatDoesNotOpenEndsTheEditorAndTheNextOneStarts() throws Exception
	{
		FileWriter text = new FileWriter(new File(Launcher.dcim(), "x.mp4"));
		text.write("not a video");
		text.close();

		ActivityController<NativeVideoPlayer> editor = Launcher.open(Launcher.gallery(), 0);
		assertTrue(editor.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
		editor.pause().stop().destroy();
		assertTrue(NativeVideo.isDestroyed());

		Launcher.video("a.mp4", 1, false);
		editor = Launcher.open(Launcher.gallery(), 0);
		assertFalse(editor.get().isFinishing());
		editor.pause().stop().destroy();
	}
}
