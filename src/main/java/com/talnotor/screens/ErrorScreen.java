/*
 * Shows a full-screen white panel with an error message in dark-red text placed over it. The
 * message defaults to the localized "error_misc" string set in the constructor. buildScreen reads
 * m_errorMessage only when it runs, so a caller must assign it before that to show a different
 * text.
 */
package com.talnotor.screens;

import android.content.Context;
import android.util.Log;

import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.Screen;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.widgets.WidgetBuilder;

public class ErrorScreen extends Screen {

    // Instance Variables
    public String                   m_errorMessage = "";
    public boolean                  m_knownReturnURL = false;

    // Functions
    public ErrorScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        // --------------------------------------------------------------
        super(context, metrics, delegate);
        m_errorMessage = AppStrings.getString("error_misc");
    }
    @Override
    public void buildScreen() {

        LayoutConfig        layoutConfig;
        // --------------------------------------------------------------
        Log.e(Config.LOG_TAG, "Screen: Error");

        // Define Global parameters
        WidgetBuilder.sm_metrics = _metrics;
        WidgetBuilder.sm_context = _context;

        // -----------------------------
        // PANEL
        // -----------------------------
        layoutConfig = new LayoutConfig(0, // left
                0, // top
                1, // width
                1.000); // height
        layoutConfig.m_backgroundColor = "white";

        addView(WidgetBuilder.panelWithData(layoutConfig));

        // -----------------------------
        // ERROR MESSAGE LABEL
        // -----------------------------
        layoutConfig = new LayoutConfig(0.150, // left
                0.150, // top
                0.700, // width
                0.700); // height
        layoutConfig.m_textStyle = "error_message";
        layoutConfig.m_textColor = "dark-red";
        layoutConfig.m_backgroundColor = "white";

        // Uses whatever m_errorMessage holds at this moment. Reassigning the field later does not
        // change the label already built.
        addView(WidgetBuilder.labelWithDataAndText(layoutConfig, m_errorMessage));

    }
}
