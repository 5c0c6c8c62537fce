/*
 * Draws a rotary control: a ring in one color or a sweep gradient, a line from the centre to a
 * thumb, and the thumb at the current angle. Dragging the thumb updates the angle and reports
 * progress as the fraction of a turn from startAngle, and lifting the finger reports a release. A
 * main-looper handler switches to SMALL mode after three seconds without interaction, so the view
 * measures down to the thumb alone. A touch down switches back to FULL, and each release restarts
 * the timer.
 */
package com.ixdenix.api.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import app.geometry.Point2;
import app.ids2.ResourceIds;

public class CircularSlider extends View 
{
	/**
	 * Holds the slider weakly, so a pending message does not keep the view reachable; if the view
	 * has been collected, the message is dropped.
	 */
	private static class ModeHandler extends Handler
	{
		private final WeakReference<CircularSlider> sliderRef;
		
		public ModeHandler(CircularSlider slider)
		{
			// Uses the main looper so setMode, which requests layout, runs on the UI thread.
			super(Looper.getMainLooper());
			sliderRef = new WeakReference<>(slider);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			var slider = sliderRef.get();
			if(slider == null) return;
			
			slider.setMode(SliderMode.SMALL);
		}
	}
	
    public enum SliderMode 
	{
        FULL,
        SMALL,
    }
    
    public interface OnSliderChangeListener 
	{
        /**
         * progress is (angle - startAngle) / 2π, the fraction of a turn from the start angle.
         */
        void onAngleChanged(double progress);
        
        void onAngleReleased(double progress);
    }

    private int centerX;
    private int centerY;

    private final Paint paint = new Paint();

    private int radius;

    /**
     * FULL-mode side length, taken from the first measured width and kept after that.
     */
    private int size;

    private int borderColor;
    /**
     * When set, the ring is drawn with a sweep gradient of these colors instead of borderColor.
     */
    private int[] gradientColors;
    private int borderThickness;
    private int padding;

    private int thumbSize;
    private int thumbColor;
    private Drawable thumbImage;
    
    /**
     * Angles in radians, counterclockwise from the positive x axis with y pointing up.
     */
    private double startAngle;
    private double angle;
    private double angleDelta = 0.0;
    private boolean dragging = false;
    /**
     * Created on ACTION_DOWN, so it exists before any drag move reaches updateTouchPoint.
     */
    private Point2 touchPoint;
    private SweepGradient gradient;

    private OnSliderChangeListener listener;
    private ModeHandler handler;
    
    private SliderMode mode = SliderMode.FULL;

    /**
     * Thumb centre from the last FULL-mode draw; onTouchEvent hit-tests against it.
     */
    private int thumbX;
    private int thumbY;
    
    public CircularSlider(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircularSlider(final Context context, final AttributeSet attrs, final int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
    
    private void updateTouchPoint(int x, int y)
    {
    	var currentPos = new Point2(x, y);
    	var center = new Point2(centerX, centerY);
    	var deltaStartElement = new Point2(touchPoint.x - center.x, touchPoint.y - center.y);
    	var deltaEndElement = new Point2(currentPos.x - center.x, currentPos.y - center.y);
    	// The sign of the cross product gives the turn direction
    	angleDelta = deltaStartElement.cross(deltaEndElement);
    	
    	touchPoint.x = x;
    	touchPoint.y = y;
    }

    /**
     * The fallback circle's radius is thumbSize, so its diameter 2 * thumbSize fits inside the
     * SMALL size of thumbSize * 2 + 20.
     */
    private void drawSmallMode(Canvas canvas) 
    {
        if(thumbImage != null)
		{
            thumbImage.setBounds(centerX - thumbSize / 2,
                               centerY - thumbSize / 2,
                               centerX + thumbSize / 2,
                               centerY + thumbSize / 2);
			
            thumbImage.draw(canvas);
        } 
		else 
		{
            paint.setColor(thumbColor);
            paint.setStyle(Paint.Style.FILL);
			
            canvas.drawCircle(centerX, centerY, this.thumbSize, paint);
        }
    }

    private void drawFullMode(Canvas canvas)
	{
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderThickness);
        paint.setAntiAlias(true);

        // The gradient applies only to the ring and is cleared afterwards, so the line and thumb
        // use plain colors.
        if(gradient != null) paint.setShader(gradient);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setShader(null);

        // Screen y grows downward, so the sine is subtracted: at angle π/2 the thumb sits at
        // (centerX, centerY - radius), the top of the ring.
        thumbX = (int)(centerX + radius * Math.cos(angle));
        thumbY = (int)(centerY - radius * Math.sin(angle));

        // The line keeps borderColor and the stroke style, only narrower.
        paint.setStrokeWidth(2);
        canvas.drawLine(centerX, centerY, thumbX, thumbY, paint);
		
        if(thumbImage != null)
		{
            thumbImage.setBounds(thumbX - thumbSize / 2,
                               thumbY - thumbSize / 2,
                               thumbX + thumbSize / 2,
                               thumbY + thumbSize / 2);
			
            thumbImage.draw(canvas);
        } 
		else 
		{
            paint.setColor(thumbColor);
            paint.setStyle(Paint.Style.FILL);
			
            canvas.drawCircle(thumbX, thumbY, thumbSize, paint);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) 
	{
        var a = context.obtainStyledAttributes(attrs, ResourceIds.ATTRS_CIRCULAR_SLIDER, defStyleAttr, 0);
        var startAngleRadians = a.getFloat(ResourceIds.ATTRS_START_ANGLE, (float)Math.PI / 2f);
        var angleRadians = a.getFloat(ResourceIds.ATTRS_ANGLE, (float)Math.PI / 2f);
        var thumbSize = a.getDimensionPixelSize(ResourceIds.ATTRS_THUMB_SIZE, 50);
        var thumbColor = a.getColor(ResourceIds.ATTRS_THUMB_COLOR, Color.GRAY);
        var borderThickness = a.getDimensionPixelSize(ResourceIds.ATTRS_BORDER_THICKNESS, 20);
        var borderColor = a.getColor(ResourceIds.ATTRS_SLIDER_BORDER_COLOR, Color.RED);
        var gradientColors = a.getString(ResourceIds.ATTRS_BORDER_GRADIENT_COLORS);
        var thumbDrawable = a.getDrawable(ResourceIds.ATTRS_THUMB_IMAGE);
        
        setStartAngle(startAngleRadians);
        setAngle(angleRadians);
        setBorderThickness(borderThickness);
        setBorderColor(borderColor);
		
        // The expected format is colors separated by ';', each in a form Color.parseColor accepts;
        // an entry it cannot parse throws.
        if(gradientColors != null)
            setBorderGradientColors(gradientColors.split(";"));

        setThumbSize(thumbSize);
        setThumbImage(thumbDrawable);
        setThumbColor(thumbColor);

        // Averages the six padding values into one: 12 px on every side gives 72 / 6 = 12. The
        // result only shrinks the ring radius in onSizeChanged.
        setPadding((getPaddingLeft() + getPaddingRight() + getPaddingBottom() + getPaddingTop() + getPaddingEnd() + getPaddingStart()) / 6);

        a.recycle();
		
        handler = new ModeHandler(this);
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    private void updateAngle(int x, int y) 
	{
        // atan2 with y flipped gives an angle in (-π, π]. Example: with startAngle π/2, a touch
        // straight right of centre gives angle 0 and progress (0 - π/2) / 2π = -0.25; for that
        // start a touch yields progress in (-0.75, 0.25].
        angle = Math.atan2(centerY - y, x - centerX);
		
        if(listener != null)
            listener.onAngleChanged((angle - startAngle) / (2.0 * Math.PI));
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
	{
        super.onDraw(canvas);
		
        switch(mode)
		{
            case FULL -> drawFullMode(canvas);
            case SMALL -> drawSmallMode(canvas);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
        // Only the first pass sets size, so later FULL measures reuse it even if the constraints
        // change.
        if(size == 0)
			size = MeasureSpec.getSize(widthMeasureSpec);
		
        switch(mode)
		{
            case FULL -> setMeasuredDimension(size, size);
            // Room for a thumb of radius thumbSize plus a 10 px margin on each side.
            case SMALL -> setMeasuredDimension(thumbSize * 2 + 20, thumbSize * 2 + 20);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
        int size = Math.min(w, h);
        int left = (w - size) / 2;
        int top = (h - size) / 2;

        int right = left + size;
        int bottom = top + size;

        // Centre of the largest square in the view. Example: w 300, h 200 gives size 200, right
        // 250, centerX = 125 + 25 = 150, bottom 200, centerY = 100 + 0 = 100.
        centerX = right / 2 + (w - right) / 2;
        centerY = bottom / 2 + (h - bottom) / 2;

        // Keeps the stroke inside the square: with size 200, the default 20 px border and no
        // padding, radius = 100 - 10 - 0 = 90 and the stroke reaches 100.
        radius = size / 2 - borderThickness / 2 - padding;
		
        // The gradient is built from the centre, so it is rebuilt whenever the size changes.
        if(gradientColors != null)
			gradient = new SweepGradient(centerX, centerY, gradientColors, null);
		
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) 
	{
        switch(e.getAction())
		{
            case MotionEvent.ACTION_DOWN -> {
            	setMode(SliderMode.FULL);
                
                var touchX = (int)e.getX();
                var touchY = (int)e.getY();
				
                touchPoint = new Point2(touchX, touchY);
				
                // The hit box extends thumbSize on each side of the thumb centre, edges excluded;
                // a touch elsewhere only restores FULL mode.
                if(touchX < thumbX + thumbSize &&
					touchX > thumbX - thumbSize &&
					touchY < thumbY + thumbSize &&
					touchY > thumbY - thumbSize)
				{
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    updateAngle(touchX, touchY);
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                if(dragging)
				{
                    int touchX = (int)e.getX();
                    int touchY = (int)e.getY();
					
                    updateAngle(touchX, touchY);
                    updateTouchPoint(touchX, touchY);
                    // Each drag step cancels the pending switch to SMALL; the timer restarts on
                    // release.
                    handler.removeMessages(0);
                }
			}
            // Runs even when no drag started, so a tap anywhere reports the current angle as
            // released.
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                getParent().requestDisallowInterceptTouchEvent(false);
				
                dragging = false;
				
				if(listener != null)
					listener.onAngleReleased((this.angle - startAngle) / (2.0 * Math.PI));
				
                if(mode == SliderMode.FULL)
				{
                	handler.removeMessages(0);
                	handler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        }

        invalidate();
        // Consumes every event so move and up events keep arriving.
        return true;
    }

    public void setAngle(double angle) 
	{
        this.angle = angle;
        invalidate();
    }

    public void setStartAngle(double startAngle) 
	{
        // Used only for progress and setPosition, so no redraw is needed.
        this.startAngle = startAngle;
    }

    public void setBorderColor(int color) 
	{
        this.borderColor = color;
    }
	
	public void setBorderGradientColors(int[] colors)
	{
		if(colors == null)
		{
			gradientColors = null;
			gradient = null;
		}
		else
		{
			gradientColors = Arrays.copyOf(colors, colors.length);
			// Centred at (radius, radius) until onSizeChanged rebuilds it around the real centre.
			gradient = new SweepGradient(radius, radius, gradientColors, null);
		}
	}
	
    public void setBorderGradientColors(String[] colors) 
	{
		// Only stores the parsed colors; the gradient is built from them on the next
		// onSizeChanged.
		gradientColors = new int[colors.length];
		
        for(int i = 0; i < colors.length; i++)
            gradientColors[i] = Color.parseColor(colors[i]);
    }

    public void setBorderThickness(int px) 
	{
        borderThickness = px;
    }

    public void setThumbSize(int px) 
	{
        thumbSize = px;
    }

    public void setThumbColor(int color) 
	{
        thumbColor = color;
    }

    public void setThumbImage(Drawable drawable) 
	{
        thumbImage = drawable;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) 
	{
        this.listener = listener;
    }

    public void setMode(SliderMode mode) 
	{
        if(this.mode != mode)
		{
            this.mode = mode;
            // The two modes measure to different sizes, so a new layout pass is needed.
            requestLayout();
        }
    }

    public void setPadding(int padding) 
	{
        // Single-value overload, separate from View's four-argument setPadding; read only in
        // onSizeChanged.
        this.padding = padding;
    }
	
	// Position in the [0;1] range
	public void setPosition(double nth)
	{
		// Out-of-range values are ignored. Example: with startAngle π/2, nth = 0.25 gives angle π,
		// the left side of the ring.
		if(nth >= 0 && nth <= 1)
			angle = startAngle + 2 * Math.PI * nth;
	}
}
