package com.sms.slopro;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a wrapper for creating an in and out time on a timeline,
 * and changing/detecting the speed throughout the timeline.
 *
 * The clip in/out times, the clip in speed and the speed changes are kept in
 * Java member variables that mirror the native code's timeline. Every setter
 * updates both the member variables and the native timeline, while the getters
 * only read the member variables.
 * The data can be written to a file with {@code saveData} and read back with
 * {@code openData}.
 */
public class TimelineData
{
	/**
	 * Number of bytes in a double, so each time is stored as 8 bytes in ByteBuffer's default
	 * big-endian order.
	 */
	protected static final int DoubleByteSize = Double.SIZE/8;
	/**
	 * Two progress values closer than this are treated as the same point when matching speed
	 * changes to a position.
	 */
	protected static final double PROGRESS_TOLERANCE = 0.011111111111111112;

	protected double mClipInTimeProgress;
	protected double mClipOutTimeProgress;
	protected SloProConstants.SpeedMode mClipInSpeed;
	/**
	 * Kept in ascending time order. The before/after searches and setClipIn's early break depend
	 * on it. Each entry owns one native speed change, which is removed through destroy().
	 */
	protected List<SpeedChange> mSpeedChanges;

	/**
	 * Whenever anything changes, it calls this callback if it is not null.
	 */
	protected OnTimelineDataChanged mOnTimelineDataChanged = null;

	public TimelineData()
	{
		mSpeedChanges = new ArrayList<SpeedChange>();
		init();
	}

	public boolean destroy()
	{
		boolean worked;
		// The Java state is only cleared when the native timeline was actually removed. On failure
		// the list and the callback are kept.
		if (NativeVideo.destroyTimeline())
		{
			mSpeedChanges.clear();
			mOnTimelineDataChanged = null;
			worked = true;
		}
		else
		{
			Log.e("TimelineData","Failed to delete the timeline in the native code.");
			worked = false;
		}
		return worked;
	}

	//////////////
	//// Files
	//////////////

	/**
	 * Updates the file associated with this timeline to reflect the current
	 * data of this timeline.
	 *
	 * @param context The context to open the file in.
	 * @param filename The name of the file to save in.
	 * @return Whether the data was saved.
	 */
	public boolean saveData(Context context, String filename)
	{
		boolean worked;
		FileOutputStream fos = null;

		// Fix any un-needed changes from the user.
		fixSpeedChanges();

		try
		{
			// Open the file stream.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

			// Write the file version will always be the first byte.
			fos.write(SAVE_FILE_VERSION);

			// Write the data from this instance.
			write(fos, getClipInTimeProgress());
			write(fos, getClipOutTimeProgress());
			write(fos, getClipInSpeed());
			// The number of speed changes is written as a single byte.
			int speed_changes_length = mSpeedChanges.size();
			fos.write(speed_changes_length);
			for (SpeedChange change : mSpeedChanges)
			{
				write(fos, change.getTime());
				write(fos, change.getSpeed());
			}
			worked = true;
			Log.d("TimelineData", "Saved the timeline to " + filename);
		}
		catch (FileNotFoundException e)
		{
			Log.e("TimelineData", "Could not find the timeline data file " + filename + " to save.", e);
			worked = false;
		}
		catch (IOException e)
		{
			Log.e("TimelineData", "IO error in writing timeline data to file " + filename + ".", e);
			worked = false;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					Log.e("TimelineData", "Error closing the file " + filename + ".", e);
				}
			}
		}

		return worked;
	}

	/**
	 * Opens the saved timeline data of a file and loads it into a new timeline,
	 * or creates a new timeline with default settings if there is no such file.
	 *
	 * @param context The context in which to open the file.
	 * @param filename The name of the file to open. (Does not need to exist yet.)
	 * @return The timeline data as a new TimelineData instance.
	 */
	public static TimelineData openData(Context context, String filename)
	{
		TimelineData td = new TimelineData();
		if (!doesFileExist(context,filename))
		{
			Log.d("TimelineData","No data saved for the timeline "+filename);

			// No saved data, so start with the default speed change.
			td.setClipInSpeed(SloProConstants.DEFAULT_SPEED_CHANGE);
		}
		else
		{
			FileInputStream fis = null;
			try
			{
				// Open the file.
				fis = context.openFileInput(filename);

				int version = fis.read();
				// Files with an unknown version, or with an empty first byte (-1), are left at the
				// default timeline. Note that this path keeps the clip in speed Normal rather than
				// using the default speed change.
				if (version == SAVE_FILE_VERSION)
				{
					// Read errors part way through leave td partly loaded. The exception is caught
					// below and td is still returned.
					openData(fis,td);
				}

				Log.d("TimelineData", "Opened the timeline data " + filename);
			}
			catch (FileNotFoundException e)
			{
				Log.e("TimelineData", "Could not find the timeline data file " + filename + " to open.", e);
			}
			catch (IOException e)
			{
				Log.e("TimelineData", "IO error in reading timeline data of file " + filename + ".", e);
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						Log.e("TimelineData", "Error closing the file " + filename + ".", e);
					}
				}
			}
		}

		return td;
	}

	////////////////
	/// Clip In
	////////////////

	/**
	 * Set the current time to the clip in.
	 *
	 * See also {@code setClipIn(double)}.
	 */
	public void setClipIn()
	{
		setClipIn(NativeVideo.getProgress());
	}

	/**
	 * Sets the in time to the given time. Speed changes at or before the new
	 * in time are removed, and the clip in speed takes the speed of the last of them.
	 *
	 * @param time_progress The time as a progress to set the in value to.
	 */
	public void setClipIn(double time_progress)
	{
		// Past the clip out, only values above 1.0 are clamped to the clip out. Values in range
		// that lie after the clip out are ignored.
		if (mClipOutTimeProgress < time_progress)
		{
			// Above the whole range the clip in is limited to the clip out.
			if (1.0 < time_progress)
			{
				Log.w("TimelineData", "Clip in at " + time_progress + " is out of range. Setting to " + mClipOutTimeProgress);
				time_progress = mClipOutTimeProgress;
			}
			else
			{
				Log.d("TimelineData", "Clip in at " + time_progress + " is after the clip out. No action taken.");
				return;
			}
		}
		else if (0.0 > time_progress )
		{
			Log.w("TimelineData", "Clip in at " + time_progress + " is below range. No action taken.");
			return;
		}
		mClipInTimeProgress = time_progress;

		// Set the native value.
		NativeVideo.setClipInTime(mClipInTimeProgress);

		// Remove all changes up to the new clip in time.
		for (Iterator<SpeedChange> iter = mSpeedChanges.iterator(); iter.hasNext();)
		{
			SpeedChange change = iter.next();
			assert change != null;
			// The list is sorted, so the first change after the new in time ends the loop.
			if (change.getTime() > time_progress)
			{
				break;
			}
			else
			{
				// Set the clip in speed to the speed of the time we are skipping.
				setClipInSpeed(change.getSpeed());
				change.destroy();
				iter.remove();
			}
		}

		onChange();
	}

	/**
	 * Get the time progress of the in point.
	 *
	 * @return The percent from the beginning where timeline is clipped.
	 */
	public double getClipInTimeProgress()
	{
		return mClipInTimeProgress;
	}

	/**
	 * Set the speed mode of the in time on this timeline.
	 *
	 * @param speed The speed mode to change the clipped timeline data to.
	 */
	public void setClipInSpeed(SloProConstants.SpeedMode speed)
	{
		mClipInSpeed = speed;
		NativeVideo.setClipInSpeed(mClipInSpeed);
		onChange();
	}

	/**
	 * Return the speed mode of the in time on this timeline.
	 *
	 * @return The speed mode at the clip in.
	 */
	public SloProConstants.SpeedMode getClipInSpeed()
	{
		return mClipInSpeed;
	}

	/////////////////
	/// Clip Out
	/////////////////

	/**
	 * Set the timeline out value to be the current time.
	 *
	 * See also {@code setClipOut(double)}.
	 */
	public void setClipOut()
	{
		setClipOut(NativeVideo.getProgress());
	}

	/**
	 * Set the timeline out value to be the value given.
	 *
	 * A value before the in time is ignored, unless it is below the whole range,
	 * in which case the out time is set to the in time. Speed changes after the
	 * new out time are deleted.
	 *
	 * @param time_progress The time as a progress to set the out value to.
	 */
	public void setClipOut(double time_progress)
	{
		// Make sure the time is greater than the in time, and it is in 0 to 1 range.
		if (time_progress < mClipInTimeProgress)
		{
			// Only a negative value is clamped, down to the clip in. A value between 0 and the
			// clip in is ignored.
			if (0.0 > time_progress)
			{
				Log.w("TimelineData", "Clip out at " + time_progress + " is below range. Setting to " + mClipInTimeProgress);
				time_progress = mClipInTimeProgress;
			}
			else
			{
				Log.d("TimelineData", "Clip out at " + time_progress + " is before the clip in. No action taken.");
				return;
			}
		}
		else if (1.0 < time_progress)
		{
			Log.w("TimelineData", "Clip out at " + time_progress + " is above range. No action taken.");
			return;
		}
		mClipOutTimeProgress = time_progress;
		// Set the data on the native timeline.
		NativeVideo.setClipOutTime(mClipOutTimeProgress);

		// Delete any speed changes after the new clip out time.
		for (Iterator<SpeedChange> iter = mSpeedChanges.iterator(); iter.hasNext();)
		{
			SpeedChange change = iter.next();
			assert change != null;
			// The whole list is scanned, without an early break, and each later change is removed
			// from the native timeline too.
			if (change.getTime() > time_progress)
			{
				change.destroy();
				iter.remove();
			}
		}

		onChange();
	}

	/**
	 * Get the time progress of the out point.
	 *
	 * @return The percent from the beginning where timeline is clipped.
	 */
	public double getClipOutTimeProgress()
	{
		return mClipOutTimeProgress;
	}

	//////////////////////////////////
	/// Speed Changes in the Middle  /
	//////////////////////////////////

	public int getNumberOfSpeedChanges()
	{
		return mSpeedChanges.size();
	}

	////// Setting in Points

	/**
	 * Set the current timeline position as a slo-in point.
	 *
	 * See also {@code setSloIn(double)}.
	 */
	public void setSloIn()
	{
		setSloIn(NativeVideo.getProgress());
	}

	/**
	 * Set a slo-in point at some position.
	 *
	 * @param position The position to set as a slo-in.
	 */
	public void setSloIn(double position)
	{
		// The given position must be less than or equal to the out point.
		if (mClipOutTimeProgress < position)
		{
			Log.w("TimelineData", "Slo in at " + position + " is after the clip out " + mClipOutTimeProgress + ". No action taken.");
			return;
		}

		// First try to get the change at the position.
		SpeedChange change_start = null;
		// A position within the tolerance just after the clip in is snapped to the clip in. The
		// clip in speed is then used instead of adding a change.
		if (position < (mClipInTimeProgress + PROGRESS_TOLERANCE))
		{
			// If the position is before or near the start, set the position
			// to the start in order to use the in point.
			position = mClipInTimeProgress;
		}
		else
		{
			change_start = getSpeedChangeBefore(position, SpeedChangeKind.Either);
		}

		// No change lies before the position, so the clip in speed decides what to do.
		if (change_start == null)
		{
			if (mClipInSpeed == SloProConstants.SpeedMode.Normal)
			{
				// With a Normal start, the next modified section is either pulled back to the
				// position or taken over by the clip in.
				change_start = getSpeedChangeAfter(position, SpeedChangeKind.ModifiedSpeed);
				if (change_start == null)
				{
					if (position < (mClipInTimeProgress + PROGRESS_TOLERANCE))
					{
						setClipInSpeed(SloProConstants.DEFAULT_SPEED_CHANGE);
					}
					else
					{
						// Insert a new change at the beginning.
						insertSpeedChangeFront(position, SloProConstants.DEFAULT_SPEED_CHANGE);
					}
				}
				else
				{
					if (position < (mClipInTimeProgress + PROGRESS_TOLERANCE))
					{
						setClipInSpeed(change_start.getSpeed());
						change_start.destroy();
						mSpeedChanges.remove(change_start);
					}
					else
					{
						// Otherwise, move the following change to the given slo in position.
						change_start.setTime(position);
					}
				}
			}
			else
			{
				// A modified clip in moves its speed to a new change at the position. This only
				// happens when the position is clearly after the clip in; otherwise nothing
				// changes.
				if (position > (mClipInTimeProgress + PROGRESS_TOLERANCE))
				{
					// Insert a new change at the beginning with the in speed.
					insertSpeedChangeFront(position, mClipInSpeed);
					// Set the in speed back to normal.
					setClipInSpeed(SloProConstants.SpeedMode.Normal);
				}
			}
		}
		// If the selected change is normal, change it to the slo or fast mode
		// instead of creating a new change.
		else if (change_start.getSpeed() == SloProConstants.SpeedMode.Normal)
		{
			// The position sits on a slo out, so that point turns into a slo in. It takes over the
			// following section's speed, and the following change is merged away.
			if (change_start.isNearTime(position))
			{
				// It was on the slo out. Take the speed of the following change instead.
				SpeedChange change_end = getSpeedChangeAfter(change_start.getTime(),0.0, SpeedChangeKind.Either);
				if (change_end == null)
				{
					change_start.setSpeed(SloProConstants.DEFAULT_SPEED_CHANGE);
				}
				else
				{
					change_start.setSpeed(change_end.getSpeed());
					change_end.destroy();
					mSpeedChanges.remove(change_end);
				}
			}
			else
			{
				setSloInFollowing(position);
			}
		}
		else
		{
			// The selected change had a non-normal speed.
			// If the user had selected the same position, do nothing.
			if (change_start.isNearTime(position))
				return;

			// The speed just before the change decides between moving the section start and
			// splitting the section at the position.
			if (getSpeed(change_start.getTime() - PROGRESS_TOLERANCE) == SloProConstants.SpeedMode.Normal)
			{
				// The speed before the change is normal.
				// Move the start of the modified section to the position.
				change_start.setTime(position);
			}
			else
			{
				// Make the change normal and start its speed at the position.
				insertSpeedChangeAfter(change_start,position,change_start.getSpeed());
				change_start.setSpeed(SloProConstants.SpeedMode.Normal);
			}
		}
		onChange();
	}

	public double getSloInTimeProgress()
	{
		return getSloInTimeProgress(NativeVideo.getProgress());
	}

	public double getSloInTimeProgressAtSpeedChange(int indx)
	{
		// Throws IndexOutOfBoundsException for an index outside the list.
		return mSpeedChanges.get(indx).getTime();
	}

	/**
	 * Get the close slo-in position from a specific position in the timeline.
	 *
	 * @param position Where to find the start of a slo-in section.
	 * @return The time progress of the slo-in position.
	 */
	public double getSloInTimeProgress(double position)
	{
		// With no modified change before the position, the section is taken to start at the clip
		// in.
		SpeedChange change = getSpeedChangeBefore(position, SpeedChangeKind.ModifiedSpeed);
		if (change == null)
		{
			return getClipInTimeProgress();
		}
		else
		{
			return change.getTime();
		}
	}

	//////// Setting out points.

	public void setSloOut()
	{
		setSloOut(NativeVideo.getProgress());
	}

	/**
	 * Set a slo out point, where the modified speed returns to normal.
	 *
	 * @param position Where to set the slo out point.
	 */
	public void setSloOut(double position)
	{
		// Must be after the in point.
		if (position < mClipInTimeProgress)
		{
			Log.w("TimelineData", "Slo out at " + position + " is before the start " + mClipInTimeProgress + ". No action taken.");
			return;
		}

		// Compare to any speed changes before it.
		SpeedChange change_end = getSpeedChangeBefore(position,SpeedChangeKind.Either);

		// Within the tolerance of the clip out, the slo out falls on the clip end itself.
		if (mClipOutTimeProgress - PROGRESS_TOLERANCE < position)
		{
			// We are at the end of the clip.
			if (change_end == null)
			{
				// Without any speed changes, a normal clip in speed becomes modified.
				if (mClipInSpeed != SloProConstants.SpeedMode.Normal)
					return;
				else
					setClipInSpeed(SloProConstants.DEFAULT_SPEED_CHANGE);
			}
			else
			{
				// There is a speed change. If it is a slo out, move it to the end.
				if (change_end.getSpeed() == SloProConstants.SpeedMode.Normal )
					change_end.setTime(mClipOutTimeProgress);
				else
					return;
			}
		}
		else if (change_end == null)
		{
			// There are no changes before the position. Check the clip in value.
			if (mClipInSpeed == SloProConstants.SpeedMode.Normal)
			{
				// There's no slo section. Modify the speed from the clip in
				// up to the position.
				setClipInSpeed(SloProConstants.DEFAULT_SPEED_CHANGE);
				// A Normal change is added at the front, so the section from the clip in up to the
				// position gets the default modified speed.
				insertSpeedChangeFront(position,SloProConstants.SpeedMode.Normal);
			}
			else
			{
				setSloOutFollowing(position);
			}
		}
		// A change was found.
		else if (change_end.getSpeed() == SloProConstants.SpeedMode.Normal)
		{
			// Check if the new slo out time is too similar.
			if (change_end.isNearTime(position))
				return;

			// The change was a slo out. Just move it.
			change_end.setTime(position);
		}
		else if (change_end.isNearTime(position))
		{
			// The change was a slo or fast in at the position.
			// Check for the normal change before it.
			SpeedChange change_begin = getSpeedChangeBefore(change_end.getTime(),0.0,SpeedChangeKind.UnmodifiedSpeed);

			// If there was none, decide by the clip in value.
			if (change_begin == null)
			{
				if (mClipInSpeed == SloProConstants.SpeedMode.Normal)
					setClipInSpeed(SloProConstants.DEFAULT_SPEED_CHANGE);
			}
			else if (change_begin.getSpeed() == SloProConstants.SpeedMode.Normal)
			{
				// The slo out before it is no longer needed. Delete it.
				change_begin.destroy();
				mSpeedChanges.remove(change_begin);
			}
		}
		else
		{
			// Otherwise it is inside a modified section.
			setSloOutFollowing(position);
		}
		onChange();
	}

	/**
	 * Get the time of the next return to normal speed from the current position.
	 *
	 * @return The time progress of the next slo-out.
	 */
	public double getSloOutTimeProgress()
	{
		return getSloOutTimeProgress(NativeVideo.getProgress());
	}

	public double getSloOutTimeProgressAtSpeedChange(int indx)
	{
		// The section at indx ends where the next change starts, or at the clip out after the last
		// change.
		if (indx+1 >= mSpeedChanges.size())
			return mClipOutTimeProgress;
		else
			return mSpeedChanges.get(indx+1).getTime();
	}

	/**
	 * Get the time of the next return to normal speed.
	 *
	 * @param position The position to find the next out point from.
	 * @return The time progress of the next slo-out.
	 */
	public double getSloOutTimeProgress(double position)
	{
		// With no return to normal after the position, the section runs to the clip out.
		SpeedChange change = getSpeedChangeAfter(position,SpeedChangeKind.UnmodifiedSpeed);

		if (change == null)
		{
			return mClipOutTimeProgress;
		}
		else
		{
			return change.getTime();
		}
	}

	//////////////////
	// Set Speeds
	//////////////////

	/**
	 * Set the speed from the position until the next speed change.
	 *
	 * @param speed The speed to change to.
	 */
	public void setSpeed(SloProConstants.SpeedMode speed)
	{
		setSpeed(NativeVideo.getProgress(), speed);
	}

	/**
	 * Set the recorded change at a given time to a given speed.
	 *
	 * @param position The progress at which to set the speed.
	 * @param speed The speed to change the speed change in the timeline to.
	 */
	public void setSpeed(double position, SloProConstants.SpeedMode speed)
	{
		// Try to get a slo change, since this is how a speed is detected.
		SpeedChange speed_change = getSpeedChangeBefore(position,SpeedChangeKind.ModifiedSpeed);
		if (speed_change == null)
		{
			// There are no speed changes so we need to check the in point.
			if( mClipInSpeed == SloProConstants.SpeedMode.Normal )
			{
				// There was no speed change and no in point. Don't do anything.
				return;
			}
			else
			{
				// Change the speed of the in point.
				setClipInSpeed(speed);
			}
		}
		else
		{
			if( speed_change.getSpeed() == SloProConstants.SpeedMode.Normal )
			{
				// The speed is normal there. Don't do anything.
				return;
			}
			else
			{
				// Otherwise just change the speed change.
				speed_change.setSpeed(speed);
			}
		}

		onChange();
	}

	public SloProConstants.SpeedMode getSpeed()
	{
		return getSpeed(NativeVideo.getProgress());
	}

	public SloProConstants.SpeedMode getSpeed(int indx)
	{
		return mSpeedChanges.get(indx).getSpeed();
	}

	/**
	 * Get the recorded speed at a position in the timeline.
	 *
	 * @param position The position in the timeline.
	 * @return The speed mode at the position.
	 */
	public SloProConstants.SpeedMode getSpeed(double position)
	{
		SpeedChange speed_change = getSpeedChangeBefore(position,SpeedChangeKind.ModifiedSpeed);

		// If there was no speed change, use the clip in speed.
		if( speed_change == null )
		{
			return mClipInSpeed;
		}
		else
		{
			return speed_change.getSpeed();
		}
	}

	public SloProConstants.SpeedMode getLastSpeedModification()
	{
		return getLastSpeedModification(NativeVideo.getProgress());
	}

	/**
	 * Return the last modified speed mode at or before a position in this timeline.
	 *
	 * @param position The position in the timeline.
	 * @return The previous speed mode.
	 */
	public SloProConstants.SpeedMode getLastSpeedModification(double position)
	{

		// getSpeedChangeBefore(ModifiedSpeed) can still return a Normal change lying before the
		// window. So the loop walks back, with no tolerance, until it finds a modified one.
		SloProConstants.SpeedMode last_fast_speed = SloProConstants.SpeedMode.Normal;
		// Search back through the speed changes for a modified speed.
		SpeedChange speed_change = getSpeedChangeBefore(position,SpeedChangeKind.ModifiedSpeed);
		while ( speed_change != null )
		{
			if (speed_change.getSpeed() != SloProConstants.SpeedMode.Normal)
			{
				last_fast_speed = speed_change.getSpeed();
				break;
			}

			// Find the previous element.
			speed_change = getSpeedChangeBefore(speed_change.getTime(),0.0,SpeedChangeKind.ModifiedSpeed);
		}
		// Running off the front of the list falls back to the clip in speed, which may itself be
		// Normal.
		if( speed_change == null )
		{
			last_fast_speed = mClipInSpeed;
		}
		return last_fast_speed;
	}

	public double getPlaybackRate(int indx)
	{
		return SloProConstants.getPlaybackRate(getSpeed(indx));
	}

	////////////////
	/// Misc
	////////////////

	/**
	 * Check whether a speed modification has been made at the current position.
	 *
	 * @return Whether the timeline has a speed modification at the current progress of the video.
	 */
	public boolean isThereASpeedModification()
	{
		return isThereASpeedModification(NativeVideo.getProgress());
	}

	/**
	 * Use a speed change to figure a speed mode for a period, and if it's not normal
	 * then we have an indicator that the speed was changed by the user here.
	 *
	 * @param position The position in the video.
	 *
	 * @return Whether the timeline has a speed modification at the given progress of the video.
	 */
	public boolean isThereASpeedModification(double position)
	{
		// The mode that will be detected from the timeline.
		SloProConstants.SpeedMode mode;

		// Positions outside the clip range never count as modified.
		if (position < mClipInTimeProgress || mClipOutTimeProgress < position)
		{
			Log.d("TimelineData", "There is no speed modification at " + position + " because that is out of the range, " + mClipInTimeProgress + " to " + mClipOutTimeProgress + ". Returning false.");
			mode = SloProConstants.SpeedMode.Normal;
		}
		else
		{
			SpeedChange change = getSpeedChangeBefore(position, SpeedChangeKind.ModifiedSpeed);
			if (change == null)
			{
				mode = mClipInSpeed;
			}
			else
			{
				mode = change.getSpeed();
			}
		}

		return (mode != SloProConstants.SpeedMode.Normal);
	}

	/**
	 * Deletes the speed modification at the current position.
	 */
	public void deleteSpeedModification()
	{
		deleteSpeedModification(NativeVideo.getProgress());
	}

	/**
	 * Deletes the speed modification at the given position from the timeline,
	 * and unites the sections with the surrounding sections.
	 *
	 * @param position The position to get the mode from.
	 */
	public void deleteSpeedModification(double position)
	{
		// Make sure the position is within the timeline values.
		// If it isn't then we can't delete a speed since there would be none.
		if (position < mClipInTimeProgress || mClipOutTimeProgress < position)
		{
			Log.w("TimelineData", "Tried to delete speed modification at " + position + " failed because it is out of the range, " + mClipInTimeProgress + " to " + mClipOutTimeProgress + ". No action taken.");
			return;
		}

		SloProConstants.SpeedMode speed_setting = SloProConstants.SpeedMode.Normal;
		// Find the position where there is a speed change.
		SpeedChange change = getSpeedChangeBefore(position,SpeedChangeKind.ModifiedSpeed);
		if( change == null )
		{
			// There is nothing before, so set the in point to normal.
			setClipInSpeed(speed_setting);
		}
		else
		{
			// From here position is the change's own time, so the follow-up search starts at that
			// change.
			position = change.getTime();
			// There is a speed change. We either delete it or switch it to be normal.

			// Get the speed change before it.
			SpeedChange change_before = getSpeedChangeBefore(change.getTime(),0.0,SpeedChangeKind.UnmodifiedSpeed);

			// If the speed before is normal, the change is not needed any more.
			if( change_before != change &&
					((change_before == null && getClipInSpeed() == SloProConstants.SpeedMode.Normal) ||
							(change_before != null && change_before.getSpeed() == SloProConstants.SpeedMode.Normal)))
			{
				change.destroy();
				mSpeedChanges.remove(change);
			}
			else
			{
				// Otherwise switch the change to normal speed.
				change.setSpeed(speed_setting);
			}
		}

		// Now see if the normal change after needs to be deleted.
		SpeedChange element_after = getSpeedChangeAfter(position,0.0,SpeedChangeKind.Either);
		if (element_after != null && element_after.getSpeed() == SloProConstants.SpeedMode.Normal)
		{
			element_after.destroy();
			mSpeedChanges.remove(element_after);
		}
		onChange();
	}

	//////////////////
	// Action Listener
	//////////////////

	public void setOnTimlineDataChanged( OnTimelineDataChanged handler)
	{
		mOnTimelineDataChanged = handler;
	}

	//////////////////
	/// Helper functions
	//////////////////

	/**
	 * Remove any speed changes that shouldn't exist.
	 *
	 * This will:
	 * 	- Delete normal speed changes that follow a normal speed, since they
	 * 		don't change anything.
	 */
	public void fixSpeedChanges()
	{
		// Walks the changes in order and compares each one with the speed in force before it,
		// starting from the clip in speed.
		SloProConstants.SpeedMode last_speed = getClipInSpeed();
		Iterator<SpeedChange> iterator = mSpeedChanges.iterator();
		while(iterator.hasNext())
		{
			SpeedChange change = iterator.next();
			SloProConstants.SpeedMode next_speed = change.getSpeed();
			// Repeated modified speeds are only logged and kept. Only a Normal change after a
			// Normal speed is removed, both from the list and from native code.
			if (last_speed == next_speed)
			{
				// There was no speed change there.
				Log.w("TimelineData","There was no speed change at "+change.getTime()+".");
				if (next_speed == SloProConstants.SpeedMode.Normal)
				{
					Log.w("TimelineData", "Speed 'change' was normal. Deleting the SpeedChange object.");
					change.destroy();
					iterator.remove();
				}
			}
			last_speed = next_speed;
		}
	}

	/////////
	/// Private Functions
	/////////

	protected void init()
	{
		// Initialize the variables.
		SloProConstants.SpeedMode speed = SloProConstants.SpeedMode.Normal;
		// The native timeline is created before the Java fields are set, so both start from the
		// same state: the full 0..1 range at Normal speed.
		NativeVideo.initTimeline(0.0, 1.0, speed);
		mClipInTimeProgress = 0.0;
		mClipOutTimeProgress = 1.0;
		mClipInSpeed = speed;
	}

	/**
	 * When the timeline data is changed, this should be called.
	 *
	 * It notifies the callback if one has been set.
	 */
	protected void onChange()
	{
		// Every change runs the callback on the caller's thread. Inside setClipIn it can fire more
		// than once, because setClipInSpeed also calls it.
		if (mOnTimelineDataChanged != null) mOnTimelineDataChanged.onChange(this);
	}

	/**
	 * Get the speed change before a time.
	 *
	 * @param time The time to find what comes before it.
	 * @param speed_value_kind The kind of speed change preferred at the time itself.
	 * @return The speed change right before the given time, taking into account
	 * the progress tolerance, or null if the time is before all changes.
	 */
	protected SpeedChange getSpeedChangeBefore(double time, SpeedChangeKind speed_value_kind)
	{
		return getSpeedChangeBefore(time,PROGRESS_TOLERANCE,speed_value_kind);
	}

	/**
	 * Get the speed change before a time.
	 *
	 * @param time The time to find what comes before it.
	 * @param tollerance Unused; the progress tolerance is always applied.
	 * @param speed_value_kind The kind of speed change preferred at the time itself.
	 * @return The speed change right before the given time, taking into account
	 * the progress tolerance, or null if the time is before all changes.
	 */
	protected SpeedChange getSpeedChangeBefore(double time, double tollerance, SpeedChangeKind speed_value_kind)
	{
		SpeedChange to_return = null;
		for (SpeedChange change : mSpeedChanges)
		{
			// A change strictly before the window around the time always becomes the candidate.
			// Because the list is walked in order, the last such change wins, so this relies on
			// mSpeedChanges being sorted by time.
			if (change.getTime() < time - PROGRESS_TOLERANCE)
			{
				to_return = change;
			}
			else
			{
				// A change near the time is only used if it is of the preferred kind.
				if ((speed_value_kind == SpeedChangeKind.ModifiedSpeed &&
						change.getSpeed() == SloProConstants.SpeedMode.Normal) ||
						(speed_value_kind == SpeedChangeKind.UnmodifiedSpeed &&
							change.getSpeed() != SloProConstants.SpeedMode.Normal))
				{
					break;
				}
				// A change of the preferred kind inside the window is taken. The first change at
				// or past the window start always ends the search, so any later changes are never
				// looked at.
				if(change.getTime() < time + PROGRESS_TOLERANCE )
					to_return = change;
				break;
			}
		}
		return to_return;
	}

	/**
	 * Helper function. Only indicates the object will be return on certain. constraints.
	 * DOES NOT RETURN CHANGES BEFORE THE POSITION.
	 *
	 * @param time_to_center The time the change should come after.
	 * @param speed_value_kind Whether the one after should also have a modified speed or be a certain value.
	 * Case ModifiedSpeed means the speed should be changed;
	 * Case UnmodifiedSpeed means the speed should equal normal;
	 * Case Either means it doesn't matter.
	 *
	 * @return The speed change object after the position which makes the given constraints true.
	 */
	protected SpeedChange getSpeedChangeAfter(double time_to_center, SpeedChangeKind speed_value_kind)
	{
		return getSpeedChangeAfter(time_to_center, PROGRESS_TOLERANCE, speed_value_kind);
	}

	protected SpeedChange getSpeedChangeAfter( double time_to_center, double error_margin, SpeedChangeKind speed_value_kind)
	{
		for (SpeedChange change : mSpeedChanges)
		{
			// Don't check the objects before the position.
			if(change.getTime() > time_to_center-error_margin)
			{
				// Make sure the speed value is the same as the preference.
				if( ( change.getSpeed() == SloProConstants.SpeedMode.Normal &&
								speed_value_kind == SpeedChangeKind.UnmodifiedSpeed) ||
						( change.getSpeed() != SloProConstants.SpeedMode.Normal &&
								speed_value_kind == SpeedChangeKind.ModifiedSpeed))
				{
					return change;
				}
				else if(change.getTime() > time_to_center + error_margin )
				{
					// This is the first object clearly after the position.
					return change;
				}
			}
		}
		return null;
	}


	/**
	 * Update the in points after a position.
	 *
	 * If a modified speed change is found after the position, it is moved to the position.
	 * Otherwise a new change with the default speed is added at the position.
	 *
	 * @param position The position to find the in points after.
	 */
	protected void setSloInFollowing(double position)
	{
		// An existing modified section is moved to start at the position. Otherwise a new
		// default-speed change is appended at the end of the list.
		SpeedChange change_start = getSpeedChangeAfter(position, SpeedChangeKind.ModifiedSpeed);
		if (change_start == null)
		{
			// There is only a slow in to set.
			insertSpeedChangeBack( position, SloProConstants.DEFAULT_SPEED_CHANGE);
		}
		else
		{
			// Change the object's time to be the selected time.
			change_start.setTime(position);
		}
	}

	/**
	 * Update the out point after a position.
	 *
	 * @param position The position to set the out point at.
	 */
	protected void setSloOutFollowing(double position)
	{
		// Get the change after the selected position.
		SpeedChange change_end = getSpeedChangeAfter(position, 0.0, SpeedChangeKind.Either);
		if (change_end == null)
		{
			// Nothing changes after this.
			insertSpeedChangeBack(position, SloProConstants.SpeedMode.Normal);
		}
		else
		{
			if( change_end.getSpeed() == SloProConstants.SpeedMode.Normal )
			{
				// The change after is a slo out. Move it to the position.
				change_end.setTime(position);
			}
			else if( !change_end.isNearTime(position ))
			{
				// The change after has a modified speed. Return to normal before it.
				insertSpeedChangeBefore(change_end, position, SloProConstants.SpeedMode.Normal );
			}
		}
	}

	/**
	 * Inserts a new speed change at the front of the list.
	 *
	 * @param time The time progress of the new speed change.
	 * @param mode The speed mode starting at the new speed change.
	 *
	 * @return A reference to the new SpeedChange object.
	 */
	protected SpeedChange insertSpeedChangeFront(double time, SloProConstants.SpeedMode mode)
	{
		SpeedChange to_return = new SpeedChange(time, mode);
		// Only keeps the list sorted when time is before every existing change.
		mSpeedChanges.add(0, to_return);
		return to_return;
	}

	/**
	 * Add a speed change at the end of the list.
	 *
	 * @param time The time to add in the list.
	 * @param mode The speed mode starting at the new speed change.
	 *
	 * @return A reference to the new SpeedChange object.
	 */
	protected SpeedChange insertSpeedChangeBack(double time, SloProConstants.SpeedMode mode)
	{
		SpeedChange to_return = new SpeedChange(time, mode);
		// Only keeps the list sorted when time is after every existing change.
		mSpeedChanges.add(to_return);
		return to_return;
	}

	/**
	 * Insert a new speed change with the given info right after the change given.
	 * If the given change is not in the list, the new one is inserted at index 1.
	 *
	 * @param change_before The change to add after.
	 * @param time The time to add it at.
	 * @param mode The speed mode the new speed change will be given.
	 *
	 * @return A reference to the new speed change.
	 */
	protected SpeedChange insertSpeedChangeAfter(SpeedChange change_before, double time, SloProConstants.SpeedMode mode)
	{
		SpeedChange sch = new SpeedChange(time, mode);
		int indx_before = mSpeedChanges.indexOf(change_before);
		if (indx_before == -1)
		{
			Log.e("TimelineData", "Tried to insert a speed change after a non-existing speed change. Inserting at 0.");
			// With -1 treated as index 0, the new change ends up at index 1, or at 0 when the list
			// is empty.
			indx_before = 0;
		}
		mSpeedChanges.add(indx_before+1, sch);
		return sch;
	}

	/**
	 * Insert a new speed change with the given info right before the change given.
	 * If the given change is not in the list, the new one is inserted at index 0.
	 *
	 * @param change_after The change to add before.
	 * @param time The time to add it at.
	 * @param mode The speed mode the new speed change will be given.
	 *
	 * @return A reference to the new speed change.
	 */
	protected SpeedChange insertSpeedChangeBefore(SpeedChange change_after, double time, SloProConstants.SpeedMode mode)
	{
		SpeedChange sch = new SpeedChange(time, mode);
		int indx = mSpeedChanges.indexOf(change_after);
		if (indx == -1)
		{
			Log.e("TimelineData", "Tried to insert a speed change before a non-existing speed change. Inserting at 0.");
			indx = 0;
		}
		mSpeedChanges.add(indx,sch);
		return sch;
	}

	/**
	 * Represent a speed change in the timeline at a certain time.
	 * Each instance mirrors a speed change in the native timeline.
	 */
	protected class SpeedChange
	{
		/**
		 * The speed setting that starts at the time of this change.
		 */
		public SloProConstants.SpeedMode mSpeed;
		public double mTimeProgress;

		public SpeedChange()
		{
			mSpeed = SloProConstants.DEFAULT_SPEED_CHANGE;
			setNewId();
		}

		public SpeedChange(double timeProgress)
		{
			mTimeProgress = timeProgress;
			mSpeed = SloProConstants.DEFAULT_SPEED_CHANGE;
			setNewId();
		}

		public SpeedChange(double timeProgress, SloProConstants.SpeedMode speed)
		{
			mTimeProgress = timeProgress;
			mSpeed = speed;
			setNewId();
		}

		/**
		 * Takes an existing native id instead of creating one. Here setTime and setSpeed set the
		 * fields only when native code accepts them, so a rejected value leaves the field at its
		 * default.
		 */
		public SpeedChange(double timeProgress, SloProConstants.SpeedMode speed, int nativeId)
		{
			mNativeId = nativeId;
			setTime(timeProgress);
			setSpeed(speed);
		}

		public boolean destroy()
		{
			return NativeVideo.removeSpeedChange(mNativeId);
		}

		public double getTime()
		{
			return mTimeProgress;
		}

		public void setTime(double timeProgress)
		{
			// The Java time is only updated when native code accepts the new time, so both sides
			// stay the same.
			if (NativeVideo.setSpeedChangeTime(mNativeId, timeProgress))
			{
				mTimeProgress = timeProgress;
				Log.d("SpeedChange","Set the speed change "+mNativeId+" to be at the time "+mTimeProgress);
			}
		}

		public boolean isNearTime(double timeProgress)
		{
			// The tolerance is exclusive: a difference exactly equal to PROGRESS_TOLERANCE is not
			// near.
			return Math.abs(timeProgress - getTime()) < PROGRESS_TOLERANCE;
		}

		public SloProConstants.SpeedMode getSpeed()
		{
			return mSpeed;
		}

		public void setSpeed(SloProConstants.SpeedMode speed)
		{
			// The Java speed is only updated when native code accepts the new speed.
			if (NativeVideo.setSpeedChangeSpeed(mNativeId, speed))
			{
				mSpeed = speed;
				Log.d("SpeedChange","Set the speed change "+mNativeId+" to be at the speed "+mSpeed);
			}
		}

		protected int mNativeId;

		protected void setNewId( )
		{
			// Registers this change with native code, using the fields set just before. The
			// constructors set time and speed first for that reason.
			mNativeId = NativeVideo.addSpeedChange(mTimeProgress, mSpeed);
			Log.d("SpeedChange","Created the speed change "+mNativeId+" at the time "+mTimeProgress+" and speed "+mSpeed);
		}
	}

	public interface OnTimelineDataChanged
	{
		public void onChange(TimelineData data);
	}

	protected static byte[] toBytes(double value)
	{
		byte[] bytes = new byte[DoubleByteSize];
		ByteBuffer.wrap(bytes).putDouble(value);
		return bytes;
	}

	protected static double toDouble(byte[] bytes)
	{
		return ByteBuffer.wrap(bytes).getDouble();
	}

	protected void write(FileOutputStream fos, double value) throws IOException
	{
		fos.write(toBytes(value));
	}

	protected void write(FileOutputStream fos, SloProConstants.SpeedMode speedMode) throws IOException
	{
		// The speed mode is stored as one byte holding its index, which readSpeedMode maps back.
		fos.write(SloProConstants.getSpeedModeIndex(speedMode));
	}

	protected static SloProConstants.SpeedMode readSpeedMode(FileInputStream fis) throws IOException
	{
		// A read of -1 at end of file is passed on to getSpeedMode as it is.
		return SloProConstants.getSpeedMode(fis.read());
	}

	protected static void openData(FileInputStream fis, TimelineData td) throws IOException
	{
		byte[] doubleByteBuffer = new byte[DoubleByteSize];
		int ret;

		ret = fis.read(doubleByteBuffer);
		if (ret != DoubleByteSize)
		{
			throw new IOException("Bad file format: End of file while reading the clip in time.");
		}
		// Loading goes through the public setters, so the range checks apply. The clip in is set
		// against the default clip out of 1.0, before the saved clip out is known.
		td.setClipIn(toDouble(doubleByteBuffer));

		ret = fis.read(doubleByteBuffer);
		if (ret != DoubleByteSize)
		{
			throw new IOException("Bad file format: End of file while reading the clip out time.");
		}
		// The clip out is checked against the clip in that was just loaded.
		td.setClipOut(toDouble(doubleByteBuffer));

		// The speed is read after the two times, matching the order written by saveData.
		td.setClipInSpeed(readSpeedMode(fis));

		// The number of speed changes is stored as a single byte,
		// followed by the time and speed of each change.
		int speedChangesLength = fis.read();
		// The count comes from a single read(), so it is 0..255, or -1 at end of file. With -1
		// this != test never stops on the count itself; the loop only ends when the short-read
		// check below throws.
		for (int i = 0; i != speedChangesLength; ++i)
		{
			ret = fis.read(doubleByteBuffer);
			if (ret != DoubleByteSize)
			{
				throw new IOException("Bad file format: End of file while reading the speed changes.");
			}
			double changeTime = toDouble(doubleByteBuffer);
			SloProConstants.SpeedMode speed = readSpeedMode(fis);
			// The saved changes are appended in file order, so the file must hold them sorted by
			// time. Each append also creates a matching change in the native timeline.
			td.insertSpeedChangeBack(changeTime, speed);
		}
	}

	protected static boolean doesFileExist(Context context, String fname)
	{
		File file = context.getFileStreamPath(fname);
		// Looks at the app's private files directory, the same place openFileInput and
		// openFileOutput use.
		return file.exists();
	}

	protected enum SpeedChangeKind
	{
		ModifiedSpeed,
		UnmodifiedSpeed,
		Either
	};

	/**
	 * The version of the file that is being opened.
	 */
	public static final byte SAVE_FILE_VERSION = 0;

}
