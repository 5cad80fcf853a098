/*
 * Supplies the rows of the playback speed spinner: labels come from the playback_speeds string
 * array, and init parses each label into a SpeedMode and an opaque text color through
 * SloProConstants. Positions follow array order, so getItemSpeed and getPosition translate between
 * spinner positions and modes.
 */
package com.sms.slopro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SloProSpeedAdapter extends BaseAdapter {
	
	protected SloProConstants.SpeedMode[] mSpeeds;
	protected String[]	mText;
	protected int[] mColors;
	protected int mDropDownResourceLayout;
	protected int mDropDownTextId;
	protected Context mContext;
	
	/**
	 * Uses the platform spinner dropdown layout and its text1 TextView.
	 */
	public SloProSpeedAdapter(Context context) {
		init(context, 
				android.R.layout.simple_spinner_dropdown_item, 
				android.R.id.text1);
	}
	
	public SloProSpeedAdapter(Context context, int dropDownResource, int dropDownItemTextId) {
		init(context, dropDownResource, dropDownItemTextId);
	}

	@Override
	public int getCount() {
		return mText.length;
	}

	@Override
	public Object getItem(int position) {
		return mText[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public SloProConstants.SpeedMode getItemSpeed(int position) {
		return mSpeeds[position];
	}

	/**
	 * Linear scan that returns the first match, or -1 when the mode has no label in the array.
	 */
	public int getPosition(SloProConstants.SpeedMode speedMode) {
		int position = -1;
		for (int i = 0; i != mSpeeds.length; ++i) {
			if (speedMode == mSpeeds[i]) {
				position = i;
				break;
			}
		}
		return (position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as is; inflating with attachToRoot false applies the parent's
		// layout params without adding the row.
		if (convertView == null) {
	      
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mDropDownResourceLayout, parent, false);
	    
		}

	    // If the id is absent from the layout, the row is returned without its text or color set.
	    TextView textView = (TextView)convertView.findViewById(mDropDownTextId);

	    if (textView == null) {
			Log.w("SloProSpeedAdapter","Could not find the text view resource to set the text color.");		    	
	    } else {
		    textView.setText(mText[position]);

		    textView.setTextColor(mColors[position]);		    	
	    }
			
		return (convertView);
	}

	protected void init(Context context, int dropDownResourceLayout, int dropDownTextId) {
		
		mContext = context;
		mDropDownResourceLayout = dropDownResourceLayout;
		mDropDownTextId = dropDownTextId;

		mText = mContext.getResources().getStringArray(R.array.playback_speeds);

		mSpeeds = new SloProConstants.SpeedMode[mText.length];
		mColors = new int[mText.length];
		
		int i = 0;
		for (String item : mText) {
			// Modes come from the label wording, so the string array decides which speeds appear;
			// Normal's 0x40FFFFFF becomes 0xFFFFFFFF after the OR below.
			mSpeeds[i] = SloProConstants.getSpeedMode(item);
			// Force the text color to be fully opaque
			mColors[i] = 0xff000000 | SloProConstants.getSpeedColor(mSpeeds[i]);
			
			Log.d("SloProSpeedAdapter", String.format("The speed has the item %d as the text %s, speed %s and color 0x%x", i, mText[i], mSpeeds[i].toString(), mColors[i]));
			
			++i;
		}
	}
}
