/*
 * Image button that repeats a callback while held. A touch down posts message 1 at once, and its
 * handler calls onPressRepeat and re-posts itself every repeatInterval ms while pressed. Up or
 * cancel removes the pending repeat and posts message 2, which calls onPressEnd.
 */
package com.ixdenix.api.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class LongPressButton extends AppCompatImageView implements View.OnClickListener 
{
	public interface OnPressListener 
	{
			void onPressRepeat();
			void onPressEnd();
	}
	
	private final Handler handler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1 -> {
						// The listener is called without a null check, so it must be set before
						// the first touch.
						pressListener.onPressRepeat();
						
						// pressed is cleared on release, so a repeat already running schedules no
						// further one.
						if(pressed)
							sendEmptyMessageDelayed(1, repeatInterval);
				}
				
				case 2 -> pressListener.onPressEnd();
			}
		}
	};
	
	private OnPressListener pressListener = null;

	private boolean pressed = false;
	private int repeatInterval = 100;
	
	public LongPressButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	private void init() 
	{
		setOnClickListener(this);
	}
	
	// repeat interval in ms
	public void setOnPressListener(int repeatInterval, OnPressListener l) 
	{
		// Takes effect from the next scheduled repeat.
		this.repeatInterval = repeatInterval;
		pressListener = l;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Move events are ignored, and the gesture is consumed without ImageView's own touch
		// handling.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN -> {
				pressed = true;
				setPressed(true);
				// The first repeat fires immediately instead of after one interval.
				handler.sendEmptyMessage(1);
			}
			
			case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				pressed = false;
				setPressed(false);
				handler.removeMessages(1);
				handler.sendEmptyMessage(2);
			}
		}
			return true;
	}
	
	@Override
	public void onClick(View v) 
	{
	}
}
