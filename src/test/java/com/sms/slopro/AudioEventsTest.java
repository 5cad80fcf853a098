package com.sms.slopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioEventsTest
{
	protected AtomicLong mBytes = new AtomicLong();
	/** How often the 16-bit samples written change sign. */
	protected AtomicLong mCrossings = new AtomicLong();
	/**
	 * This starts at 0, which counts as not negative, so a first negative sample counts as a
	 * change. It is kept across writes, so a sign change between two buffers also counts.
	 */
	protected short mLastSample;
	protected AudioTrack mTrack;

	@Test
	public void markersSetTheSpinnerToTheSectionAndUncheckPlayAtTheClipOut() throws Exception
	{
		// The clip is the first quarter of a 2 s video, 0.5 s of 440 Hz. That holds 220 cycles, or
		// 440 sign changes, stretched over the second that Slow writes.
		ActivityController<NativeVideoPlayer> editor = openAndListen(true);
		NativeVideoPlayer player = editor.get();
		// Slow plays the same tone an octave lower.
		assertEquals(440, assertSlowWritesTwiceTheAudioOfNormal(player, 44100 * 2), 10);

		// Normal from the clip in, Slow from a quarter to the clip out at a half.
		Launcher.scrub(player, 0.5);
		player.clipOut(null);
		Launcher.scrub(player, 0.25);
		player.sloIn(null);
		Launcher.scrub(player, 0);
		ToggleButton play = (ToggleButton) player.findViewById(R.id.play_button);
		play.performClick();
		assertFalse(player.mSpinner.isEnabled());

		// 0.3 is past the Slow section's start at a quarter.
		Launcher.playUntil(0.3, 2);
		fireMarker();
		assertEquals(SloProConstants.SpeedMode.Slow, player.mSpeedAdapter.getItemSpeed(player.mSpinner.getSelectedItemPosition()));
		assertTrue(player.mSpinner.isEnabled());
		assertTrue(play.isChecked());

		// The clip out is at a half, and its marker leaves the player paused with play unchecked.
		Launcher.playUntil(0.5, 3);
		fireMarker();
		assertFalse(play.isChecked());
		assertEquals(SimpleVideoSurfaceView.State.Paused, player.mVideo.getState());
		editor.pause().stop().destroy();
	}

	@Test
	public void aVideoWithoutAudioPlaysSilenceAsLongAsTheSpanTook() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = openAndListen(false);
		// Without audio, twice the bytes are still written for the Slow span, but they hold no
		// sign changes.
		assertEquals(0, assertSlowWritesTwiceTheAudioOfNormal(editor.get(), 44100 * 2));
		editor.pause().stop().destroy();
	}

	protected ActivityController<NativeVideoPlayer> openAndListen(boolean audio) throws Exception
	{
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// The track is kept so that fireMarker can post the event to the track that was last
			// written to.
			mTrack = track;
			mBytes.addAndGet(data.length);
			// A trailing odd byte is skipped.
			for (int i = 0; i + 1 < data.length; i += 2) {
				// Little-endian 16-bit sample. The low byte is masked, and the high byte keeps its
				// sign through the shift: bytes 0x00, 0xFF give -256.
				short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
				if ((sample < 0) != (mLastSample < 0)) mCrossings.incrementAndGet();
				mLastSample = sample;
			}
		});
		return Launcher.openOnly("a.mp4", 2, audio);
	}

	/**
	 * Plays the first quarter at the clip in's Slow speed and then at Normal: the Slow half second
	 * lasts a second, so it writes a second of 16-bit audio, holding the same sound.
	 * @return the sign changes in the sound of each
	 */
	protected long assertSlowWritesTwiceTheAudioOfNormal(NativeVideoPlayer player, long secondOfAudio) throws Exception
	{
		Launcher.scrub(player, 0.25);
		player.clipOut(null);
		long[] slow = playTheClip(player);
		// With the speed change gone, the same span plays at Normal.
		player.trashSlo(null);
		long[] normal = playTheClip(player);
		// A quarter of 2 s is 0.5 s, and Slow makes it 1 s of output, about secondOfAudio bytes
		// with 5% slack.
		assertEquals(secondOfAudio, slow[0], secondOfAudio * 0.05);
		assertEquals(2.0, slow[0] / (double) normal[0], 0.1);
		// The same number of sign changes means the same sound, only stretched.
		assertEquals(slow[1], normal[1], 10);
		return slow[1];
	}

	/**
	 * @return the bytes written and their sign changes
	 */
	protected long[] playTheClip(NativeVideoPlayer player) throws Exception
	{
		mBytes.set(0);
		mCrossings.set(0);
		player.findViewById(R.id.play_button).performClick();
		Launcher.playUntil(player.mTimelineData.getClipOutTimeProgress(), 5);
		player.findViewById(R.id.play_button).performClick();
		return new long[] { mBytes.get(), mCrossings.get() };
	}

	/**
	 * Fires the track's notification marker as the device does once playback has passed it.
	 */
	protected void fireMarker() throws Exception
	{
		Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
		post.setAccessible(true);
		// mTrack is set only once the listener has seen a write, so playback must have written
		// audio before this runs.
		post.invoke(null, new WeakReference<AudioTrack>(mTrack), 3, 0, 0, null);
		// The posted event is handled on the main looper, so it runs before the assertions.
		Launcher.idle();
	}
}
