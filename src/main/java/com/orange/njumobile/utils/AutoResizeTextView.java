package com.orange.njumobile.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, one pixel at a time from the size the layout gives, until the
 * text fits the width it is measured at.
 */
public class AutoResizeTextView extends TextView {

    private final float mLayoutTextSize;
    private float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutTextSize = getTextSize();
        mMaxTextSize = mLayoutTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width, as in measure(0, 0), lets the text keep the layout's size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            mMaxTextSize = mLayoutTextSize;
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            mMaxTextSize = fitTextSize(width);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mMaxTextSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private float fitTextSize(int width) {
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = mLayoutTextSize;
        paint.setTextSize(size);
        while (size > 1 && paint.measureText(text) > width) {
            size--;
            paint.setTextSize(size);
        }
        return size;
    }

    /**
     * The largest size, in pixels, at which the current text fits the width it was last measured
     * at.
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }
}
