/*
 * Builds a view group that shows one or more strings as stacked TextViews, each positioned from
 * the shared LayoutMetrics configuration. The constructor temporarily overrides that configuration
 * for each line and sizes the line, then puts it back. Lines are kept in _lines in bottom-up
 * order, and setTextAtIndex edits them by that order. onLayout places each child from its
 * RelativeLayout margins and size.
 */
package com.talnotor.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joshdholtz.sentry.Sentry;
import com.talnotor.Config;
import com.talnotor.utils.LayoutMetrics;

import java.util.ArrayList;

public class LabelBox extends ViewGroup {
    private ArrayList<TextView> _lines;

    public LabelBox(Context context, LayoutMetrics metrics, ArrayList<String> lines) {
        super(context);
        _lines = new ArrayList<TextView>();
        if(lines.size() == 1) {
            // The overrides below sit between stashConfig and unstashConfig, so WidgetBuilder can
            // apply the caller's configuration to the box itself right after construction.
            metrics.stashConfig();
            metrics.m_config.m_top = 0.0;
            metrics.m_config.m_left = 0.0;
            TextView textview = new TextView(metrics.m_context);
            textview.setText(lines.get(0));
            metrics.applyToTextView(textview);
            _lines.add(textview);
            metrics.unstashConfig();
        } else {
            // Captured before the per-line overrides change m_height.
            double height = metrics.m_config.m_height;
            metrics.stashConfig();
            metrics.m_config.resetStyle();

            // Lines are stacked from the bottom up, starting with the last one.
            // The bottom line gets extra space above it and keeps the configured
            // text style; the lines above it use the default style.
            double line_height = 0.85 * height / lines.size();
            // Example with height 100 and 4 lines: line_height is 21.25 and top_space is 20. The
            // bottom line gets top 58.75 and height 41.25. The next line gets top 57.5 and height
            // 21.25.
            double top_space = 0.20 * height;
            int i = lines.size();
            double j = 0.0;
            boolean first_pass = true;
            while(i-- > 0) {
                String line = lines.get(i);
                Log.i(Config.LOG_TAG, "LabelBox: adding line: "+line);
                TextView text = new TextView(metrics.m_context);
                text.setText(line);
                metrics.m_config.m_left = 0.0;
                metrics.m_config.m_backgroundColor = "transparent";
                // j counts the lines already placed, so each later line moves up by one
                // line_height.
                metrics.m_config.m_top = height - (top_space + line_height) - j * line_height;
                metrics.m_config.m_height = line_height + top_space;
                metrics.applyToView(text);
                metrics.applyToText(text);
                _lines.add(text);
                // Runs once, after the bottom line, so only that line keeps the configured style
                // and the extra top space.
                if(first_pass) {
                    metrics.m_config.m_textStyle = "default";
                    top_space = 0.0;
                    first_pass = false;
                }
                j += 1.0;
            }
            metrics.unstashConfig();
        }

        // Children are added in _lines order, so the bottom line is child 0.
        for(TextView line : _lines) {
            addView(line);
        }
    }

    /**
     * Update the text in a line of the label box.
     * @param index - pass the index of the line to update (zero based, 0 is bottom line)
     */
    public void setTextAtIndex(String text, int index) {
        // Indexes at or past the line count are ignored. In the multi-line case index 0 holds the
        // last string passed in.
        if(_lines.size() > index) {
            _lines.get(index).setText(text);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i = 0;i<getChildCount();i++) {
            View child = getChildAt(i);
            try {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                // Margins give the child's origin inside this group, and the layout width and
                // height give its size.
                child.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
            } catch (ClassCastException e) {
                Sentry.captureException(e);
                // Params of any other type are reported to Sentry, and the child gets the bounds
                // passed to this group.
                child.layout(l, t, r, b);
            }
        }
    }
}
