/*
 * Lets RecyclerView items report clicks and long clicks through AdapterView's listener interfaces.
 * Each child attached to the window gets this view as its click and long-click listener unless it
 * already has a click listener. The handlers then map the child to its adapter position. Children
 * with no background also get the theme's selectable item background for touch feedback.
 */
package com.ixdenix.api.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

// Add OnItemClickListener & OnItemLongClickListener for RecyclerView
public class ClickableRecyclerView extends RecyclerView implements View.OnClickListener, View.OnLongClickListener 
{
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	
	public ClickableRecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ClickableRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Resolves the theme's selectableItemBackground to a resource id, reads a drawable from a
	 * typed array built on it, and recycles the array afterwards.
	 */
	private void setDefaultBackground(View v)
	{
		var outValue = new TypedValue();
		var selectableItemBackgroundAttr = android.R.attr.selectableItemBackground;
		getContext().getTheme().resolveAttribute(selectableItemBackgroundAttr, outValue, true);
		
		var themeAttributes = getContext().getTheme().obtainStyledAttributes(outValue.resourceId, new int[]{ selectableItemBackgroundAttr });
		var selectableItemBackground = themeAttributes.getDrawable(0);
		
		v.setBackground(selectableItemBackground);
		
		themeAttributes.recycle();
	}
	
    @Override
    public void onChildAttachedToWindow(View child)
	{
        super.onChildAttachedToWindow(child);
		
        // A child with its own click listener keeps it and gets no long-click listener from here
        // either.
        if(!child.hasOnClickListeners())
		{
            child.setOnClickListener(this);
            child.setOnLongClickListener(this);
        }
        
        if(child.getBackground() == null)
        	setDefaultBackground(child);
    }

    @Override
    public void onClick(View v)
	{
        if(itemClickListener != null)
		{
            // Negative when the view has no current adapter position, for example while it is
            // being removed; nothing is reported then.
            var position = getChildAdapterPosition(v);
		
            if(position >= 0)
                itemClickListener.onItemClick(null, v, position, 0);
        }
    }

    @Override
    public boolean onLongClick(View v)
	{
        if(itemLongClickListener != null)
		{
            var position = getChildAdapterPosition(v);
	
            if(position >= 0)
                return itemLongClickListener.onItemLongClick(null, v, position, 0);
        }
        
        // Returning false leaves the long press unconsumed, so default handling continues.
        return false;
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) 
	{
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) 
	{
        this.itemLongClickListener = itemLongClickListener;
    }
}
