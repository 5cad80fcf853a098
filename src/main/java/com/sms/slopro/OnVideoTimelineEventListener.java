/*
 * Forwards AudioTrack playback-position callbacks to an OnVideoEventListener. When a marker is
 * reached, it asks the native code for the next section's speed, reads whether the track is
 * playing, and passes both values on. A null listener is replaced with a no-op one, so
 * onStateChanged can call mOnEventListener without a null check.
 */
package com.sms.slopro;

import android.media.AudioTrack;
import android.util.Log;

// Define a listener to react to state changes from the audio.
public class OnVideoTimelineEventListener implements AudioTrack.OnPlaybackPositionUpdateListener
{
  protected OnVideoEventListener mOnEventListener;

  public OnVideoTimelineEventListener(OnVideoEventListener onEventListener)
  {
    setOnEventListener(onEventListener);
  }

  public void onStateChanged(boolean isPlaying, float playbackSpeed)
  {
    // Let the on eventListener easily write a listener.
    mOnEventListener.onEvent(isPlaying, playbackSpeed);
  }

  public void setOnEventListener(OnVideoEventListener onEventListener)
  {
    // A null listener installs a do-nothing listener, which keeps mOnEventListener non-null.
    // NativeVideo.initAudio() reaches this path by constructing this class with null.
    if(onEventListener == null) {
      removeOnEventListener();
    } else {
      mOnEventListener = onEventListener;
    }
  };

  public void removeOnEventListener()
  {
    mOnEventListener = new OnVideoEventListener()
    {
      public void onEvent(boolean isPlaying, float speed) {}
    };
  };

  public void onMarkerReached(AudioTrack track)
  {
    float playbackSpeed = NativeVideo.onPlaybackPositionReached();

    // The native call returns -1 on error, so a negative speed is logged and no event is
    // forwarded.
    if(playbackSpeed < 0) {
      // Something went wrong.
      Log.e("OnVideoTimelineMarkerReached","Failed to call the playback position reached event in the native code at playback " + track.getPlaybackHeadPosition());
    } else {
      // Call the on state change listener.
      boolean isPlaying;
      // The playing flag is read from the track's state at callback time, so a paused track
      // reports false.
      if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
        isPlaying = true;
      } else {
        isPlaying = false;
      }

      Log.d("OnVideoTimelineMarkerReached","Playback position callback success. Is playing? " + isPlaying + "    Speed: " + playbackSpeed);
      onStateChanged(isPlaying, playbackSpeed);
    }
  }

  public void onPeriodicNotification(AudioTrack track)
  {
    // Periodic notifications are only logged and never reach the listener.
    Log.d("OnVideoTimelineMarkerReached","The track updated to " + track.getPlaybackHeadPosition() + ". The next event is at " + track.getNotificationMarkerPosition());
  }
}
