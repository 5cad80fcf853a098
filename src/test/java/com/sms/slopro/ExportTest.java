/*
 * Tests exporting from the editor: each test edits a timeline through the player or its
 * TimelineData, runs the export dialog, and checks the written file with the ffprobe and ffmpeg
 * commands, which must be on the path. export drives the name dialog and then polls the progress
 * dialog, idling the main looper between checks, until the dialog closes; probe and frames read
 * stream values and raw frames of the result. Videos come from Launcher, so they are 160x120 at 25
 * fps, and the byte offsets and frame counts below depend on that.
 */
package com.sms.slopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ExportTest
{
	@Test
	public void exportWritesTheRetimedClipWithTheWatermarkAndOffersAFreeNameNext() throws Exception
	{
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 2, true);
		NativeVideoPlayer player = editor.get();
		Launcher.scrub(player, 0.5);
		// Removing the default Slow change first leaves Normal everywhere outside the section set
		// below, so only that section is slowed.
		player.trashSlo(null);
		Launcher.scrub(player, 0.25);
		player.clipIn(null);
		Launcher.scrub(player, 0.75);
		player.clipOut(null);
		Launcher.scrub(player, 0.4);
		player.sloIn(null);
		Launcher.scrub(player, 0.6);
		player.sloOut(null);
		TimelineData timeline = player.mTimelineData;
		// The clip's span, and the Slow section's span again, of the two seconds.
		double length = 2 * (timeline.getClipOutTimeProgress() - timeline.getClipInTimeProgress()
				+ timeline.getSloOutTimeProgressAtSpeedChange(0) - timeline.getSloInTimeProgressAtSpeedChange(0));

		// A null name keeps the dialog's default, slow_motion. With the clip at 0.25 to 0.75 and
		// Slow at 0.4 to 0.6 of two seconds, length comes to about 2 × (0.5 + 0.2) = 1.4 seconds.
		File exported = export(player, null);
		assertEquals("slow_motion.mp4", exported.getName());
		// The export hands its path to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(exported.getPath()));
		// csv=p=0 prints the bare values, comma-separated, so this matches Launcher's 160x120, 25
		// fps source exactly.
		assertEquals("160,120,25/1", probe(exported, "v", "width,height,r_frame_rate"));
		assertEquals(length, Double.parseDouble(probe(exported, "v", "duration")), 0.05);
		assertEquals(length, Double.parseDouble(probe(exported, "a", "duration")), 0.05);
		// The watermark's blue.
		byte[] corner = frames(exported, "rgb24");
		// The last three bytes are the red, green and blue of the last frame's bottom-right pixel;
		// high blue with low red there is the watermark.
		assertTrue((corner[corner.length - 1] & 0xff) > 200 && (corner[corner.length - 3] & 0xff) < 80);

		// A second export offers slow_motion2 because slow_motion.mp4 now exists. Cancelling must
		// close the dialog without opening a progress dialog and without writing a file.
		player.export((View) null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("slow_motion2", ((EditText) dialog.findViewById(R.id.export_filename)).getText().toString());
		dialog.findViewById(R.id.cancel_export_button).performClick();
		Launcher.idle();
		assertFalse(dialog.isShowing());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(new File(Launcher.dcim(), "slow_motion2.mp4").exists());
		editor.pause().stop().destroy();
	}

	@Test
	public void exportedFramesRepeatInSlowSectionsAndSkipInFastOnes() throws Exception
	{
		// Each frame's brightness tells its number.
		Launcher.video("a.mp4", ",format=yuv420p,geq=lum=N*4:cb=128:cr=128", 2, false);
		ActivityController<NativeVideoPlayer> editor = Launcher.open(Launcher.gallery(), 0);
		TimelineData timeline = editor.get().mTimelineData;
		timeline.setClipIn(0.1);
		timeline.setClipOut(0.9);
		timeline.setClipInSpeed(SloProConstants.SpeedMode.Fastest);
		timeline.setSloOut(0.5);
		timeline.setSloIn(0.5);

		byte[] frames = frames(export(editor.get(), "frames"), "yuv420p");
		// Frames 5 to 24 at four times the speed, then 25 to 44 at half.
		int frameBytes = 160 * 120 * 3 / 2;
		// Clip 0.1 to 0.9 of 50 source frames is frames 5 to 44. The 20 frames at Fastest become 5
		// output frames, and the 20 at half speed become 40.
		assertEquals(5 + 40, frames.length / frameBytes);
		for (int frame = 0; frame != 45; ++frame) {
			// The offset picks the luma byte at row 60, column 80, the middle of the picture, and
			// dividing by 4 undoes lum=N*4. For example, output frame 7 should show 25 + (7 − 5) /
			// 2 = 26.
			int shown = Math.round((frames[frame * frameBytes + 60 * 160 + 80] & 0xff) / 4f);
			assertEquals("frame " + frame, frame < 5 ? 5 + 4 * frame : 25 + (frame - 5) / 2, shown);
		}
		editor.pause().stop().destroy();
	}

	@Test
	public void aProExportShowsTheVideoWhereTheWatermarkWouldBe() throws Exception
	{
		// A flat grey video makes any watermark colour stand out against it.
		File video = Launcher.video("a.mp4", ",format=yuv420p,geq=lum=128:cb=128:cr=128", 1, false);
		// The pro extra is true here, unlike the gallery's onClick, which always sends false.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeVideoPlayer.class).setData(Uri.fromFile(video))
				.putExtra(RuntimeEnvironment.getApplication().getString(R.string.pro_upgrade_sku), true);
		ActivityController<NativeVideoPlayer> editor = Robolectric.buildActivity(NativeVideoPlayer.class, intent).setup();
		assertEquals(View.GONE, editor.get().findViewById(R.id.watermark_image).getVisibility());

		byte[] corner = frames(export(editor.get(), null), "rgb24");
		// Red and blue of the corner pixel stay within 8 of each other, so the corner still shows
		// the grey video.
		assertEquals(corner[corner.length - 3] & 0xff, corner[corner.length - 1] & 0xff, 8);
		editor.pause().stop().destroy();
	}

	@Test
	public void cancellingTheProgressStopsTheExportAndLeavesNoFile() throws Exception
	{
		// A ten-second video at Slowest keeps the export running long enough to cancel it midway.
		ActivityController<NativeVideoPlayer> editor = Launcher.openOnly("a.mp4", 10, true);
		NativeVideoPlayer player = editor.get();
		player.mTimelineData.setClipInSpeed(SloProConstants.SpeedMode.Slowest);
		player.export((View) null);
		ShadowDialog.getLatestDialog().findViewById(R.id.export_button).performClick();
		File exported = new File(NativeVideoPlayer.getFilepathFromFilename("slow_motion"));
		// The output file exists as soon as the export has started.
		assertTrue(exported.exists());

		// Cancelling the progress dialog must end the export and remove the partial file.
		ShadowDialog.getLatestDialog().cancel();
		Launcher.idle();
		assertTrue(NativeVideo.isExportFinished());
		assertFalse(exported.exists());
		// The progress task sees the export end and has the (missing) file scanned.
		for (int wait = 0; !ShadowMediaScannerConnection.getSavedPaths().contains(exported.getPath()); ++wait) {
			// Polls in 10 ms steps for at most 1000 steps, about ten seconds.
			assertTrue(wait < 1000);
			Thread.sleep(10);
		}
		editor.pause().stop().destroy();
	}

	/**
	 * Exports through the dialog, under the name or its default, and waits for the progress
	 * dialog to reach 100 and close.
	 */
	static File export(NativeVideoPlayer player, String name) throws Exception
	{
		// The cast picks the View overload of export.
		player.export((View) null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText filename = (EditText) dialog.findViewById(R.id.export_filename);
		if (name != null) {
			filename.setText(name);
		}
		// The expected path follows from whatever the field holds, the default or the given name.
		File exported = new File(NativeVideoPlayer.getFilepathFromFilename(filename.getText().toString()));
		dialog.findViewById(R.id.export_button).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Each pass idles the main looper so that progress updates posted there run; the wait
		// allows up to 3000 passes of 10 ms, about 30 seconds.
		for (int wait = 0; progress.isShowing(); ++wait) {
			assertTrue(wait < 3000);
			Launcher.idle();
			Thread.sleep(10);
		}
		// A dialog that closed below 100 would mean the export ended early.
		assertEquals(100, progress.getProgress());
		return exported;
	}

	/**
	 * A value of the file's first video ("v") or audio ("a") stream that ffprobe reads.
	 */
	static String probe(File file, String stream, String entries) throws Exception
	{
		// -select_streams with v:0 or a:0 picks the first stream of that kind.
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream + ":0",
				"-show_entries", "stream=" + entries, "-of", "csv=p=0", file.getPath()).start();
		// The output is read to its end before waitFor, so a long output cannot fill the pipe and
		// stall the process.
		String value = new String(ffprobe.getInputStream().readAllBytes()).trim();
		assertEquals(0, ffprobe.waitFor());
		return value;
	}

	/**
	 * The file's frames, each as it is, in the pixel format.
	 */
	static byte[] frames(File file, String format) throws Exception
	{
		// passthrough keeps every decoded frame, neither duplicated nor dropped, so frames
		// repeated in the export show up here as repeats; rawvideo to - writes the bare pixels to
		// standard output.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-fps_mode", "passthrough",
				"-f", "rawvideo", "-pix_fmt", format, "-").start();
		byte[] frames = ffmpeg.getInputStream().readAllBytes();
		assertEquals(0, ffmpeg.waitFor());
		return frames;
	}
}
