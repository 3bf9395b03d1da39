package com.zensadex.wildfire.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icon tabs, one per page of a ViewPager. Tapping a tab shows its page; the host calls
 * setSelectedTab when the page changes, and the selected icon is shown at full opacity.
 */
public class TabBarView extends LinearLayout {

    /**
     * Implemented by the pager's adapter to give each page its tab icon.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private ViewPager viewPager;

    public TabBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();

        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            if (adapter instanceof IconTabProvider) {
                tab.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
            }
            tab.setContentDescription(adapter.getPageTitle(i));
            tab.setScaleType(ImageView.ScaleType.CENTER);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.gravity = Gravity.CENTER;
            tab.setLayoutParams(params);

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab);
        }

        setSelectedTab(pager.getCurrentItem());
    }

    public void setSelectedTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
