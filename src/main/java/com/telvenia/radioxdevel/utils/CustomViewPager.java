/*
 * Switches a ViewPager's own paging on and off with one flag: while it is set, the touch and key
 * handlers answer false before the ViewPager code runs.
 */
package com.telvenia.radioxdevel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping and key paging can be turned off (the TV layout changes pages only
 * through its own tabs).
 */
public class CustomViewPager extends ViewPager {

    /**
     * False by default, so the pager swipes and pages normally until setPagingDisabled(true) is
     * called.
     */
    private boolean pagingDisabled;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingDisabled(boolean pagingDisabled) {
        this.pagingDisabled = pagingDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is off the ViewPager never sees the gesture and
        // the touches still reach the page's child views.
        return !pagingDisabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !pagingDisabled && super.onTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return !pagingDisabled && super.executeKeyEvent(event);
    }
}
