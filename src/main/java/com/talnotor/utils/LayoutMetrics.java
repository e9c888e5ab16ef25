/*
 * Turns a layout config given as fractions of a container's size into pixel geometry, then styles
 * Android views from it. The constructor records the container's width and height once. setConfig,
 * or refresh after m_config changes, scales the config's left, top, width and height by those
 * dimensions. applyToView turns the result into RelativeLayout margins and a GradientDrawable
 * background, and the text, button, label and progress-bar variants build on it. stashConfig and
 * unstashConfig save and restore a copy of the config around temporary edits, and getTextHeight
 * measures wrapped text on its own.
 */
package com.talnotor.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotor.Config;

public class LayoutMetrics {

    private RelativeLayout _container = null;

    /**
     * Container size in pixels, read only in the constructor, so later resizes of the container
     * are not picked up.
     */
    private float _appWidth = 0.0f;
    private float _appHeight = 0.0f;
    private float _fontFactor = 1.0f;
    /**
     * Pixel geometry for the current config; these values are stale until refresh runs again.
     */
    private int _left = 0;
    private int _top = 0;
    private int _width = 0;
    private int _height = 0;

    /**
     * Public so callers can edit it in place; applyToView calls refresh, so such edits take effect
     * at the next apply.
     */
    public LayoutConfig m_config = null;
    private LayoutConfig _stashedConfig = null;

    public Context m_context = null;

    public LayoutMetrics(RelativeLayout container) {
        _container = container;

        // If the container has not been laid out yet, Android reports 0 here, and every size
        // derived later becomes 0.
        _appWidth = _container.getWidth();
        _appHeight = _container.getHeight();
        // Font sizes are designed for a reference height of 940
        _fontFactor = _appHeight / 940.0f;

        Log.i(Config.LOG_TAG, "APP_DIMENSION: Width:"+_appWidth + " Height:"+_appHeight);
    }

    public void setConfig(LayoutConfig config) {
        m_config = config;
        refresh();
    }

    public void refresh() {
        // Each fraction scales the matching container side, e.g. width 1080 and m_left 0.1 give
        // _left 108.
        _left = (int)(_appWidth*m_config.m_left);
        _top  = (int)(_appHeight*m_config.m_top);
        _width  = (int)(_appWidth*m_config.m_width);
        _height = (int)(_appHeight*m_config.m_height);
    }

    public void stashConfig() {
        _stashedConfig = LayoutConfig.carbonCopy(m_config);
    }

    /**
     * Restores a copy rather than the stashed object, and clears the stash so a second call does
     * nothing; the pixel fields change only at the next refresh or apply.
     */
    public void unstashConfig() {
        if (_stashedConfig != null) {
            m_config = LayoutConfig.carbonCopy(_stashedConfig);
            _stashedConfig = null;
        }
    }

    /**
     * Runs refresh first, so the margins and size always match the current m_config even if it was
     * edited directly.
     */
    public void applyToView(View v) {
        refresh();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_width, _height);
        layoutParams.leftMargin = _left;
        layoutParams.topMargin = _top;
        Log.i(Config.LOG_TAG, "NEW WIDGET!!- Left:" + layoutParams.leftMargin + " Top:" + layoutParams.topMargin + " Width:" + _width + " Height:" + _height);

        v.setLayoutParams(layoutParams);

        GradientDrawable gd = new GradientDrawable();

        // A stroke is added only for a positive border width, and the width is truncated to whole
        // pixels.
        if (m_config.m_borderWidth > 0.0) {
            gd.setStroke((int)m_config.m_borderWidth, ColorSwatch.getColor(m_config.m_borderColor));
        }

        gd.setColor(ColorSwatch.getColor(m_config.m_backgroundColor));

        // When both gradient ends are named, setColors replaces the solid background color set
        // just above.
        if (m_config.m_gradientStart.length() > 0 && m_config.m_gradientEnd.length() > 0) {
            gd.setColors(new int [] {ColorSwatch.getColor(m_config.m_gradientStart), ColorSwatch.getColor(m_config.m_gradientEnd)});
        }

        if (m_config.m_cornerRadius > 0.0) {
            gd.setCornerRadius((float)m_config.m_cornerRadius);
        }

        v.setBackground(gd);
    }

    /**
     * applyToView must run first so that _height is current when applyPadding uses it.
     */
    public void applyToTextView(TextView textView) {
        applyToView(textView);
        applyPadding(textView, applyToText(textView));
    }

    public int applyToText(TextView textView) {
        textView.setTextColor(ColorSwatch.getColor(m_config.m_textColor));
        // Any value other than "left" or "right" centres the text.
        if (m_config.m_textAlign.equals("left")) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        } else if (m_config.m_textAlign.equals("right")) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        } else {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // These are pixel sizes at the reference height; only "large" and "strong" also switch to
        // bold, and an unknown style gets 17.
        int fontSize;
        if (m_config.m_textStyle.equals("big")) {
            fontSize = 26;
        } else if (m_config.m_textStyle.equals("large")) {
            fontSize = 22;
            textView.setTypeface(null, Typeface.BOLD);
        } else if (m_config.m_textStyle.equals("xlarge")) {
            fontSize = 28;
        } else if (m_config.m_textStyle.equals("huge")) {
            fontSize = 218;
        } else if (m_config.m_textStyle.equals("strong")) {
            textView.setTypeface(null, Typeface.BOLD);
            fontSize = 17;
        } else if (m_config.m_textStyle.equals("error_message")) {
            fontSize = 20;
        } else {
            fontSize = 17;
        }

        // E.g. a container 1880 px high gives a factor of 2.0, so "big" (26) becomes 52 px.
        int textHeight = (int)(fontSize * _fontFactor);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);

        Log.i(Config.LOG_TAG, m_config.m_textStyle + " textHeight is:"+textHeight);

        textView.setGravity(Gravity.CENTER);

        return (textHeight);
    }

    /**
     * Pads only the top, moving the text down inside 90% of the view height; e.g. _height 100 and
     * textHeight 34 give (90 - 34) / 2 = 28 px.
     */
    public void applyPadding(TextView textView, int textHeight) {
        if (Config.APPLY_VERTICAL_PADDING) {
            double div = _height * 0.9d;
            int pad = (int)div - textHeight;
            int padAll = pad / 2;
            textView.setPadding(0,padAll,0,0);
        }
    }

    public void applyToButton(Button button) {
        applyToTextView(button);
        button.setGravity(Gravity.CENTER);
    }

    /**
     * Unlike applyToTextView, a label gets no vertical padding.
     */
    public void applyToLabel(TextView textView) {
        applyToView(textView);
        applyToText(textView);
    }

    /**
     * The bar's fill is a rounded shape wrapped in a ClipDrawable, so it shows from the left in
     * proportion to the progress level.
     */
    public void applyToProgressBar(ProgressBar progressBar, String barColor) {
        applyToView(progressBar);

        // Eight values give the x and y radius of each of the four corners, 5 px each; null inset
        // and inner radii make the shape solid.
        float[] outerRadius = new float[] {5,5,5,5,5,5,5,5};
        RectF inset = null;
        float[] innerRadius = null;

        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadius, inset, innerRadius));
        drawable.getPaint().setColor(ColorSwatch.getColor(barColor));

        ClipDrawable progressDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        progressBar.setProgressDrawable(progressDrawable);
        // Doubles the drawn thickness of the bar without changing its layout height.
        progressBar.setScaleY(2f);
    }

    /**
     * The result is the number of wrapped lines times the height of "Py", which spans both
     * ascender and descender. Empty text counts as 0 lines and returns 0; a width narrower than one
     * character takes one character a line.
     */
    public static int getTextHeight(String text, int desiredWidth, float textSize, Typeface typeface ) {

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);

        int nLength = text.length();
        int nNumLines = 0;
        int nIterPos = 0;
        int nMaxWidth = desiredWidth;

        // Count the lines the text wraps into at the given width
        while(nIterPos < nLength)
        {
            // breakText returns how many characters fit in nMaxWidth starting at nIterPos, so the
            // loop moves forward by one line each time.
            nIterPos += Math.max(1, textPaint.breakText(text, nIterPos, nLength, true, nMaxWidth, null));
            ++nNumLines;
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds("Py", 0, 2, bounds);

        int nHeight = bounds.height();
        // E.g. text that wraps into 3 lines with a "Py" height of 20 px gives 60.
        int nTotalTextHeight = nNumLines * nHeight;

        return(nTotalTextHeight);
    }

}
