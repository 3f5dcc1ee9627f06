package com.welvazo.baseilertu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that tells registered listeners when scrolling reaches the top or the bottom.
 */
public class AutoLoadingListView extends ListView {

    private OnTopReachedListener onTopReachedListener = null;
    private OnBottomReachedListener onBottomReachedListener = null;
    private boolean hasTopListener = false;
    private boolean hasBottomListener = false;

    public AutoLoadingListView(Context context) {
        super(context);
    }

    public AutoLoadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLoadingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTopReachedListener(OnTopReachedListener onTopReachedListener) {
        hasTopListener = true;
        this.onTopReachedListener = onTopReachedListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        hasBottomListener = true;
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public void removeOnTopReachedListener() {
        hasTopListener = false;
        this.onTopReachedListener = null;
    }

    public void removeOnBottomReachedListener() {
        hasBottomListener = false;
        this.onBottomReachedListener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Checked on every scroll change, so the top listener may fire repeatedly while the first
        // row stays fully shown. A list scrolls its rows, not itself, so its own offset stays 0.
        if ((hasTopListener) && (getFirstVisiblePosition() == 0) && (getChildAt(0).getTop() >= getPaddingTop())
                && (this.onTopReachedListener != null)) {
            this.onTopReachedListener.onTopReached(this, l, t, oldl, oldt);
        }

        if (hasBottomListener && getLastVisiblePosition() == getCount() - 1) {
            View view = getChildAt(getChildCount() - 1);
            // Zero only when the last row's bottom meets the visible bottom exactly: bottom
            // 1200, height 800, scrollY 400 gives 0; any other value skips the callback.
            int diff = (view.getBottom() - (getHeight() + getScrollY()));

            if ((diff == 0) && (this.onBottomReachedListener != null)) {
                this.onBottomReachedListener.onBottomReached(this, l, t, oldl, oldt);
            }
        }

        // Listeners run before the superclass handles the change.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnTopReachedListener {
        public void onTopReached(AutoLoadingListView listView, int l, int t, int oldl, int oldt);
    }

    public interface OnBottomReachedListener {
        public void onBottomReached(AutoLoadingListView listView, int l, int t, int oldl, int oldt);
    }
}
