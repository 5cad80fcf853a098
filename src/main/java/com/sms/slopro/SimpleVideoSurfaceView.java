/*
 * Shows video through an OpenGL surface, acting as its own renderer, and keeps a playback state in
 * step with the NativeVideo calls and an optional SeekBar scrubber. A caller opens content with
 * setUrl, then initAudio moves NoContent to ContentLoading, or calls play in any other state,
 * which fulfils an earlier WillPlayWhenReady request. The GL thread drives onDrawFrame, which
 * fetches a frame and pushes progress to the scrubber unless the user is dragging it. saveAppState
 * and loadAppState carry the time and playing flag across activity recreation.
 */
package com.sms.slopro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SimpleVideoSurfaceView extends GLSurfaceView implements SeekBar.OnSeekBarChangeListener, GLSurfaceView.Renderer {

	public enum State {
		NoContent,
		ContentLoading,
		WillPlayWhenReady,
		Playing,
		Paused,
		Destroyed
	}
	
	protected String mUrl = "";
	protected float mDrawLeft = 0.0f;
	protected float mDrawTop = 0.0f;

	protected SeekBar mScrubber;
	/**
	 * Written by the SeekBar callbacks on the UI thread and read by onDrawFrame on the GL thread;
	 * volatile makes each write visible to the other thread.
	 */
	protected volatile boolean mIsScrubbing = false;
	
	protected float [] mVideoLeft = {1.0f, 0.0f};

	/**
	 * Set to NoContent by reinitialize, which every constructor reaches through initialize.
	 */
	protected State mState;

    // Log tag
    private static final String TAG = "SimpleVideoSurfaceView";
    
    // The keys that persist app state and video time
    protected static final String CURRENT_TIME_KEY = "progress";
    protected static final String IS_PLAYING_KEY = "isplaying";
    
    public State getState() {
    	return mState;
    }

    public boolean isPlaying() {
    	return mState == State.Playing;
    }
    
    public boolean isScrubbing() {
    	return mIsScrubbing;
    }
    
    public SimpleVideoSurfaceView(Context context) {
        super(context);
        initialize();
        Log.d("SimpleVideoSurfaceView", "Constructor (Context) called");
    }

    public SimpleVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        Log.d("SimpleVideoSurfaceView", "Constructor (Context, AttributeSet) called");
    }

	public boolean destroy() {
		boolean result = true;
		Log.d(TAG, "Destroying");
		
		// The && chain short-circuits, so after the first native step that returns false the later
		// teardown steps are skipped; the result is still true if the view was already Destroyed,
		// as on a second destroy call.
		if (NativeVideo.stopDecoding()
				 && NativeVideo.destroyAudio()
				 && NativeVideo.destroyVideo()
				 && NativeVideo.closeVideo()
				 && NativeVideo.shutdown()) {
			result &= true;			
			mState = State.Destroyed;
		} else if (mState == State.Destroyed) {
			result &= true;
		} else {
			result &= false;
		}
		
		return (result);
	}
    
    public void setScrubber(SeekBar scrubber) {
    	mScrubber = scrubber;
    	mScrubber.setOnSeekBarChangeListener(this);
    }
    
	/**
	 * Re-running native initialization after destroy lets the same view be reused; the state is
	 * not changed here and stays NoContent until initAudio runs.
	 */
	public boolean setUrl(String url) {
		boolean result = false;
		if (mState == State.Destroyed) {
			reinitialize();
		}
		mUrl = url;
		boolean didOpen = NativeVideo.openVideo(url);
		Log.d(TAG, "Did open video? " + didOpen);
		if (!didOpen) {
			Log.e(TAG, "Could not open video.");
		} else {
	    	NativeVideo.startDecoding();
			// Clears the will-not-draw flag so the view's own drawing is not skipped once content
			// is open.
			setWillNotDraw(false);
			result = true;
		}
		return (result);
	}

	// Audio and video will be initialized on different calls.
	public boolean initAudio() {
		
		return initAudio(null);
	}

	/**
	 * The listener is handed to NativeVideo unchanged; the no-argument overload passes null.
	 */
	public boolean initAudio(OnVideoEventListener listener) {
		
		NativeVideo.initAudio(listener);
		if (mState == State.NoContent) {
			mState = State.ContentLoading;
		} else {
			// Play was already requested, so play now.
			play();
		}

		return (true);
	}
	
	/**
	 * Before content is ready this only records the request, which initAudio later fulfils; from
	 * ContentLoading or Paused it starts native playback at once.
	 */
	public void play() {
		if (mState == State.NoContent) {
			mState = State.WillPlayWhenReady;
		} else {
			mState = State.Playing;
			Log.d(TAG,"Will play the video now.");
			NativeVideo.setPlayingStreamingMediaPlayer(true);
		} 
	}
	
	public void pause() {
		mState = State.Paused;
		Log.d(TAG,"Will pause the video.");
		NativeVideo.setPlayingStreamingMediaPlayer(false);
	}

	/**
	 * Stops native playback but leaves mState alone, so onAppResume restarts only a video that was
	 * Playing.
	 */
	public void onAppPause() {
		Log.d(TAG, "Pausing the app.");
		NativeVideo.setPlayingStreamingMediaPlayer(false);		
	}

	public void onAppResume() {
		if (mState == State.Playing) {
			Log.d(TAG, "Resuming the app.");
			NativeVideo.setPlayingStreamingMediaPlayer(true);		
		}
	}
	
	public void saveAppState(Bundle oldInstanceState) {
		oldInstanceState.putFloat(CURRENT_TIME_KEY, NativeVideo.getCurrentTimeSeconds());
		boolean saveIsPlaying = false;
		// WillPlayWhenReady counts as playing, so a pending play request survives recreation.
		switch (mState) {
		default:
			break;
		case Playing:
		case WillPlayWhenReady:
			saveIsPlaying = true;			
			break;
		}
		oldInstanceState.putBoolean(IS_PLAYING_KEY, saveIsPlaying);
	}
	
	public void loadAppState(Bundle newInstanceState) {
		float time = newInstanceState.getFloat(CURRENT_TIME_KEY, 0.0f);
		boolean isPlaying = newInstanceState.getBoolean(IS_PLAYING_KEY, false);
		Log.d(TAG, "Resuming video. Playing? " + isPlaying + "    Time: " + time);
		
		// A video saved at 5.3 s while playing restarts at 4.3 s; one saved at 0.4 s clamps to 0.
		if (isPlaying) {
			// move back one second to start a bit before the pause point
			time = Math.max(time - 1.0f, 0.0f);
		}
		// The time is set before play so playback starts from the restored point.
		NativeVideo.setCurrentTimeSeconds(time);
		if (isPlaying) {
			play();
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags seek the video; the setProgress calls made from onDrawFrame arrive with
		// fromUser false, avoiding a feedback loop. Progress 250 of max 1000 seeks to 0.25.
		if (fromUser) {
			// update the video progress
			NativeVideo.setProgress((float)progress / (float)seekBar.getMax());
		} 
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(TAG,"Start scrubbing...");
		mIsScrubbing = true;
		NativeVideo.setPlayingStreamingMediaPlayer(false);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Playback resumes only when the state is Playing, so a paused video stays paused after
		// scrubbing.
		NativeVideo.setPlayingStreamingMediaPlayer(mState == State.Playing);
		mIsScrubbing = false;
		Log.d(TAG,"Stop scrubbing");
	} 

	/**
	 * Registers this object as both the GL renderer and a surface holder callback before the
	 * native state is set up.
	 */
	protected void initialize() {		
		setRenderer(this);			
		getHolder().addCallback(this);
        reinitialize();
	}
	
	protected void reinitialize() {
		NativeVideo.initialize();
		mState = State.NoContent;
	}
    
    // ***********************************************
    // ********* OVERRIDE METHODS
    // ***********************************************

    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on the GL thread, so native video setup happens where the GL context is current.
		Log.d("SimpleVideoSurfaceView","Width: " + this.getWidth() + "  Height: " + this.getHeight() + "    \tThread id is " + Thread.currentThread().getId());
		NativeVideo.initVideo();
		NativeVideo.setScreenSize(this.getWidth(), this.getHeight());
		Log.d("SimpleVideoSurfaceView","Screen size set.");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d("SimpleVideoSurfaceView","Surface changed. Width: " + this.getWidth() + "  Height: " + this.getHeight() + "    \tThread id is " + Thread.currentThread().getId());
		NativeVideo.setScreenSize(width, height);
        Log.d("SimpleVideoSurfaceView","Screen size set.");
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		NativeVideo.getVideoFrame();
	
		if (mScrubber != null && !mIsScrubbing) {
	    	// With max 1000 and native progress 0.4237 the bar gets 423; the int cast truncates.
	    	int progress = (int)(mScrubber.getMax() * NativeVideo.getProgress());
			mScrubber.setProgress(progress);
	    }
	}
}
