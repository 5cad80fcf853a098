/*
 * Draws a SeekBar as a video timeline built from a TimelineData, without calling the SeekBar's own
 * onDraw. setTimelineData registers the view as the data's change listener, and every change only
 * invalidates the view. onDraw loads and scales marker bitmaps on the first draw, then paints in
 * layers: shading before the clip-in point, the normal-speed background over the clip range, a
 * coloured segment for each non-normal speed stretch, shading after the clip-out point, a white
 * rounded outline, the playhead and finally the slo-in and slo-out markers. Positions are
 * fractions from TimelineData scaled across the width inside the paddings. The draw helpers pass x
 * positions along as return values, so their order in onDraw matters.
 */
package com.sms.slopro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

public class TimelineView extends SeekBar implements TimelineData.OnTimelineDataChanged {
    /**
     * Source of every drawn position; while it is null, onDraw draws nothing.
     */
    protected TimelineData mTimelineData;

    /**
     * The previous data object is detached by setting its listener to null before this view
     * registers on the new one.
     */
    public void setTimelineData( TimelineData timelineData ) {
        if( mTimelineData != null ) {
            mTimelineData.setOnTimlineDataChanged( null );
        }

        mTimelineData = timelineData;
        mTimelineData.setOnTimlineDataChanged( this );
    }

    @Override
    public void onChange( TimelineData timelineData ) {
        onDataChanged();
     }

    public void onDataChanged() {
        invalidate();
    }

    // Colors that depend on the speed mode
    protected Paint[] mPaints = new Paint[ SloProConstants.NUMBER_OF_SPEED_MODES ];
    /**
     * Black at half alpha, laid over the parts outside the clip range.
     */
    protected Paint mCutoutPaint;

    /**
     * Pixel tolerance: a clip point within this distance of an edge is treated as at the edge. It
     * is set after the SeekBar constructor returns and before timelineInit runs.
     */
    protected final int CLIP_EPSILON = getResources().getDimensionPixelSize( R.dimen.timeline_clip_epsilon );

    public int getSpeedModeIndex( SloProConstants.SpeedMode speed ) {
        return SloProConstants.getSpeedModeIndex( speed );
    }

    public TimelineView( Context context ) {
        super( context );
        timelineInit();
    }

    public TimelineView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        timelineInit();
    }

    public TimelineView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        timelineInit();
    }

    /**
     * Called by all three constructors. It fills one paint per speed mode, in the slot given by
     * its speed index.
     */
    protected void timelineInit() {
        mCutoutPaint = new Paint();
        mCutoutPaint.setColor( Color.argb( 128, 0, 0, 0 ) );

        SloProConstants.SpeedMode[] modes = SloProConstants.SpeedMode.values();
        for( SloProConstants.SpeedMode speed : modes ) {
            Paint paint = new Paint();
            paint.setColor( SloProConstants.getSpeedColor(speed) );
            mPaints[ getSpeedModeIndex( speed ) ] = paint;
        }

        mSegmentCornerRadius = (int) getResources().getDimension( R.dimen.timeline_content_corner_radius );

        loadShapes();
     }

    /**
     * Corner radius in pixels for segment and cut-out paths.
     */
    protected int mSegmentCornerRadius;

    @Override
    protected void onDraw( Canvas canvas ) {
        Resources resources = getResources();

        if( mTimelineData == null ) return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Bitmaps are scaled from the canvas height, which is first known here; they are loaded
        // once, when the first frame is drawn.
        if( mClipIn == null ) {
            loadBitmaps( height );
        }

        // padding around the timeline contents
        int coverPadding = (int) resources.getDimension( R.dimen.timeline_cover_padding );
        int contentPadding = (int) resources.getDimension( R.dimen.timeline_contents_padding );
        int clipInX = coverPadding;
        int clipOutX = coverPadding + contentPadding;

        // Example: cover padding 4, content padding 6 and a 500 x 60 canvas give an active area
        // from 10 to 490 across and 10 to 50 down, so activeWidth is 480.
        int activeLeft = clipOutX;
        int activeTop = clipOutX;
        int activeBottom = height - clipOutX;
        int activeRight = width - clipOutX;
        int activeWidth = activeRight - activeLeft;

        // Clip-in progress 0.25 on a width of 480 moves clipInX from 4 to 124; the background then
        // starts there.
        clipInX = drawClipIn( canvas, clipInX, activeWidth, activeTop, activeBottom );
        clipOutX = drawBackground( canvas, clipInX, activeWidth, activeTop, activeBottom, clipOutX );
        // draw the background before the slo-mo so that it doesn't mask out the slo-mo parts

        SloProConstants.SpeedMode speed = mTimelineData.getClipInSpeed();
        int numberOfSpeedModifications = mTimelineData.getNumberOfSpeedChanges();
        // Each change point ends the stretch drawn in the speed in effect before it, and the speed
        // read for that index applies from there on.
        for( int i = 0; i != numberOfSpeedModifications; ++i ) {
            double speedTimeProgress = mTimelineData.getSloInTimeProgressAtSpeedChange( i );
            // Change points are scaled across activeWidth from the left padding, as the clip-out x is.
            int speedModeX = activeLeft + (int) (speedTimeProgress * activeWidth);

            drawSpeedMod( canvas, clipInX, speedModeX, activeTop, activeBottom, speed );

            speed = mTimelineData.getSpeed( i );
            clipInX = speedModeX;
        }

        // The last stretch runs from the final change point to the clip-out point.
        drawSpeedMod( canvas, clipInX, clipOutX, activeTop, activeBottom, speed );

        drawClipOut( canvas, clipOutX, activeRight, activeTop, activeBottom );

        mCover.setBounds( coverPadding, coverPadding,
                          width - coverPadding, height - coverPadding );
        mCover.draw( canvas );

        // playhead
        int progressX = coverPadding + getProgress() * activeWidth / getMax();
        // Shifting by half the bitmap width centres the playhead on progressX; it is scaled to the
        // full canvas height, so it starts at the top.
        canvas.drawBitmap( mPlayhead, progressX - (mPlayhead.getWidth() >> 1), 0, null );

        // the last order of business is to draw the slo marks
        if( mTimelineData.isThereASpeedModification() ) {
            double progress = mTimelineData.getSloInTimeProgress();
            int sloInX = activeLeft + (int) (progress * activeWidth);
            // The slo-in marker's right edge sits on the change point and the slo-out marker's
            // left edge on its point, both resting on the bottom of the active area.
            canvas.drawBitmap( mSloIn, sloInX - mSloIn.getWidth(), activeBottom - mSloIn.getHeight(), null );

            progress = mTimelineData.getSloOutTimeProgress();
            int sloOutX = activeLeft + (int) (progress * activeWidth);
            canvas.drawBitmap( mSloOut, sloOutX, activeBottom - mSloOut.getHeight(), null );
        }
    }

    /**
     * Returns the x where the clip range starts. When the clip-in width is within CLIP_EPSILON,
     * nothing is drawn and the starting x is returned unchanged.
     */
    protected int drawClipIn( Canvas canvas, int clipInX, int activeWidth, int activeTop, int activeBottom ) {
        double clipInProgress = mTimelineData.getClipInTimeProgress();
        int clipInDrawWidth = (int) (clipInProgress * activeWidth);

        if( clipInDrawWidth > CLIP_EPSILON ) {
            clipInX = clipInX + clipInDrawWidth;
            drawOutsideClip( canvas, clipInX - clipInDrawWidth, clipInX -clipInDrawWidth+mSegmentCornerRadius, clipInX, activeTop, activeBottom );

            int padding = (int) getResources().getDimension( R.dimen.timeline_contents_padding );
            // The top is raised by the content padding to the cover padding, so the bitmap, scaled
            // to the height less twice the cover padding, fills the inside of the outline.
            canvas.drawBitmap( mClipIn, clipInX - mClipIn.getWidth(), activeTop - padding, null );
        }

        return clipInX;
    }

    protected int drawBackground( Canvas canvas, int clipInX, int activeWidth, int activeTop, int activeBottom, int padding ) {
        int clipRangeStart = clipInX;
        // The clip-out x is measured from the left edge of the active area, not from the clip-in
        // x.
        int clipOutX = padding + (int) (mTimelineData.getClipOutTimeProgress() * activeWidth);

        // corners are only curved where the clip range reaches the edge of the timeline
        Path backgroundPath = new Path();

        if( Math.abs( clipRangeStart - padding ) <= CLIP_EPSILON ) {
            startPathCurvedCorners( backgroundPath, clipRangeStart, clipRangeStart+mSegmentCornerRadius, activeTop, activeBottom );
        } else {
            backgroundPath.moveTo( clipRangeStart, activeTop );
            backgroundPath.lineTo( clipRangeStart, activeBottom );
        }

        int activeRight = padding + activeWidth;
        if( Math.abs( clipOutX - activeRight ) <= CLIP_EPSILON ) {
            endPathCurvedCorners( backgroundPath, activeRight, activeRight - mSegmentCornerRadius, activeTop, activeBottom );
        } else {
            backgroundPath.lineTo( clipOutX, activeBottom );
            backgroundPath.lineTo( clipOutX, activeTop );
            // Closing returns to the path's first point, completing the straight right edge.
            backgroundPath.close();
        }
        // Drawn in the normal-speed colour; stretches at other speeds are painted over it
        // afterwards.
        canvas.drawPath( backgroundPath, mPaints[ getSpeedModeIndex(SloProConstants.SpeedMode.Normal) ] );

        return clipOutX;
    }

    protected void drawClipOut( Canvas canvas, int clipOutX, int activeRight, int activeTop, int activeBottom ) {
        if( Math.abs( clipOutX - (activeRight) ) <= CLIP_EPSILON ) return; // only draw if clip range isn't full

        // Rounded on the timeline's right edge and straight at the clip-out point.
        drawOutsideClip( canvas, activeRight, activeRight-mSegmentCornerRadius, clipOutX, activeTop, activeBottom );

        int padding = (int) getResources().getDimension( R.dimen.timeline_contents_padding );

        canvas.drawBitmap( mClipOut, clipOutX, activeTop - padding, null );
    }
    
    /**
     * Rounded on the side at curveX, which faces away from extraCurveX, and straight at
     * clipPointX.
     */
    protected void drawOutsideClip( Canvas canvas, int curveX, int extraCurveX, int clipPointX, int activeTop, int activeBottom ) {
        Path outsideClipPath = new Path();
        startPathCurvedCorners( outsideClipPath, curveX, extraCurveX, activeTop, activeBottom );
        outsideClipPath.lineTo( clipPointX, activeBottom );
        outsideClipPath.lineTo( clipPointX, activeTop );
        outsideClipPath.close();
        canvas.drawPath( outsideClipPath, mCutoutPaint );
    }
    
    protected void drawSpeedMod( Canvas canvas, int clipInX, int clipOutX, int activeTop, int activeBottom, SloProConstants.SpeedMode speed ) {
        // Normal speed draws nothing because the background already has that colour.
        if( speed != SloProConstants.SpeedMode.Normal ) {
            Path path = new Path();

            int curveX = clipInX;
            int extraCurveX = clipInX + mSegmentCornerRadius;

            startPathCurvedCorners( path, curveX, extraCurveX, activeTop, activeBottom );

            curveX = clipOutX;
            extraCurveX = clipOutX - mSegmentCornerRadius;

            endPathCurvedCorners( path, curveX, extraCurveX, activeTop, activeBottom );
            canvas.drawPath( path, mPaints[getSpeedModeIndex(speed)] );
        }
    }

    /**
     * Starts at extraCurveX on the top line and traces a vertical edge at curveX with quadratic
     * corners, ending at extraCurveX on the bottom line. Whether extraCurveX lies right or left of
     * curveX decides which way the rounded edge faces.
     */
    protected void startPathCurvedCorners( Path path, int curveX, int extraCurveX, int activeTop, int activeBottom ) {
        path.moveTo( extraCurveX, activeTop );
        path.quadTo( curveX, activeTop, curveX, activeTop + mSegmentCornerRadius );
        path.lineTo( curveX, activeBottom - mSegmentCornerRadius );
        path.quadTo( curveX, activeBottom, extraCurveX, activeBottom );
    }

    /**
     * Continues from the current point along the bottom to extraCurveX, goes up a rounded edge at
     * curveX and closes back to the path's start.
     */
    protected void endPathCurvedCorners( Path path, int curveX, int extraCurveX, int activeTop, int activeBottom ) {
        path.lineTo( extraCurveX, activeBottom );
        path.quadTo( curveX, activeBottom, curveX, activeBottom - mSegmentCornerRadius );
        path.lineTo( curveX, activeTop + mSegmentCornerRadius );
        path.quadTo( curveX, activeTop, extraCurveX, activeTop );
        path.close();
    }

    protected ShapeDrawable mCover;

    /**
     * Makes the cover an unfilled white outline with rounded corners; onDraw sets its bounds on
     * every frame.
     */
    protected void loadShapes() {
        Resources resources = getResources();
        float borderRadius = resources.getDimension( R.dimen.timeline_cover_radius );

        mCover = loadShapeRoundedRect( borderRadius );
        Paint paint = mCover.getPaint();
        paint.setColor( Color.WHITE );
        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( resources.getDimension(R.dimen.timeline_cover_stroke_width) );
    }

    protected ShapeDrawable loadShapeRoundedRect( float radius ) {
        // Eight values give the x and y radius for each of the four corners; with no inset the
        // shape is solid.
        float[] outerRadius = new float[8];
        for( int i = 0; i != 8; ++i ) {
            outerRadius[ i ] = radius;
        }
        ShapeDrawable rectangle = new ShapeDrawable( new RoundRectShape(outerRadius, null, null) );

        return rectangle;
    }

    protected Bitmap mPlayhead;
    protected Bitmap mClipIn;
    protected Bitmap mClipOut;
    protected Bitmap mSloIn;
    protected Bitmap mSloOut;

    /**
     * Clip-in and clip-out are scaled to the height inside the cover padding (60 - 2 * 4 = 52 for
     * the example), the playhead to the full height, and the slo markers keep their resource size.
     */
    protected void loadBitmaps( int superheight ) {
        Resources resources = getResources();

        mPlayhead = BitmapFactory.decodeResource( resources, R.drawable.playhead );
        mClipIn = BitmapFactory.decodeResource( resources, R.drawable.clip_in );
        mClipOut = BitmapFactory.decodeResource( resources, R.drawable.clip_out );
        mSloIn = BitmapFactory.decodeResource( resources, R.drawable.slo_in );
        mSloOut = BitmapFactory.decodeResource( resources, R.drawable.slo_out );

        int padding = (int) resources.getDimension( R.dimen.timeline_cover_padding ) * 2;
        int innerheight = superheight - padding;
        mClipIn = scaleBitmapToHeight( mClipIn, innerheight );
        mClipOut = scaleBitmapToHeight( mClipOut, innerheight );

        mPlayhead = scaleBitmapToHeight( mPlayhead, superheight );
    }

    protected Bitmap scaleBitmapToHeight( Bitmap bitmap, int height ) {
        // Keeps the aspect ratio using integer math: a 20 x 40 bitmap scaled to height 52 becomes
        // 26 x 52. Filtering is off, so pixels are sampled without smoothing.
        int width = height * bitmap.getWidth() / bitmap.getHeight();
        Log.d( "TimelineView", "Scaling bitmap from " + bitmap.getWidth() + " x " + bitmap.getHeight() + " to " + width + " x " + height );
        return Bitmap.createScaledBitmap( bitmap, width, height, false );
    }
}
