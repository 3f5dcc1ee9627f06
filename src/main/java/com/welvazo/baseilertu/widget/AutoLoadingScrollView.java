/*
 * Extends ScrollView to call optional callbacks when scrolling reaches the top or the exact bottom
 * of its content. Each setter stores a listener and raises its flag, and each remove method clears
 * both. On every scroll change, onScrollChanged checks the top and bottom conditions first and
 * only then hands the change on to ScrollView.
 */
package com.welvazo.baseilertu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class AutoLoadingScrollView extends ScrollView {

    private OnTopReachedListener onTopReachedListener = null;
    private OnBottomReachedListener onBottomReachedListener = null;
    private boolean hasTopListener = false;
    private boolean hasBottomListener = false;

    public AutoLoadingScrollView(Context context) {
        super(context);
    }

    public AutoLoadingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLoadingScrollView(Context context, AttributeSet attrs, int defStyle) {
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
        // Fires whenever a scroll change leaves scrollY at 0, so it can fire more than once while
        // the view stays at the top.
        if ((hasTopListener) && (getScrollY() == 0) && (this.onTopReachedListener != null)) {
            this.onTopReachedListener.onTopReached(this, l, t, oldl, oldt);
        }

        if (hasBottomListener) {
            // The last child's bottom edge is taken as the end of the content.
            View view = getChildAt(getChildCount() - 1);
            // Zero only when the content's bottom meets the visible bottom exactly. For example,
            // child bottom 1500, height 600 and scrollY 900 give 0, so the callback runs. Any
            // overshoot or shortfall skips it.
            int diff = (view.getBottom() - (getHeight() + getScrollY()));

            if ((diff == 0) && (this.onBottomReachedListener != null)) {
                this.onBottomReachedListener.onBottomReached(this, l, t, oldl, oldt);
            }
        }

        // Listeners run before ScrollView's own handling of the change.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnTopReachedListener {
        public void onTopReached(AutoLoadingScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    public interface OnBottomReachedListener {
        public void onBottomReached(AutoLoadingScrollView scrollView, int l, int t, int oldl, int oldt);
    }
}
