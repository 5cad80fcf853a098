/*
 * Maps playback speed modes to rate multipliers, spinner indices and display colors, and recovers
 * a mode from a label or a rate. The fixed modes have constant ratios, while the two
 * high-frame-rate modes derive theirs from NativeVideo.getFrameRate(), so their values depend on
 * the loaded video. Unknown input falls back to Normal, rate 1.0 or opaque white with a logged
 * warning, except getSpeedModeIndex, which returns -1.
 */
package com.sms.slopro;

import android.graphics.Color;
import android.util.Log;

import java.util.Locale;

public class SloProConstants {

	// Playback speed modes, in the order of the speed selection indices.
	public enum SpeedMode {
		Normal,
		Slow,
		Slower,
		Slowest,
		Fast,
		Faster,
		Fastest,
		Slow500fps,
		Slow1000fps
	};
	
	/**
	 * Counts the enum constants, nine here.
	 */
	public static final int NUMBER_OF_SPEED_MODES = SpeedMode.values().length;
	public static final SpeedMode DEFAULT_SPEED_CHANGE = SpeedMode.Slow;
	
	/**
	 * A ratio below 1 slows playback; for a 30 fps video Slow500fps gives 30 / 500 = 0.06 and
	 * Slow1000fps gives 0.03.
	 */
	public static double getPlaybackRate(SpeedMode speed) {
		double speedRatio = 0;

		switch (speed) {
		default:
			Log.w("SloMoConstants","No speed defined for " + speed);
			speedRatio = 1.0;
			break;
		case Normal:
			speedRatio = 1.0;
			break;
		case Fast:
			speedRatio = 4.0 / 3.0;
			break;
		case Faster:
			speedRatio = 2.0;
			break;
		case Fastest:
			speedRatio = 4.0;
			break;
		case Slow:
			speedRatio = 0.5;
			break;
		case Slower:
			speedRatio = 0.4;
			break;
		case Slowest:
			speedRatio = 0.25;
			break;
		case Slow500fps:
			speedRatio = NativeVideo.getFrameRate() / 500.0f;
			break;
		case Slow1000fps:
			speedRatio = NativeVideo.getFrameRate() / 1000.0f;
			break;
		}
		
		return (speedRatio);
	}
	
	/**
	 * Indices follow the enum's declaration order, and getSpeedMode(int) is the inverse mapping; a
	 * new mode needs both switches updated.
	 */
	public static int getSpeedModeIndex(SpeedMode speed) {
		int index = -1;

		switch (speed) {
		default:
			Log.w("SloMoConstants","No index defined for speed " + speed);
			break;
		case Normal:
			index = 0;
			break;
		case Slow:
			index = 1;
			break;
		case Slower:
			index = 2;
			break;
		case Slowest:
			index = 3;
			break;	
		case Fast:
			index = 4;
			break;
		case Faster:
			index = 5;
			break;
		case Fastest:
			index = 6;
			break;
		case Slow500fps:
			index = 7;
			break;
		case Slow1000fps:
			index = 8;
			break;
		}
		
		return (index);
	}
	
	
	/**
	 * Out-of-range indices such as -1 or 9 yield Normal.
	 */
	public static SpeedMode getSpeedMode(int index) {
		SpeedMode speed = SpeedMode.Normal;

		switch (index) {
		default:
			Log.w("SloMoConstants","No speed defined for " + index + ". Returning the normal playback speed.");
			speed = SpeedMode.Normal;
			break;
		case 0:
			speed = SpeedMode.Normal;
			break;
		case 1:	
			speed = SpeedMode.Slow;
			break;
		case 2:
			speed = SpeedMode.Slower;
			break;
		case 3:
			speed = SpeedMode.Slowest;
			break;
		case 4:
			speed = SpeedMode.Fast;
			break;
		case 5:	
			speed = SpeedMode.Faster;
			break;
		case 6:
			speed = SpeedMode.Fastest;
			break;
		case 7:	
			speed = SpeedMode.Slow500fps;
			break;
		case 8:
			speed = SpeedMode.Slow1000fps;
			break;
		}
		
		return (speed);
	}
	
	/**
	 * Colors are ARGB; within each family the alpha rises with strength, from 0xcc through 0xd8 to
	 * 0xe5, while Normal is white at alpha 0x40.
	 */
	public static int getSpeedColor(SpeedMode speed) {
		int color = 0;

		switch (speed) {
		default:
			Log.w("TimelineView","No color defined for speed " + speed);
			color = 0xffffffff;
			break;
		case Normal:
			color = Color.argb(0x40, 0xff, 0xff, 0xff);
			break;
		case Slow:
			color = Color.argb(0xcc, 0xED, 0x1c, 0x23);
			break;
		case Slower:
			color = Color.argb(0xd8, 0xED, 0x1c, 0x23);
			break;
		case Slowest:
			color = Color.argb(0xe5, 0xED, 0x1c, 0x23);
			break;
		case Fast:
			color = Color.argb(0xcc, 0x00, 0xAD, 0xEF);
			break;
		case Faster:
			color = Color.argb(0xd8, 0x00, 0xAD, 0xEF);
			break;
		case Fastest:
			color = Color.argb(0xe5, 0x00, 0xAD, 0xEF);
			break;
		case Slow500fps:
			color = Color.argb(0xe5, 0xF4, 0x7F, 0x28);
			break;
		case Slow1000fps:
			color = Color.argb(0xf2, 0xF4, 0x7F, 0x28);
			break;
		}
		
		return (color);		
	}
	
	public static SpeedMode getSpeedMode(String displayText) {
		
		// Lowercasing with Locale.US keeps the matches independent of the device locale.
		String standardizedText = displayText.toLowerCase(Locale.US);
		SpeedMode speedMode = SpeedMode.Normal;

		// "slower" and "slowest" both contain "slow", so they are tested inside this branch;
		// labels without any speed word fall through to the digit checks.
		if (standardizedText.contains("slow")) {
			if (standardizedText.contains("slower")) {
				speedMode = SpeedMode.Slower;
			} else if (standardizedText.contains("slowest")) {
				speedMode = SpeedMode.Slowest;
			} else {
				speedMode = SpeedMode.Slow;
			}
		} else if (standardizedText.contains("fast")) {
			if (standardizedText.contains("faster")) {
				speedMode = SpeedMode.Faster;
			} else if (standardizedText.contains("fastest")) {
				speedMode = SpeedMode.Fastest;
			} else {
				speedMode = SpeedMode.Fast;
			}
		} else if (standardizedText.contains("00") 
				&& standardizedText.contains("500")) {
			speedMode = SpeedMode.Slow500fps;	
		} else if (standardizedText.contains("00") 
				&& standardizedText.contains("1000")) {
			speedMode = SpeedMode.Slow1000fps;	
		} else if (standardizedText.contains("normal")) {
			speedMode = SpeedMode.Normal;				
		} else {
			Log.w("SloProConstants", "Could not find the speed mode for " + displayText + ". Using the normal speed.");
		}
		
		return (speedMode);
	}
	
	// Maps a playback rate to the matching speed mode.
	public static SpeedMode getSpeedMode(float playbackRate) {
		SpeedMode speedMode = SpeedMode.Normal;
		
		// For a 30 fps video the cut is 30 / 500 = 0.06, so a rate of 0.03 maps to Slow1000fps and
		// 0.1 to Slow500fps; the exact ratios 0.25, 0.4 and 0.5 map back to Slowest, Slower and
		// Slow.
		if (playbackRate < 1.0f) {
			if (playbackRate < 0.25f) {
				if (playbackRate < NativeVideo.getFrameRate() / 500.0f) {
					speedMode = SpeedMode.Slow1000fps;
				} else {
					speedMode = SpeedMode.Slow500fps;
				}
			} else if (playbackRate < 0.4) {
				speedMode = SpeedMode.Slowest;				
			} else if (playbackRate < 0.5) {
				speedMode = SpeedMode.Slower;
			} else {
				speedMode = SpeedMode.Slow;
			}
		} else {
			if (playbackRate < 2.0f) {
				// This cut sits just below 4/3, so the Fast ratio 4.0 / 3.0 maps back to Fast,
				// while 2.0 and 4.0 reach Faster and Fastest.
				if (playbackRate < 1.3332333333333333) {
					speedMode = SpeedMode.Normal;
				} else {
					speedMode = SpeedMode.Fast;
				}
			} else if (playbackRate < 4.0f) {
				speedMode = SpeedMode.Faster;
			} else {
				speedMode = SpeedMode.Fastest;
			}
		}
		
		return (speedMode);
	}
	
}
