package com.zensadex.wildfire.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that, once resizing is enabled, takes the height of its current page. This lets it
 * sit inside a scroll view, where a plain ViewPager measures to no height. Callers request a
 * layout after a page change so the height follows the new page.
 */
public class CustomViewPager extends ViewPager {

    private boolean resizeEnabled = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResizeEnabled(boolean resizeEnabled) {
        this.resizeEnabled = resizeEnabled;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!resizeEnabled) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The first pass lets the pager add its pages, which only then can be measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int height = 0;
        View currentPage = getCurrentPageView();
        if (currentPage != null) {
            currentPage.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = currentPage.getMeasuredHeight();
        } else {
            // Page not known: the tallest page decides.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        height += getPaddingTop() + getPaddingBottom();

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The view of the current page, when the adapter hands out fragments it keeps (as the main
     * screen's adapter does); otherwise null.
     */
    private View getCurrentPageView() {
        if (getAdapter() instanceof FragmentPagerAdapter) {
            Fragment page = ((FragmentPagerAdapter) getAdapter()).getItem(getCurrentItem());
            View view = page != null ? page.getView() : null;
            if (view != null && view.getParent() == this) {
                return view;
            }
        }
        return null;
    }
}
