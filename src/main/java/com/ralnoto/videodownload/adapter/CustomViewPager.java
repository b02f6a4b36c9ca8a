/*
 * A ViewPager that ignores all touch paging until setPageScrollEnabled(true) is called.
 */
package com.ralnoto.videodownload.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pageScrollEnabled = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, both touch methods return false without calling super, so swipes never
        // reach ViewPager, but pages can still be changed in code.
        return pageScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pageScrollEnabled && super.onTouchEvent(ev);
    }

    public void setPageScrollEnabled(boolean pageScrollEnabled) {
        this.pageScrollEnabled = pageScrollEnabled;
    }
}
