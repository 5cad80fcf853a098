/*
 * Tests editor playback against the native player. Play runs from the clip in to the clip out at
 * the timeline's speed, and scrubbing seeks while a paused video stays paused. The clip and Slo
 * buttons and the speed spinner edit the timeline that both playback and the scrubber's drawing
 * use. Timelines reload when a video is reopened, and a recreate keeps the time and the play
 * state. Each test opens a fresh video through Launcher and times playback with playUntil, which
 * polls NativeVideo's progress.
 */
package com.sms.slopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	@Test
	public void playMovesFromTheClipInToTheClipOutAtTheTimelineSpeed() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 3, false);
		NativeVideoPlayer player = editor.get();
		TimelineView scrubber = (TimelineView) player.findViewById(R.id.scrubber);
		Launcher.scrub(player, 0.25);
		player.findViewById(R.id.button_clip_in).performClick();
		// A third of the track past 0.25 puts the clip out one second of a three-second video
		// after the clip in.
		Launcher.scrub(player, 0.25 + 1 / 3.0);
		player.findViewById(R.id.button_clip_out).performClick();
		double clipOut = player.mTimelineData.getClipOutTimeProgress();
		// The renderer callback is called by hand so that onDrawFrame can be called below.
		player.mVideo.onSurfaceCreated(null, null);

		// A new timeline plays Slow from its clip in.
		player.findViewById(R.id.play_button).performClick();
		int firstFrame = NativeVideo.getVideoFrame();
		// The clip is one second, 25 frames, so the drawn frame must have moved on by more than
		// 20.
		double slow = Launcher.playUntil(clipOut, 5);
		player.mVideo.onDrawFrame(null);
		assertTrue(NativeVideo.getVideoFrame() > firstFrame + 20);
		// Progress stops at the clip out: the scrubber sits on it, and 100 ms later the native
		// progress has not moved past it.
		assertEquals((int) (clipOut * scrubber.getMax()), scrubber.getProgress());
		Thread.sleep(100);
		assertEquals(clipOut, NativeVideo.getProgress(), 1e-6);

		// With the Slow change removed the clip plays at Normal; after the two clicks the position
		// must be back at the clip in.
		player.trashSlo(null);
		player.findViewById(R.id.play_button).performClick();
		player.findViewById(R.id.play_button).performClick();
		assertEquals(player.mTimelineData.getClipInTimeProgress(), NativeVideo.getProgress(), 0.01);
		double normal = Launcher.playUntil(clipOut, 5);
		// Normal takes about one second and Slow about twice that, within the tolerances.
		assertEquals(1.0, normal, 0.25);
		assertEquals(2.0, slow / normal, 0.3);
		editor.pause().stop().destroy();
	}

	@Test
	public void scrubbingMovesTheVideoAndAPausedVideoStaysPaused() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 2, false);
		NativeVideoPlayer player = editor.get();
		TimelineView scrubber = (TimelineView) player.findViewById(R.id.scrubber);

		Launcher.scrub(player, 0.6);
		assertEquals(0.6, scrubber.getProgress() / (double) scrubber.getMax(), 0.01);
		assertEquals(scrubber.getProgress() / (double) scrubber.getMax(), NativeVideo.getProgress(), 1e-6);
		// Math.round(x − 0.5) equals floor(x), the frame whose start the time has passed. At 1.21
		// s, 1.21 × 25 = 30.25 gives frame 30.
		assertEquals(Math.round(NativeVideo.getCurrentTimeSeconds() * 25 - 0.5), NativeVideo.getVideoFrame());
		Thread.sleep(100);
		// 100 ms later the video has not started playing and the position has not drifted from the
		// scrub.
		assertFalse(player.mVideo.isPlaying());
		assertEquals(scrubber.getProgress() / (double) scrubber.getMax(), NativeVideo.getProgress(), 1e-6);
		editor.pause().stop().destroy();
	}

	@Test
	public void clipAndSloButtonsAndTheSpinnerEditTheTimelineThatPlaybackUses() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 2, false);
		NativeVideoPlayer player = editor.get();
		TimelineData timeline = player.mTimelineData;
		Launcher.scrub(player, 0.2);
		player.findViewById(R.id.button_clip_in).performClick();
		Launcher.scrub(player, 0.8);
		player.findViewById(R.id.button_clip_out).performClick();
		Launcher.scrub(player, 0.5);
		// Removing the default Slow change leaves Normal at the clip in.
		player.trashSlo(null);
		assertEquals(SloProConstants.SpeedMode.Normal, timeline.getClipInSpeed());

		Launcher.scrub(player, 0.4);
		player.findViewById(R.id.button_slo_in).performClick();
		Launcher.scrub(player, 0.6);
		player.findViewById(R.id.button_slo_out).performClick();
		Launcher.scrub(player, 0.5);
		Spinner spinner = (Spinner) player.findViewById(R.id.speedControl);
		// Choosing Slower with the position at 0.5, inside the 0.4 to 0.6 section, sets that
		// section's speed.
		spinner.setSelection(player.mSpeedAdapter.getPosition(SloProConstants.SpeedMode.Slower));
		Launcher.idle();
		assertEquals(0.2, timeline.getClipInTimeProgress(), 0.01);
		assertEquals(0.8, timeline.getClipOutTimeProgress(), 0.01);
		assertEquals(SloProConstants.SpeedMode.Slower, timeline.getSpeed(0.5));
		assertEquals(SloProConstants.SpeedMode.Normal, timeline.getSpeed(0.7));
		// The native side must hold the same timeline as the Java object.
		TimelineDataTest.assertNativeAgrees(timeline);

		Bitmap bitmap = Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888);
		((TimelineView) player.findViewById(R.id.scrubber)).onDraw(new Canvas(bitmap));
		// The Slower section is drawn opaque red from its start to its end, each placed inside
		// the paddings as the clip out is; the Normal colour is a faint white.
		int padding = (int) player.getResources().getDimension(R.dimen.timeline_cover_padding)
				+ (int) player.getResources().getDimension(R.dimen.timeline_contents_padding);
		for (int change = 0; change != 2; ++change) {
			// Each change's x is its share of the width left inside the paddings on both sides.
			// Pixels 2 to either side, on the middle row, show whether the section is drawn there.
			int x = padding + (int) (timeline.getSloInTimeProgressAtSpeedChange(change) * (320 - 2 * padding));
			// The section is opaque only inside itself: after change 0, its start, and before
			// change 1, its end.
			assertEquals("before change " + change, change == 1, Color.alpha(bitmap.getPixel(x - 2, 24)) > 0x80);
			assertEquals("after change " + change, change == 0, Color.alpha(bitmap.getPixel(x + 2, 24)) > 0x80);
		}

		player.trashSlo(null);
		// Removing the only section leaves no speed changes.
		assertEquals(0, timeline.getNumberOfSpeedChanges());
		TimelineDataTest.assertNativeAgrees(timeline);
		editor.pause().stop().destroy();
	}

	@Test
	public void reopeningAVideoRestoresItsTimeline() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 2, false);
		NativeVideoPlayer player = editor.get();
		Launcher.scrub(player, 0.1);
		player.clipIn(null);
		Launcher.scrub(player, 0.9);
		player.clipOut(null);
		Launcher.scrub(player, 0.4);
		player.sloOut(null);
		Launcher.scrub(player, 0.6);
		player.sloIn(null);
		Launcher.scrub(player, 0.7);
		((Spinner) player.findViewById(R.id.speedControl)).setSelection(player.mSpeedAdapter.getPosition(SloProConstants.SpeedMode.Fastest));
		Launcher.idle();
		// These speeds must come back unchanged when the editor is opened again from the gallery.
		assertEquals("1111006666", TimelineDataTest.speeds(player.mTimelineData));
		editor.pause().stop().destroy();

		editor = Launcher.open(Launcher.gallery(), 0);
		TimelineData timeline = editor.get().mTimelineData;
		assertEquals(0.1, timeline.getClipInTimeProgress(), 0.01);
		assertEquals(0.9, timeline.getClipOutTimeProgress(), 0.01);
		assertEquals("1111006666", TimelineDataTest.speeds(timeline));
		TimelineDataTest.assertNativeAgrees(timeline);
		editor.pause().stop().destroy();
	}

	@Test
	public void rotationKeepsTheTimeAndThePlayState() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 3, false);
		// Half of three seconds puts the time near 1.5 s, so resuming a second earlier lands near
		// 0.5 s.
		Launcher.scrub(editor.get(), 0.5);
		float time = NativeVideo.getCurrentTimeSeconds();
		// A paused editor recreated at the same time stays paused.
		editor.recreate();
		assertEquals(time, NativeVideo.getCurrentTimeSeconds(), 1e-6);
		assertFalse(editor.get().mVideo.isPlaying());

		editor.get().findViewById(R.id.play_button).performClick();
		editor.recreate();
		assertTrue(editor.get().mVideo.isPlaying());
		assertTrue(((android.widget.ToggleButton) editor.get().findViewById(R.id.play_button)).isChecked());
		// Playback goes on from a second before the time it had reached.
		assertEquals(time - 1, NativeVideo.getCurrentTimeSeconds(), 0.2);
		// Time must still advance after the recreate, so playback has really resumed.
		float resumed = NativeVideo.getCurrentTimeSeconds();
		Thread.sleep(200);
		assertTrue(NativeVideo.getCurrentTimeSeconds() > resumed);
		editor.pause().stop().destroy();
	}
}
