/*
 * An abstract full-screen ViewGroup that subclasses fill with child views in buildScreen. onLayout
 * places every child at the absolute margins and size stored in its RelativeLayout.LayoutParams
 * and ignores the bounds it is given. Those params come from LayoutMetrics.applyToView, and any
 * child must have them before layout runs. m_delegate is the owner that messages from the screen
 * can be sent to.
 */
package com.talnotor.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class Screen extends ViewGroup {

    /**
     * Set only by the three-argument constructor; otherwise it stays null.
     */
    public ScreenDelegate m_delegate = null;
    protected LayoutMetrics _metrics = null;
    protected Context _context = null;

    public Screen(Context context, LayoutMetrics metrics) {
        super(context);

        _metrics = metrics;
        _context = context;

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Screen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        super(context);

        m_delegate = delegate;
        _metrics = metrics;
        _context = context;

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public abstract void buildScreen();

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        // Position each child by the margins and size of its RelativeLayout params
        for (int i=0; i<count; i++) {
            View child = getChildAt(i);

            // A child whose params are not RelativeLayout.LayoutParams makes this cast throw a
            // ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)child.getLayoutParams();

            // E.g. margins 108,94 and size 200x50 give bounds 108,94 to 308,144.
            child.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
        }
    }
}
