package com.sms.slopro;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimelineDataTest
{
	protected ActivityController<NativeVideoPlayer> mEditor;
	protected TimelineData mTimeline;

	@Before
	public void openEditor() throws Exception
	{
		mEditor = Launcher.openOnly("a.mp4", 1, false);
		mTimeline = mEditor.get().mTimelineData;
		mTimeline.setClipInSpeed(SloProConstants.SpeedMode.Normal);
	}

	@After
	public void closeEditor()
	{
		mEditor.pause().stop().destroy();
	}

	@Test
	public void clipInAndOutKeepToTheirRangesAndDropTheSectionsOutsideTheClip()
	{
		mTimeline.setSloIn(0.3);
		mTimeline.setSloOut(0.5);
		mTimeline.setClipOut(0.8);
		// Neither a clip in past the clip out nor a negative one leaves it anywhere but 0.
		mTimeline.setClipIn(0.9);
		mTimeline.setClipIn(-0.1);
		assertEquals(0.0, mTimeline.getClipInTimeProgress(), 0);

		// The section's start falls before the new clip in, which takes over its speed.
		mTimeline.setClipIn(0.4);
		assertSpeeds("1111100000");
		mTimeline.deleteSpeedModification(0.45);
		assertSpeeds("0000000000");

		mTimeline.setSloIn(0.6);
		mTimeline.setSloOut(0.7);
		mTimeline.setClipOut(0.65);
		// Past the clip out at 0.65, the speed in force there holds to the end.
		assertSpeeds("0000001111");

		// The clip in stops at the clip out, 0.65, and takes the slow speed in force there.
		mTimeline.setClipIn(1.5);
		assertEquals(0.65, mTimeline.getClipInTimeProgress(), 0);
		assertEquals(SloProConstants.SpeedMode.Slow, mTimeline.getClipInSpeed());
		// Clip outs before the clip in, past 1 or negative all leave it at 0.65.
		mTimeline.setClipOut(0.5);
		mTimeline.setClipOut(1.2);
		assertEquals(0.65, mTimeline.getClipOutTimeProgress(), 0);
		mTimeline.setClipOut(-1);
		assertEquals(0.65, mTimeline.getClipOutTimeProgress(), 0);
	}

	@Test
	public void sloInAndSloOutOpenMoveMergeAndDeleteSections()
	{
		// Near the clip in, a slo in modifies the clip in's own speed.
		mTimeline.setSloIn(0.005);
		mTimeline.setSloOut(0.3);
		mTimeline.setSloIn(0.5);
		mTimeline.setSloOut(0.7);
		assertSpeeds("1110011000");

		// A slo in on a slo out joins the two sections.
		mTimeline.setSloIn(0.3);
		assertSpeeds("1111111000");
		// A slo out inside a section moves its end there.
		mTimeline.setSloOut(0.5);
		assertSpeeds("1111100000");
		// Deleting before the first change resets the clip in's speed.
		mTimeline.deleteSpeedModification(0.2);
		assertSpeeds("0001100000");
		mTimeline.setSpeed(0.4, SloProConstants.SpeedMode.Fastest);
		assertSpeeds("0006600000");

		// A slo out at the clip out with no sections makes the whole clip slow.
		mTimeline.deleteSpeedModification(0.4);
		mTimeline.setSloOut(1.0);
		assertSpeeds("1111111111");
	}

	protected void assertSpeeds(String speeds)
	{
		assertEquals(speeds, speeds(mTimeline));
		assertNativeAgrees(mTimeline);
	}

	/**
	 * The timeline's speed at the middle of each tenth, as the digits of the speed modes' indices.
	 */
	static String speeds(TimelineData timeline)
	{
		StringBuilder speeds = new StringBuilder();
		for (int tenth = 0; tenth != 10; ++tenth) {
			// Sampling the middle of each tenth keeps off borders at tenths; a section from 0.3 to
			// 0.5 shows as digits 3 and 4.
			speeds.append(SloProConstants.getSpeedModeIndex(timeline.getSpeed(tenth / 10.0 + 0.05)));
		}
		return speeds.toString();
	}

	/**
	 * The native timeline, which playback follows, gives the rate of the Java timeline's speed at
	 * each position away from the section borders. The position is left where it was.
	 */
	static void assertNativeAgrees(TimelineData timeline)
	{
		float progress = NativeVideo.getProgress();
		// Positions are odd multiples of 0.025, twenty in all, so none lands on a border the tests
		// set at multiples of 0.05.
		for (double position = 0.025; position < 1; position += 0.05) {
			NativeVideo.setProgress((float) position);
			// The native rate is a float, hence the 1e-6 tolerance.
			assertEquals("at " + position, SloProConstants.getPlaybackRate(timeline.getSpeed(position)),
					NativeVideo.onPlaybackPositionReached(), 1e-6);
		}
		// Restores the native position so the check leaves later steps unaffected.
		NativeVideo.setProgress(progress);
	}
}
