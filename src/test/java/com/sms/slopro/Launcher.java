package com.sms.slopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: makes videos in DCIM with the ffmpeg command, and starts the app and opens a video
 * from its gallery as a user would.
 */
class Launcher
{
	static File dcim()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	/**
	 * A 160x120, 25 fps video in DCIM, the lavfi test pattern passed through the filters, with a
	 * 440 Hz tone when audio is asked for.
	 */
	static File video(String name, String filters, double seconds, boolean audio) throws Exception
	{
		File file = new File(dcim(), name);
		// Names may hold a subfolder, such as "Camera/b.mp4", so the parents are created.
		file.getParentFile().mkdirs();
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=" + seconds + filters));
		if (audio) {
			command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
		}
		command.addAll(Arrays.asList("-pix_fmt", "yuv420p", file.getPath()));
		// -y overwrites an existing file, and inheritIO puts ffmpeg's errors in the test output.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}

	static File video(String name, double seconds, boolean audio) throws Exception
	{
		return video(name, "", seconds, audio);
	}

	static ActivityController<MainActivity> gallery()
	{
		ActivityController<MainActivity> gallery = Robolectric.buildActivity(MainActivity.class).setup();
		// Work that the gallery posted to the main looper runs before the grid is read.
		idle();
		return gallery;
	}

	static GridView grid(ActivityController<MainActivity> gallery)
	{
		return (GridView) gallery.get().findViewById(R.id.thumbnail_gridview);
	}

	/**
	 * Taps the thumbnail at the position and starts the editor with the intent that the gallery
	 * sent.
	 */
	static ActivityController<NativeVideoPlayer> open(ActivityController<MainActivity> gallery, int position)
	{
		grid(gallery).getChildAt(position).performClick();
		// Robolectric records the started intent instead of launching it, so the editor is built
		// from that same intent.
		Intent intent = shadowOf(gallery.get()).getNextStartedActivity();
		return Robolectric.buildActivity(NativeVideoPlayer.class, intent).setup();
	}

	static ActivityController<NativeVideoPlayer> openOnly(String name, double seconds, boolean audio) throws Exception
	{
		video(name, seconds, audio);
		// Position 0 is the first path in sort order, which is this video only when it sorts
		// first.
		return open(gallery(), 0);
	}

	/**
	 * Drags the scrubber's thumb to the share of its track with a finger, as a user would, and
	 * lets go.
	 */
	static void scrub(NativeVideoPlayer player, double share)
	{
		TimelineView scrubber = (TimelineView) player.findViewById(R.id.scrubber);
		// This maps the share into the padded track. For a width of 320 with padding of 20 on each
		// side, a share of 0.5 gives 20 + 0.5 × 280 = 160.
		float x = (float) (scrubber.getPaddingLeft() + share * (scrubber.getWidth() - scrubber.getPaddingLeft() - scrubber.getPaddingRight()));
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same place with no move make a tap at x.
		scrubber.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 1, 0));
		scrubber.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 1, 0));
	}

	/**
	 * Waits until the video's progress reaches the given one; fails after the timeout.
	 * @return the seconds that it took
	 */
	static double playUntil(double progress, double timeout) throws InterruptedException
	{
		long start = System.nanoTime();
		// The target is cast to float so that it is compared at the same precision as the progress
		// read.
		while (NativeVideo.getProgress() < (float) progress) {
			assertTrue("progress " + NativeVideo.getProgress() + " never reached " + progress, (System.nanoTime() - start) / 1e9 < timeout);
			Thread.sleep(5);
		}
		return (System.nanoTime() - start) / 1e9;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
