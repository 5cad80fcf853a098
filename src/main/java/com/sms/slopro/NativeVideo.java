package com.sms.slopro;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * NativeVideo provides a Java interface onto a video in the jni native library.
 * There can only be one native video active at a time.
 */

public class NativeVideo
{
	// Load all of the needed native libraries
	static
	{
		// FFmpeg libraries are loaded with avutil first, since the others link against it; the
		// app's own video library comes last because it depends on all of them.
		System.loadLibrary("avutil");
		System.loadLibrary("swresample");
		System.loadLibrary("avcodec");
		System.loadLibrary("swscale");
		System.loadLibrary("avformat");
		System.loadLibrary("avfilter");

		// Load the slo pro video library
		System.loadLibrary("video");
	}


	/**
	 * End the video. Closes any open video and kills any running threads.
	 * Any future video calls will fail until the video is reinitialized.
	 */
	public static native boolean shutdown();

	/**
	 * Start the decoding thread.
	 * @see               initTimeline
	 */
	public static native boolean startDecoding();

	/**
	 * Stop the decoding thread.
	 */
	public static native boolean stopDecoding();

	/**
	 * Has the video been destroyed?
	 * @see            initialize
	 * @see            shutdown
	 */
	public static native boolean isDestroyed();

	/**
	 * Intialize the video. Allocate any resources needed to open a video;
	 * however, do not open any video. Video must be initialized before
	 * opening any videos.
	 * @see             shutdown
	 * @see             openVideo
	 */
	public static native boolean initialize();

	/**
	 * Open a video.
	 * @param  video_url   An unescaped ASCII-7 url
	 * @return             True on success
	 */
	public static native boolean openVideo(String video_url);

	/**
	 * Set the playback speed of the media player. When playing the
	 * video stream, this speed is used, and when the stream is not playing its
	 * speed resets to 1.
	 * @param speed         Greater than 0 and less than or equal to the timeline playback speed that is active.
	 * @see                 setCurrentTimeSeconds
	 * @see                 setClipInTime
	 * @see                 setClipInSpeed
	 */
	public static native boolean setPlaybackSpeed(float speed);

	/**
	 * Close the video. Any allocated frames and stream resources are freed.
	 * @see           openVideo
	 */
	public static native boolean closeVideo();

	/**
	 * Initialize video data. This data determines the frame rate and
	 * resolution of the output video.
	 * @see              openVideo
	 */
	public static native boolean initVideo();

	/**
	 * Free the decoded video frame.
	 * @see              initVideo
	 */
	public static native boolean destroyVideo();

	/**
	 * Intialize a timeline with the speed to use for the given source file.
	 * @param clip_in          The time in the source where playback should start from.
	 * @param clip_out         The time in the source that playback should end at.
	 * @param initial_speed    The default speed for the video at the default in point.
	 * @see                    initialize
	 */
	public static native boolean initTimeline(double clip_in, double clip_out, double initial_speed);

	/**
	 * Destroy any open timeline. A timeline must be opened in order to export video.
	 * @see            initTimeline
	 * @see            exportVideo
	 */
	public static native boolean destroyTimeline();

	/**
	 * Initialize the audio on the current timeline.
	 * @param listener The listener that receives the playback events.
	 */
	protected static native boolean initAudio(OnVideoTimelineEventListener listener);
	/**
	 * The cast selects the OnVideoEventListener overload; a bare null would be ambiguous with the
	 * native overload. A null listener becomes a no-op listener in the wrapper.
	 */
	public static boolean initAudio() { return initAudio((OnVideoEventListener)null); };
	public static boolean initAudio(OnVideoEventListener listener)
	{
		// The native side always receives a non-null AudioTrack position listener, which forwards
		// marker events to the app listener.
		return initAudio(new OnVideoTimelineEventListener(listener));
	}

	/**
	 * Release the audio track made by initAudio.
	 */
	public static native boolean destroyAudio();

	/**
	 * Intialize a timeline with the speed to use for the given source file.
	 * @param clip_in         The time in the source where playback should start from.
	 * @param clip_out        The time in the source where playback should end at.
	 * @param clip_in_speed   The playback speed of the source at the time clip_in.
	 * @return                True on success
	 * @see                   initialize
	 */
	public static boolean initTimeline(double clip_in, double clip_out, SloProConstants.SpeedMode clip_in_speed)
	{
		// Converts the enum to its numeric rate, so both overloads reach the same native timeline
		// setup.
		return initTimeline(clip_in, clip_out, SloProConstants.getPlaybackRate(clip_in_speed));
	}

	/**
	 * Intialize a timeline at normal speed for the given source file.
	 * @param clip_in          The time in the source where playback should start from.
	 * @param clip_out         The time in the source that playback should end at.
	 * @see                    initialize
	 */
	public static boolean initTimeline(double clip_in, double clip_out)
	{
		return initTimeline(clip_in, clip_out, 1.0);
	};

	/**
	 * Intialize a timeline over the whole source file with the given speed.
	 * @param initial_speed    The default speed for the video at the default in point.
	 * @see                    initialize
	 */
	public static boolean initTimeline(double initial_speed)
	{
		return initTimeline(0, 1.0, initial_speed);
	};

	/**
	 * Intialize a timeline over the whole source file at normal speed.
	 * @see                    initialize
	 */
	public static boolean initTimeline()
	{
		// A speed of 1.0 is normal playback.
		return initTimeline(1.0);
	};

	/**
	 * Set the speed at the clip in point of the timeline. You must initialize a timeline before
	 * calling this method.
	 * @param  speed      The new speed for the beginning of the timeline.
	 * @return            True on success
	 * @see               initTimeline
	 * @see               destroyTimeline
	 * @see               setClipInTime
	 */
	public static native boolean setClipInSpeed(double speed);
	public static boolean setClipInSpeed(SloProConstants.SpeedMode speed)
	{
		// Same conversion as initTimeline, so enum and numeric speeds are stored alike.
		return setClipInSpeed(SloProConstants.getPlaybackRate(speed));
	};

	/**
	 * Set the time at the clip in point of the timeline. You must initialize a timeline before
	 * calling this method.
	 * @param  clip_in_time      The new time at the beginning of the timeline in seconds.
	 * @return            True on success
	 * @see               initTimeline
	 * @see               destroyTimeline
	 * @see               setClipInSpeed
	 */
	public static native boolean setClipInTime(double clip_in_time);

	/**
	 * Set the time at the clip out point of the timeline. You must initialize a timeline before
	 * calling this method.
	 * @param  clip_out_time      The new time at the end of the timeline in seconds.
	 * @return            True on success
	 * @see               initTimeline
	 * @see               destroyTimeline
	 * @see               setClipInSpeed
	 */
	public static native boolean setClipOutTime(double clip_out_time);

	/**
	 * Add an audio event to the timeline. Returns the id of the audio event that can
	 * be used to later modify the audio event.
	 * @param  time       The time of the audio event. Measured as a percentage of the duration of the original video.
	 * @param  speed      The speed between the last border event and the new time.
	 * @return            The id of the new event.
	 * @see               initTimeline
	 * @see               destroyTimeline
	 */
	public static native int addSpeedChange(double time, double speed);
	public static int addSpeedChange(double time, SloProConstants.SpeedMode speed)
	{
		// The returned id is what setSpeedChangeTime, setSpeedChangeSpeed and removeSpeedChange
		// take.
		return addSpeedChange(time, SloProConstants.getPlaybackRate(speed));
	}
	public static int addSpeedChange(double time)
	{
		// Uses SloProConstants.DEFAULT_SPEED_CHANGE when no speed is given.
		return addSpeedChange(time, SloProConstants.DEFAULT_SPEED_CHANGE);
	}

	/**
	 * Modify the time of a segement border.
	 * @param  change_id       The id of the segement border to modify.
	 * @param  time            The time to set the border to.
	 * @see                    initTimeline
	 * @see                    destroyTimeline
	 */
	public static native boolean setSpeedChangeTime(int change_id, double time);

	/**
	 * Set the speed of an audio event on the timeline. You must initialize a timeline before
	 * calling this method.
	 * @param  change_id  The id of the in point to modify. Must be 1 or greater (since the 0th audio event is the audio event at the out point of the timeline).
	 * @param  speed      The new speed for an audio event on the timeline.
	 * @see               initTimeline
	 * @see               destroyTimeline
	 */
	public static boolean setSpeedChangeSpeed(int change_id, SloProConstants.SpeedMode speed)
	{
		// Enum speeds go through getPlaybackRate, the same as every other enum overload in this
		// class.
		return setSpeedChangeSpeed(change_id, SloProConstants.getPlaybackRate(speed));
	};

	/**
	 * Set the speed of an audio event on the timeline. You must initialize a timeline before
	 * calling this method.
	 * @param  change_id  The id of the in point to modify. Must be 1 or greater (since the 0th audio event is the audio event at the out point of the timeline).
	 * @param  speed      The new speed for an audio event on the timeline.
	 * @see               initTimeline
	 * @see               destroyTimeline
	 */
	public static native boolean setSpeedChangeSpeed(int change_id, double speed);

	/**
	 * Remove an audio event from the timeline. You must initialize a timeline before
	 * calling this method.
	 * @param  id         The id of the in point to remove. Must be 1 or greater (since the 0th audio event is the audio event at the out point of the timeline).
	 * @return            True on success
	 * @see               initTimeline
	 * @see               destroyTimeline
	 */
	public static native boolean removeSpeedChange(int id);

	/**
	 * Set the height and width of the video to play.
	 * This can be called at any time
	 * @param  height     The new height of the screen. Must be an even integer.
	 * @param  width      The new width of the screen. Must be an even integer.
	 */
	public static native boolean setScreenSize(int height, int width);

	/**
	 * Start playing a streaming media.
	 * @param play         true to play and false to pause.
	 */
	public static native boolean setPlayingStreamingMediaPlayer(boolean play);

	/**
	 * Move to the beginning of the stream. Syncs all sources to read from the beginning
	 * of their videos.
	 */
	public static native boolean rewindStreamingMediaPlayer();

	/**
	 * Get the current frame displayed by the the streaming media palyer.
	 * @return    The current frame of the stream
	 */
	public static native int getVideoFrame();

	/**
	 * Get the relative progress throught the entire timeline from 0 to 1.
	 * @return    progress
	 */
	public static native float getProgress();

	/**
	 * Set the relative progress throught the entire timeline from 0 to 1.
	 * @param    progress percentage of the timeline to reach. Must be between 0 and 1.
	 */
	public static native boolean setProgress(float progress);

	/**
	 * Get the duration of the video in frames according to the frame rate and source video length.
	 * @return    duration
	 */
	public static native int getDurationFrames();

	/**
	 * Get the frame rate of the input video.
	 * @return    frame rate
	 */
	public static native int getFrameRate();

	/**
	 * Get the resolution of the input video.
	 * @return    resolution in the form [height, width]
	 */
	public static native int[] getResolution();

	/**
	 * Get the duration of the input video in seconds.
	 * @return    duration in seconds
	 */
	public static native float getDurationSeconds();

	/**
	 * Get the current position in the video in seconds.
	 * @return    current time in seconds
	 */
	public static native float getCurrentTimeSeconds();

	/**
	 * Seek to the given position in the video in seconds.
	 * This is an expensive operation that involves finding
	 * the closest keyframe and then decoding until the correct
	 * frame.
	 * @param  time     A time that is between 0 and duration.
	 */
	public static native boolean setCurrentTimeSeconds(float time);

	/**
	 * Add a watermark over the video stream.
	 * @param  image   A handle to the AndroidBitmap.
	 * @return         True on success
	 */
	public static native boolean setWatermarkImage(Object image);

	/**
	 * Remove a watermark if one has been set.
	 * @return         True on success
	 * @see            setWatermarkImage
	 */
	public static native boolean removeWatermark();

	/**
	 * Export the currently loaded video to the filepath.
	 * This method exits immediately; however, the export
	 * continues in the background. Once the export completes
	 * closeVideo() must be called to release the thread
	 * resources.
	 * @param  filepath   The absolute filepath (as an ASCII string) to export to.
	 * @return            True on success
	 */
	public static native boolean exportVideo(String filepath);

	/**
	 * Check if the background export is still running.
	 * @return  True if the export has completed
	 * @see     cancelExport
	 */
	public static native boolean isExportFinished();

	/**
	 * Cancels an export in process.
	 * Do not call closeVideo() as the export
	 * thread is opening media threads. closeVideo
	 * must be called once to stop the export.
	 * @return  True on success
	 * @see     isExportFinished
	 * @see     closeVideo
	 */
	public static native boolean cancelExport();

	/**
	 * Get the progress of the export to
	 * the location specified by exportVideo().
	 * @return  A fraction between 0 and 1.
	 */
	public static native float getExportProgress();


	/**
	 * A method that is called at the C level when the playhead reaches a playback marker
	 * specified in the video.
	 * @return         Returns the speed of the next section of the video or -1 on error.
	 */
	protected static native float onPlaybackPositionReached();

	/**
	 * Initialize an audio track.
	 *
	 * Tries to initialize the audio track with the requested audio format. If this fails, audio is created with
	 * a lower number of channels. If audio stream still cannot be initialized, a exception
	 * is thrown.
	 *
	 * @param stream_type Use the Android constants e.g. AudioManager.STREAM_MUSIC (check AudioTrack documentation.)
	 * @param sampleRateInHz Other Android constants. This is set from the Stream structure
	 * @param numberOfChannels Set to 2 for stereo, 1 for mono.
	 * @return The constructed audio track.
	 * @throws IllegalArgumentException
	 */
	public static AudioTrack prepareAudioTrack(int stream_type, int sampleRateInHz, int numberOfChannels)
	{
		// Always use PCM16 audio.
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// Recomputed on every pass because the minimum size depends on channel count: a PCM16
		// stereo frame is 4 bytes, a mono frame 2.
		int bufferSizeInBytes;
		// In stream mode, data is written while the track plays, so the buffer only needs the
		// minimum size.
		final int MODE = AudioTrack.MODE_STREAM;

		// Retry with fewer channels until the audio track can be created.
		while (true) {
			int channelConfig;
			// Counts map to Android channel masks. 7, 0, negatives and anything above 8 have no
			// entry and fall to stereo.
			if (numberOfChannels == 1) {
				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			} else if (numberOfChannels == 2) {
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			} else if (numberOfChannels == 3) {
				// Three channels are treated as stereo plus front center.
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
			} else if (numberOfChannels == 4) {
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
			} else if (numberOfChannels == 5) {
				// Five channels are treated as quad plus LFE, not as a front center layout.
				channelConfig = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
			} else if (numberOfChannels == 6) {
				channelConfig = AudioFormat.CHANNEL_OUT_5POINT1;
			} else if (numberOfChannels == 8) {
				channelConfig = AudioFormat.CHANNEL_OUT_7POINT1;
			} else{
				// Default to stereo channel if couldn't find correct type.
				// Will start upmixing when necessary.
				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
			}
			// getMinBufferSize returns a negative error code for a layout the device rejects.
			// Passing that to the constructor throws IllegalArgumentException, which lands in the
			// same fallback below.
			try {
				/* Allocate audio track with minimum buffer size (and hope that no buffer underruns occur).
				 * Use special audiotrack mode for streaming. */

				// Get min buffer size.
				bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

				// Create new AudioTrack with the min buffer size.
				AudioTrack audio = new AudioTrack(
							stream_type,
							sampleRateInHz,
							channelConfig,
							audioFormat,
							bufferSizeInBytes,
							MODE);
				// A track that could not take the channel layout is left uninitialized; it falls back
				// to fewer channels as a refused one does.
				if (audio.getState() != AudioTrack.STATE_INITIALIZED) {
					// Releases the native half of the failed track before retrying, so each
					// attempt does not hold one.
					audio.release();
					// Thrown into this method's own catch, so an uninitialized track and a
					// rejected layout share one fallback path.
					throw new IllegalArgumentException("Could not initialize audio track with channel configuration " + channelConfig);
				}

				Log.d("NativeVideo","Created audio track with stream type '"+stream_type+
						"' sample rate '"+sampleRateInHz+
						"' channel configuration '"+channelConfig+
						"' audio format '"+audioFormat+
						"' buffer size '"+bufferSizeInBytes+
						"' mode '"+MODE);

				// The caller owns the returned track and must release it.
				return audio;
			} catch (IllegalArgumentException exp) {
				Log.e("NativeVideo", exp.getMessage());
				// Only try using lower channel count if initial setting didn't work.
				if (numberOfChannels > 2) {
					// Any count above 2 drops straight to stereo, then mono, then the error
					// propagates. For example, 6 tries 6, then 2, then 1: at most three attempts.
					numberOfChannels = 2;
				} else if (numberOfChannels > 1) {
					numberOfChannels = 1;
				} else {
					// Mono failed as well: the last IllegalArgumentException reaches the caller.
					throw exp;
				}

			}
		}
	}


}
