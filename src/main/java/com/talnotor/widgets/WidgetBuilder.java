/*
 * Static factory for the app's widgets. Each method loads the given LayoutConfig into the shared
 * sm_metrics, creates a view with sm_context, and applies the metrics to it. Both static fields
 * must be set before any call. The config loaded last stays in sm_metrics after the call returns.
 */
package com.talnotor.widgets;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;

import java.util.ArrayList;

public class WidgetBuilder {
    /**
     * Both fields start null, so calling any builder first throws a NullPointerException.
     */
    public static LayoutMetrics sm_metrics = null;
    public static Context sm_context = null;

    public static Button buttonWithDataAndCaption(LayoutConfig data, String caption) {
        sm_metrics.setConfig(data);
        Button button = new Button(sm_context);
        button.setText(caption);
        sm_metrics.applyToButton(button);
        return button;
    }

    public static RelativeLayout panelWithData(LayoutConfig data) {
        sm_metrics.setConfig(data);
        RelativeLayout panel = new RelativeLayout(sm_context);
        sm_metrics.applyToView(panel);
        return panel;
    }

    public static WebView webviewWithData(LayoutConfig data) {
        sm_metrics.setConfig(data);
        WebView wv = new WebView(sm_context);
        sm_metrics.applyToView(wv);
        return wv;
    }

    public static TextView labelWithDataAndText(LayoutConfig data, String text) {
        sm_metrics.setConfig(data);
        TextView tv = new TextView(sm_context);
        tv.setText(text);
        sm_metrics.applyToLabel(tv);
        return tv;
    }

    public static ProgressBar progressBarWithDataAndTint(LayoutConfig data, String tint) {
        sm_metrics.setConfig(data);
        // Uses the horizontal style so the bar shows determinate progress instead of a spinner.
        ProgressBar pb = new ProgressBar(sm_context, null, android.R.attr.progressBarStyleHorizontal);
        sm_metrics.applyToProgressBar(pb, tint);
        return pb;
    }

    public static LabelBox labelBoxWithDataAndLine(LayoutConfig data, String line) {
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(line);
        // Goes through the multi-line path with a one-element list, which LabelBox lays out at the
        // origin.
        return labelBoxWithDataAndLines(data, lines);
    }

    public static LabelBox labelBoxWithDataAndLines(LayoutConfig data, ArrayList<String> lines) {
        sm_metrics.setConfig(data);
        // LabelBox reads and temporarily overrides the config loaded just above. It restores the
        // config so the next line sizes the box itself.
        LabelBox lb = new LabelBox(sm_context, sm_metrics, lines);
        sm_metrics.applyToView(lb);
        return lb;
    }

    public static MoviePlayer moviePlayerWithData(LayoutConfig data) {
        sm_metrics.setConfig(data);
        // The metrics are passed in, but the MoviePlayer constructor does not use them. Only
        // applyToView below sizes the player.
        MoviePlayer mp = new MoviePlayer(sm_context, sm_metrics);
        sm_metrics.applyToView(mp);
        return mp;
    }
}
