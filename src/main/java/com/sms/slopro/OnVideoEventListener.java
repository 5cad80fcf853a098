package com.sms.slopro;

/**
 * Use a listener to respond to video events such as state changes.
 */

public interface OnVideoEventListener
{
  /**
   * Let the app know about a state change.
   * @param  isPlaying   Is the video playing?
   * @param  speed       The current video speed.
   */
  public void onEvent(boolean isPlaying, float speed);
}
