/*
 * Tests the editor's lifecycle and layout. It checks that a tapped video opens in the native
 * player and that its timeline is saved on close, and that a file that will not open ends the
 * editor. It also checks that every control of the button row can be reached, touched and read on
 * a portrait screen. contrast and luminance compute the contrast ratio of two colours from their
 * relative luminance.
 */
package com.sms.slopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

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
		// The scrubber draws from the very TimelineData that the player edits.
		assertSame(player.mTimelineData, ((TimelineView) player.findViewById(R.id.scrubber)).mTimelineData);
		assertEquals(2.0, NativeVideo.getDurationSeconds(), 0.05);
		assertEquals(25, NativeVideo.getFrameRate());
		// The resolution comes as height, then width.
		assertArrayEquals(new int[] { 120, 160 }, NativeVideo.getResolution());
		// A new timeline starts with the default speed change at the clip in.
		assertEquals(SloProConstants.SpeedMode.Slow, player.mSpeedAdapter.getItemSpeed(player.mSpinner.getSelectedItemPosition()));
		assertTrue(player.mSpinner.isEnabled());

		editor.pause().stop().destroy();
		// Closing the editor writes the timeline file and releases the native player.
		assertTrue(player.getFileStreamPath(player.mTimelineFile).exists());
		assertTrue(NativeVideo.isDestroyed());
	}

	@Test
	public void aFileThatDoesNotOpenEndsTheEditorAndTheNextOneStarts() throws Exception
	{
		// The gallery lists this text file because it checks only the .mp4 ending, but the editor
		// cannot open it.
		FileWriter text = new FileWriter(new File(Launcher.dcim(), "x.mp4"));
		text.write("not a video");
		text.close();

		ActivityController<NativeVideoPlayer> editor = Launcher.open(Launcher.gallery(), 0);
		assertTrue(editor.get().isFinishing());
		// Destroying the failed editor must still release the native side, or the next video would
		// not open.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
		editor.pause().stop().destroy();
		assertTrue(NativeVideo.isDestroyed());

		Launcher.video("a.mp4", 1, false);
		editor = Launcher.open(Launcher.gallery(), 0);
		assertFalse(editor.get().isFinishing());
		editor.pause().stop().destroy();
	}

	/**
	 * On Robolectric's default portrait screen, 320 dp wide, each control of the editor's row
	 * scrolls fully into the screen and takes a touch, and each text stands out from where it is
	 * drawn.
	 */
	@Test
	public void everyControlCanBeReachedAndReadInPortrait() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 1, false);
		NativeVideoPlayer player = editor.get();
		View window = player.getWindow().getDecorView();
		assertTrue(window.getWidth() < window.getHeight());
		ViewGroup row = (ViewGroup) player.findViewById(R.id.play_button).getParent();
		TextView speed = (TextView) player.mSpinner.getSelectedView();
		assertEquals("Slow", speed.getText().toString());
		// The selected label must be wide enough for "Slow" plus its paddings, so the word is not
		// cut short.
		assertTrue(speed.getWidth() >= speed.getPaint().measureText("Slow") + speed.getTotalPaddingLeft() + speed.getTotalPaddingRight());

		for (int i = 0; i < row.getChildCount(); i++) {
			View control = row.getChildAt(i);
			((HorizontalScrollView) row.getParent()).scrollTo(control.getLeft(), 0);
			// Idling lets the scroll settle before the position is read. Scrolling the row to the
			// control's left edge brings the control fully on screen if it fits.
			Launcher.idle();
			int[] at = new int[2];
			control.getLocationOnScreen(at);
			assertTrue(control + " at " + at[0], at[0] >= 0 && at[0] + control.getWidth() <= window.getWidth());

			long time = SystemClock.uptimeMillis();
			float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
			window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
			// Inside a scrolling parent a view shows as pressed only after the tap timeout, so the
			// clock is advanced by that much before the check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
			assertTrue(control + " takes no touch", control.isPressed());
			// CANCEL ends the touch without a click, so no control acts during the test.
			window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, x, y, 0));

			// The text against the button's face, beside the text
			TextView text = control == player.mSpinner ? speed : control instanceof TextView ? (TextView) control : null;
			// The spinner's text is its selected view; any other control is checked only if it is
			// a TextView, which includes buttons.
			if (text != null) {
				Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(drawn));
				text.getLocationOnScreen(at);
				// The sample is taken at half the left padding, on the button's face beside the
				// text rather than on a glyph.
				int face = drawn.getPixel(at[0] + text.getPaddingLeft() / 2, at[1] + text.getHeight() / 2);
				// The text colour must reach a ratio of at least 3 against that face.
				assertTrue(text.getText() + " contrast", contrast(text.getCurrentTextColor(), face) >= 3);
			}
		}
		editor.pause().stop().destroy();
	}

	static double contrast(int a, int b)
	{
		double la = luminance(a), lb = luminance(b);
		// Adding 0.05 to both keeps the ratio finite for black. Black on white gives 1.05 / 0.05 =
		// 21, and equal colours give 1.
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	static double luminance(int color)
	{
		double[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			rgb[i] /= 255;
			// Each channel is scaled to 0..1 and made linear: values up to 0.03928 are divided by
			// 12.92, and the rest follow the 2.4 power curve.
			rgb[i] = rgb[i] <= 0.03928 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4);
		}
		// The weights sum to 1, so white gives 1 and black 0.
		return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
	}
}
