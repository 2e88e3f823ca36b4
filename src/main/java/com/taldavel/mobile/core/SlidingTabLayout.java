package com.taldavel.mobile.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taldavel.mobilelib.R;

/**
 * Tab strip above the content ViewPager. It shows one tab per page with the adapter's page title,
 * marks the selected page with an indicator bar and switches pages when a tab is tapped. The strip
 * scrolls sideways when the tabs do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DP = 3;

    private final TabStrip _tabStrip;
    private final int _selectedTextColor;
    private final int _inactiveTextColor;

    private ViewPager _viewPager;
    private final ViewPager.OnPageChangeListener _pageChangeListener = new PageChangeListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        // Tabs share the full width when they fit; otherwise each is as wide as its title and the
        // strip scrolls.
        setFillViewport(true);

        // The tabs continue the action bar, unless the layout gives the strip its own background.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.primary));
        }

        _selectedTextColor = ContextCompat.getColor(context, R.color.white);
        _inactiveTextColor = ContextCompat.getColor(context, R.color.inactiveTabText);

        _tabStrip = new TabStrip(context, ContextCompat.getColor(context, R.color.tabIndicator),
                dpToPx(INDICATOR_HEIGHT_DP));
        addView(_tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the pages of viewPager's current adapter. Called again after the pager gets a new
     * adapter; the tabs of the previous adapter are replaced.
     */
    public void setViewPager(ViewPager viewPager) {

        if (_viewPager != null) {
            _viewPager.removeOnPageChangeListener(_pageChangeListener);
        }

        _tabStrip.removeAllViews();
        _viewPager = viewPager;

        if (viewPager == null) {
            return;
        }

        viewPager.addOnPageChangeListener(_pageChangeListener);
        populateTabStrip();
    }

    private void populateTabStrip() {

        PagerAdapter adapter = _viewPager.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;

            TextView tabView = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tabView.setText(title);
            tabView.setOnClickListener(v -> _viewPager.setCurrentItem(position));

            _tabStrip.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        selectTab(_viewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        textView.setAllCaps(true);

        int padding = dpToPx(TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Colours the tab at position as selected and moves the indicator, offset towards the next
     * tab by the given fraction while the pager is being dragged.
     */
    private void selectTab(int position, float positionOffset) {

        int count = _tabStrip.getChildCount();
        if (count == 0 || position < 0 || position >= count) {
            return;
        }

        for (int i = 0; i < count; i++) {
            ((TextView) _tabStrip.getChildAt(i)).setTextColor(i == position ? _selectedTextColor : _inactiveTextColor);
        }

        _tabStrip.setSelection(position, positionOffset);

        // Keep the selected tab centred when the tabs are wider than the screen. scrollTo clamps
        // the position to the scroll range.
        View selectedTab = _tabStrip.getChildAt(position);
        int scrollX = selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth())
                - (getWidth() - selectedTab.getWidth()) / 2;
        scrollTo(scrollX, 0);
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            selectTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Row of tab views that draws the selection indicator along its bottom edge.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint _indicatorPaint = new Paint();
        private final int _indicatorHeight;

        private int _selectedPosition;
        private float _selectionOffset;

        TabStrip(Context context, int indicatorColor, int indicatorHeight) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);

            _indicatorPaint.setColor(indicatorColor);
            _indicatorHeight = indicatorHeight;
        }

        void setSelection(int position, float offset) {
            _selectedPosition = position;
            _selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int count = getChildCount();
            if (count == 0 || _selectedPosition >= count) {
                return;
            }

            View selected = getChildAt(_selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();

            // While dragging, the indicator slides between the selected tab and the next one.
            if (_selectionOffset > 0f && _selectedPosition < count - 1) {
                View next = getChildAt(_selectedPosition + 1);
                left += _selectionOffset * (next.getLeft() - left);
                right += _selectionOffset * (next.getRight() - right);
            }

            canvas.drawRect(left, getHeight() - _indicatorHeight, right, getHeight(), _indicatorPaint);
        }
    }
}
