/*
 * Shows one grid cell per video file path and loads each cell's thumbnail on a background task,
 * with a loading message shown until the bitmap arrives. setAdapterAndDimensions builds the
 * adapter, attaches it to a grid and narrows the grid to a whole number of columns. A click goes
 * through OnImageClickListener to onSelect, which either hands the path to the caller's listener
 * or, in selecting mode, toggles that position in mSelectedPositions. getView keeps mCheckboxes
 * pointing at the checkbox of whichever cell currently shows each position, so mode and selection
 * changes reach visible cells. Selection state can be saved to and restored from a Bundle, and
 * cancelLoading stops pending thumbnail tasks.
 */
package com.sms.slopro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This adapter fetches thumbnails for videos.
 */

public class ThumbnailAdapter extends ArrayAdapter<String> {
    /**
     * Layout inflated for every cell; setDropDownViewResource also replaces it.
     */
    protected int mResource;

    public interface OnClickListener {
        public void onClick( String filename );
    }

    /**
     * Creates the adapter with the thumbnail cell layout, attaches it to the grid and sets the
     * grid's width from the screen width.
     */
    public static ThumbnailAdapter setAdapterAndDimensions( GridView grid,  Activity activity, String[] filepaths, OnClickListener listener ) {
        ThumbnailAdapter adapter = new ThumbnailAdapter( activity, R.layout.thumbnail, filepaths, listener );
        grid.setAdapter( adapter );

        int column_width = (int) activity.getResources().getDimension(R.dimen.thumbnail_width);
        int column_spacing = (int) activity.getResources().getDimension(R.dimen.thumbnail_spacing);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division floors the count. For example, a 1080 px screen with 200 px columns and
        // 10 px spacing gives (1080 - 20) / 210 = 5 columns, and a screen narrower than one column
        // gives 0.
        int number_of_columns = (size.x - 2 * column_spacing) / (column_width + column_spacing);
        // Five columns of 200 px plus seven 10 px gaps gives 1070. Since n * (w + s) <= screen -
        // 2s, the result never exceeds the screen width.
        int width = (number_of_columns * column_width) + (number_of_columns + 2) * column_spacing;

        grid.getLayoutParams().width = width;

        Log.d("ThumbnailAdapter", "Grid Columns: " + number_of_columns + " Width: " + width );
        return adapter;
    }

    protected OnClickListener mListener;

    /**
     * Indexed by position, not by cell.
     */
    protected CheckBox[] mCheckboxes = null;
    protected boolean mIsSelecting = false;
    /**
     * Holds positions, not file paths; it is read again in getView when a cell is rebound.
     */
    protected Set<Integer> mSelectedPositions = new HashSet<Integer>();

    protected static final String KEY_IS_SELECTING = "is selecting";
    protected static final String KEY_SELECTED = "selected";

    public ThumbnailAdapter( Context context,  int resource, String[] filepaths, OnClickListener listener ) {
        super( context, resource, filepaths );
        mListener = listener;
        mResource = resource;
        // One checkbox slot per file; a slot is null while no cell shows that position.
        mCheckboxes = new CheckBox[ filepaths.length ];
    }

    public boolean isSelecting() {
        return mIsSelecting;
    }

    /**
     * Does nothing when the mode is unchanged, so a repeated call keeps the current selection.
     */
    public void setIsSelecting( boolean isSelecting ) {
        if( mIsSelecting != isSelecting ) {
            mIsSelecting = isSelecting;
            int visibility = View.INVISIBLE;

            // The loop below unticks every known box, so leaving only clears the positions.
            if( mIsSelecting == false ) {
                mSelectedPositions.clear();
            } else {
                visibility = View.VISIBLE;
            }

            for( CheckBox checkbox : mCheckboxes ) {
                if( checkbox != null ) {
                    checkbox.setVisibility( visibility );
                    checkbox.setChecked( false );
                }
            }
        }
    }

    /**
     * Order follows HashSet iteration, not grid position; with nothing selected the array is
     * empty.
     */
    public String[] getSelectedFilenames() {
        String[] filenames = new String[ mSelectedPositions.size() ];
        int i = 0;

        for( Integer index : mSelectedPositions ) {
            filenames[ i++ ] = getItem( index );
        }

        return filenames;
    }

    /**
     * Override this to keep track of mResource's correct value
     */
    @Override
    public void setDropDownViewResource( int resource ) {
        super.setDropDownViewResource( resource );
        mResource = resource;
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) {
        if( view == null ) {
            // inflate the layout
            LayoutInflater inflater = LayoutInflater.from( getContext() );
            view = inflater.inflate( mResource, parent, false );
        }

        // we don't know that the thumnail is ready yet; so hide it
        view.findViewById( R.id.thumbnail_image ).setVisibility( View.INVISIBLE );

        // show the loading message
        view.findViewById( R.id.loading ).setVisibility( View.VISIBLE );

        // read in the video thumbnail; a recycled cell's pending task is for another file, so it stops
        GetThumbnailThread previous = (GetThumbnailThread) view.getTag();
        // The tag holds the task last started for this cell view.
        if( previous != null ) {
            previous.cancel( true );
            mFetchThreads.remove( previous );
        }
        GetThumbnailThread thread = new GetThumbnailThread( view, getItem( position ) );
        // Tasks are kept until they finish so cancelLoading can stop them.
        mFetchThreads.add( thread );
        view.setTag( thread );
        thread.execute();

        // set up the listener that handles selecting
        view.setOnClickListener( new OnImageClickListener( this, position ) );

        // set up the checkbox; a recycled cell's checkbox leaves the slot of the position it showed
        CheckBox checkbox = (CheckBox) view.findViewById( R.id.thumbnail_checkmark );
        for( int i = 0; i != mCheckboxes.length; ++i ) {
            if( mCheckboxes[ i ] == checkbox ) mCheckboxes[ i ] = null;
        }
        // Claims the slot for the current position after any old slot holding the same checkbox
        // was cleared, so one checkbox is never listed under two positions.
        mCheckboxes[ position ] = checkbox;
        mCheckboxes[ position ].setVisibility( mIsSelecting ? View.VISIBLE : View.INVISIBLE );
        // Restores the tick from the selection set, because a recycled checkbox may still show the
        // tick of the position it showed before.
        mCheckboxes[ position ].setChecked( mSelectedPositions.contains( position ) );

        return view;
    }

    public void onSelect( int index ) {
        String filepath = getItem( index );
        Log.d("ThumbnailAdapter", "Click " + filepath );

        if( mIsSelecting ) {
            boolean isSelected = mSelectedPositions.contains( index );
            // Toggles: a selected position becomes unselected and vice versa.
            boolean willBeSelected = isSelected == false;

            if( willBeSelected ) {
                mSelectedPositions.add( index );
            } else {
                // Set has no remove-by-index, so the int is boxed and removed as a value.
                mSelectedPositions.remove( index );
            }

            CheckBox checkmark = mCheckboxes[ index ];
            // The slot is null when no cell currently shows this position; the set still changes,
            // and getView applies the tick when the position is shown again.
            if( checkmark != null ) {
                checkmark.setChecked( willBeSelected );
            } else {
                Log.w( "ThumbnailAdapter", "Could not find the checkbox for view " + index );
            }
        } else {
            mListener.onClick( filepath );
        }
    }

    public void onSaveInstanceState( Bundle outState ) {
        outState.putBoolean( KEY_IS_SELECTING, mIsSelecting );

        ArrayList<Integer> selectedPositions;
        // Copied into an ArrayList because that is the list type a Bundle stores for integers.
        selectedPositions = new ArrayList<Integer>( mSelectedPositions );
        outState.putIntegerArrayList( KEY_SELECTED, selectedPositions );
    }

    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        // Leaving selecting mode clears the set first; if the mode was already on, the saved
        // positions are added to those already held.
        setIsSelecting( savedInstanceState.getBoolean( KEY_IS_SELECTING, false ) );

        ArrayList<Integer> selectedPositions = savedInstanceState.getIntegerArrayList( KEY_SELECTED );

        for( Integer position : selectedPositions ) {
            mSelectedPositions.add( position );

            // Each saved position indexes mCheckboxes directly, so the adapter must hold at least
            // as many files as when the state was saved.
            CheckBox checkbox = mCheckboxes[ position ];
            if( checkbox != null ) {
                checkbox.setChecked( true );
            }
        }
    }

    /**
     * Tasks started by getView and not yet finished or cancelled; getView and onPostExecute both
     * run on the main thread.
     */
    protected ArrayList<GetThumbnailThread> mFetchThreads = new ArrayList<GetThumbnailThread>();
    public void cancelLoading() {
        for( GetThumbnailThread thread : mFetchThreads ) {
            // An AsyncTask cancelled this way does not call onPostExecute, so the list is emptied
            // here rather than by the tasks.
            thread.cancel( true );
        }
        mFetchThreads.clear();
    }

    protected class GetThumbnailThread extends AsyncTask<Void, Void, Bitmap> {
        /**
         * The cell view; getView cancels this task if the cell is rebound to another file.
         */
        protected View mThumbnailView;

        private String mFilename;

        GetThumbnailThread( View thumbnailView, String filename ) {
            mThumbnailView = thumbnailView;
            mFilename = filename;
        }

        @Override
        protected Bitmap doInBackground( Void... params ) {
            // Skips the slow decode when the task was cancelled before it started.
            if( isCancelled() ) {
                return null;
            } else {
                return ThumbnailUtils.createVideoThumbnail( mFilename, MediaStore.Images.Thumbnails.MINI_KIND );
            }
        }

        @Override
        protected void onPostExecute( Bitmap thumbnail ) {
            mFetchThreads.remove( this );
            // A null thumbnail, from a failed decode, leaves the image hidden and the loading
            // message showing.
            if( thumbnail != null ) {
                ImageView thumbnail_view = (ImageView) mThumbnailView.findViewById( R.id.thumbnail_image );
                thumbnail_view.setVisibility( View.VISIBLE );
                thumbnail_view.setImageBitmap( thumbnail );

                mThumbnailView.findViewById( R.id.loading ).setVisibility( View.INVISIBLE );
            }
        }
    }

     protected class OnImageClickListener implements View.OnClickListener {
        protected ThumbnailAdapter mAdapter;
        /**
         * Position captured when the cell was bound; getView sets a new listener on every rebind.
         */
        protected int mIndex;

        public OnImageClickListener( ThumbnailAdapter adapter, int index ) {
            mAdapter = adapter;
            mIndex = index;
        }

        @Override
        public void onClick( View v ) {
            mAdapter.onSelect( mIndex );
        }
    }
}
