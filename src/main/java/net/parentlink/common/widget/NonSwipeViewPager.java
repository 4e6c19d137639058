package net.parentlink.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager that only changes page through setCurrentItem: touches are ignored. */
public class NonSwipeViewPager extends ViewPager
{
	public NonSwipeViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return false;
	}
}
