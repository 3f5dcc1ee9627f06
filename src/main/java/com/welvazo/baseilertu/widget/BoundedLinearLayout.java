/*
 * A LinearLayout that caps its measured width and height at pixel bounds read from XML attributes,
 * where 0 means no cap. onMeasure shrinks an incoming spec size that is larger than a bound while
 * keeping the spec's mode, then lets LinearLayout measure with the adjusted specs.
 */
package com.welvazo.baseilertu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvazo.baseilertu.R;

public class BoundedLinearLayout extends LinearLayout {

    private final int maxWidth;
    private final int maxHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        // Views built in code have no attributes, so both bounds stay 0 and measuring is never
        // capped.
        maxWidth = 0;
        maxHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both default to 0 pixels, which means no bound.
        TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, R.styleable.bounded_view);
        maxWidth = attrsArray.getDimensionPixelSize(R.styleable.bounded_view_bounded_width, 0);
        maxHeight = attrsArray.getDimensionPixelSize(R.styleable.bounded_view_bounded_height, 0);
        attrsArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxSpecWidth = MeasureSpec.getSize(widthMeasureSpec);

        // For example, a spec size of 900 with maxWidth 600 becomes 600 in the same mode, while a
        // spec size of 400 is left as it is.
        if (maxWidth > 0 && maxSpecWidth > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        int maxSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Height follows the same rule as width, independently of it.
        if (maxHeight > 0 && maxSpecHeight > maxHeight) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
