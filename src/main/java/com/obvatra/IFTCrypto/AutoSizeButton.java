package com.obvatra.IFTCrypto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.Button;

// 텍스트가 한 줄에 들어가도록 글자 크기를 줄이는 버튼
public class AutoSizeButton extends Button {
    /**
     * minTextSize is only read as the lower bound of the shrink loop, and the loop also stops at 0
     * px.
     */
    private float minTextSize, textSize;
    /** The size last asked for through setTextSize; every fit starts from it. */
    private float maxTextSize;
    private CharSequence displayText = "";

    public AutoSizeButton(Context c) {
        super(c);
        captureText();
        maxTextSize = textSize;
    }

    /**
     * Applies the transformation method, such as all caps, so the text that gets measured is the
     * text actually shown.
     */
    private void captureText() {
        if (getText() != null)
        {
            displayText = getText();
            if (getTransformationMethod() != null) {
                displayText = getTransformationMethod().getTransformation(getText(), this);
            }
        }
        textSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        captureText();
        if (before != after)
            fitTextToWidth(getAvailableWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitTextToWidth(getAvailableWidth());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    /**
     * Left and right compound drawables, each with its padding, are subtracted. Before layout the
     * result can be zero or negative, and fitTextToWidth then does nothing.
     */
    private int getAvailableWidth() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0]; //left
        Drawable right = drawables[2]; //right
        int leftWidth = 0, rightWidth = 0;
        if (left != null)
            leftWidth = left.getMinimumWidth() + getCompoundDrawablePadding();
        if (right != null)
            rightWidth = right.getMinimumWidth() + getCompoundDrawablePadding();

        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - leftWidth - rightWidth;
    }

    /**
     * Starts from the size asked for and shrinks by 1 px per step, measuring on a copy of the
     * paint, until the text lays out on one line; that size is set in pixels. Example: 40 px that
     * fits at 36 px gives 36 px.
     */
    private void fitTextToWidth(int availWidth) {
        if (availWidth <= 0)
            return;

        textSize = maxTextSize;
        TextPaint paint = new TextPaint(getPaint());

        boolean done = false;
        while (!done && textSize > 0.0f && textSize >= minTextSize) {
            paint.setTextSize(textSize);
            StaticLayout layout = new StaticLayout(displayText, paint, availWidth, Layout.Alignment.ALIGN_CENTER, 0.0f, 0.0f, true);
            if (layout.getLineCount() <= 1)
                done = true;
            else
                textSize -= 1.0f;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public float getMinTextSize() {
        return minTextSize;
    }
}
