/*
 * Shows a background picture under an opaque black cover layer and lets touches scratch the cover
 * away. Touch events build a smoothed path, and onDraw and touch_up paint it into the cover with
 * DST_OUT so painted pixels turn transparent. With the eraser on, they paint it in the plain draw
 * color instead, which restores the cover. setUpMutable creates the cover lazily once the view has
 * a size; a background set with erasing, or restartImage, replaces it. getDrawnImage flattens
 * color, background and cover into one bitmap.
 */
package com.miritor.groovyscratchdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Vector;

public class ImageManipulation extends ImageView
{
	Canvas alphaCanvas;
	public MotionEvent event; 
	/**
	 * backgroundImage is scaled to the view size once laid out; mutable is the cover layer and
	 * stays null until setUpMutable makes it.
	 */
	Bitmap backgroundImage, mutable = null;
	/**
	 * Set when a background arrives before layout, so that setUpMutable rescales it later.
	 */
	boolean needToRescale = false;
	
	int circleRadius = 15;
	
	Vector<Float> posX = new Vector<Float>();
	Vector<Float> posY = new Vector<Float>();
	
	int drawColor = Color.BLACK;
	boolean isEraserOn = false;
	
	public ImageManipulation( Context context )
	{
		super(context);
	}
	
	public ImageManipulation( Context context, AttributeSet attributes )
	{
		super(context, attributes);
		
	}
	
	Paint mPaint;
	private float mX, mY;
    /**
     * Moves under 4 pixels on both axes are ignored, so a finger held still counts as a tap.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Radius for each thickness index from 0 to 4; the stroke width is twice the radius, so index
     * 2 gives 15 and a 30 pixel stroke.
     */
    private final static int[] RADIUS_VALUES = new int[]{5, 10, 15, 20, 25};
    private boolean hasMoved = false;
  
    Path mPath = new Path();
	private void touch_start(float x, float y)
	{
		mPath.reset();
	    mPath.moveTo(x, y);
	    mX = x;
	    mY = y;
	    hasMoved = false;
	}
	private void touch_move(float x, float y) 
	{
	    float dx = Math.abs(x - mX);
	    float dy = Math.abs(y - mY);
	    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
	    {
	        hasMoved = true;
	    	// Curves to the midpoint, using the last point as control, which smooths the stroke;
	    	// from (0,0) to (10,0) the segment ends at (5,0).
	    	mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	        mX = x;
	        mY = y; 
	    }
	}
	private void touch_up()
	{
		mPath.lineTo(mX, mY);
		// Without the eraser, DST_OUT makes the painted cover pixels transparent and shows the
		// background; with it, the plain color paints the cover back.
		if(!isEraserOn)
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		// A tap that never moved draws a single round dot the width of the stroke.
		if(hasMoved)
			alphaCanvas.drawPath(mPath, mPaint);
		else
			alphaCanvas.drawPoint(mX, mY, mPaint);
		// Clears the mode so that later bitmap draws composite normally.
		mPaint.setXfermode(null);
		mPath.reset();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    float x = event.getX(); 
	    float y = event.getY();
	  
	    switch(event.getAction())
	    {
	    	case MotionEvent.ACTION_DOWN:
	    		setUpMutable();
	    		mPaint.setColor(drawColor);
	    		touch_start(x, y);
	    		invalidate();
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		touch_move(x, y);
	    		invalidate();
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		touch_up();
	    		invalidate();
	    		break;  
	    }
	    return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		setUpMutable();
			
		if(mutable != null)
		{
			if(!isEraserOn)
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			// The path in progress is burned into the cover on every frame, so a stroke shows
			// while the finger is still down.
			alphaCanvas.drawPath(mPath, mPaint);
			mPaint.setXfermode(null);
			canvas.drawBitmap(backgroundImage, 0, 0, mPaint);
		    canvas.drawBitmap(mutable, 0, 0, mPaint);
       }
	}
	
	public void setBackgroundImage(Bitmap bitmap, boolean eraseImage)
	{
		// Before layout the width is 0, so the bitmap is kept as it is and rescaled later.
		if(getWidth() == 0)
		{
			backgroundImage = bitmap;
			needToRescale = true;
		}
		else
			backgroundImage = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
		
		if(eraseImage)
			mutable = null;
	}
	
	private void setUpMutable()
	{
		if(mutable == null)
		{
			if(needToRescale)
			{
				setBackgroundImage(backgroundImage, false);
				needToRescale = false;
			}
			mPaint = new Paint();
		    mPaint.setAntiAlias(true);
		    mPaint.setDither(true);
		    mPaint.setColor(drawColor);
		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setStrokeJoin(Paint.Join.ROUND);
		    mPaint.setStrokeCap(Paint.Cap.ROUND);
		    mPaint.setStrokeWidth(circleRadius*2);
		    mPaint.setFilterBitmap(true);
		    
		    // Opaque black cover the size of the view; it needs the view to be laid out.
		    mutable = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			alphaCanvas = new Canvas(mutable);
			alphaCanvas.drawColor(Color.BLACK);
		}
	}

	public void setThickness(int newThickness)
	{
		// newThickness must be 0 to 4, and mPaint must already exist, made by setUpMutable.
		circleRadius = RADIUS_VALUES[newThickness];
		mPaint.setStrokeWidth(circleRadius*2);
	}
	
	public void setIsEraserOn(boolean isOn)
	{
		isEraserOn = isOn;
	}
	
	public Bitmap getDrawnImage()
	{
		Bitmap drawnImage = Bitmap.createBitmap(backgroundImage.getWidth(), backgroundImage.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawnImage);
		// Fills with the draw color, then stacks the background and the cover on top, matching
		// what is on screen.
		canvas.drawColor(drawColor);
		Paint p = new Paint();
		canvas.drawBitmap(backgroundImage, 0, 0, p);
		canvas.drawBitmap(mutable, 0, 0, p);
		return drawnImage;
	}
	
	public void restartImage()
	{
		mutable = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		alphaCanvas = new Canvas(mutable);
		alphaCanvas.drawColor(Color.BLACK);
	}
	
	public void setDrawColor(int newDrawColor)
	{
		drawColor = newDrawColor;
	}
	
	public int getDrawColor()
	{
		return drawColor;
	}
}
