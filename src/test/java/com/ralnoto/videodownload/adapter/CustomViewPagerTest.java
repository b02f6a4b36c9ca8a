/*
 * Checks that CustomViewPager ignores touch until setPageScrollEnabled(true) is called, while
 * programmatic page changes keep working. A two-page adapter of plain views gives the pager pages
 * to move between. Setting the pager as the activity's content attaches it before any touch is
 * sent.
 */
package com.ralnoto.videodownload.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    @Test
    public void swipesAreIgnoredUntilEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, Robolectric.buildAttributeSet().build());
        // Each page object is the view itself, so isViewFromObject matches by identity and
        // destroyItem can remove it directly.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        activity.setContentView(pager);
        // One ACTION_DOWN at (10, 10) is reused for every touch call below.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // While swiping is disabled, both interception and handling return false, so the touch is
        // not consumed.
        assertFalse(pager.onInterceptTouchEvent(down));
        assertFalse(pager.onTouchEvent(down));
        // Moving to page 1 from code is expected to work even with swiping off.
        pager.setCurrentItem(1);
        assertEquals(1, pager.getCurrentItem());

        pager.setPageScrollEnabled(true);
        // Once swiping is enabled, the same down event is consumed.
        assertTrue(pager.onTouchEvent(down));
    }
}
