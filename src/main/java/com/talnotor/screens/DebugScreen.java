/*
 * Builds a debug menu: a black title bar and five stacked green buttons, one for each string key,
 * and reports taps back to the delegate. buildScreen looks up each button's caption from its key,
 * stores the button in _buttons under that key and makes this screen its click listener. onClick
 * finds the tapped view in that map and sends the matching key as the delegate message.
 * buildScreen must run before any click, because _buttons is created there.
 */
package com.talnotor.screens;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talnotor.Config;
import com.talnotor.utils.AppStrings;
import com.talnotor.utils.LayoutConfig;
import com.talnotor.utils.LayoutMetrics;
import com.talnotor.utils.Screen;
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.widgets.LabelBox;
import com.talnotor.widgets.WidgetBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugScreen extends Screen implements View.OnClickListener {

    // Instance Variables
    private LabelBox                _timeAllowedBox;
    /**
     * Maps each menu key to its button, so onClick can turn a tapped view back into the key it was
     * built from.
     */
    private Map<String, View>       _buttons = null;

    // Functions
    public DebugScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        // --------------------------------------------------------------
        super(context, metrics, delegate);
    }
    @Override
    public void buildScreen() {

        int                 i;
        double              yPos;
        LayoutConfig        layoutConfig;
        List<String>        keyList;
        List<String>        styleList;
        Button              button;
        // --------------------------------------------------------------
        Log.e(Config.LOG_TAG, "Screen: Debug");

        _buttons = new HashMap<String, View>();

        // Define Global parameters
        WidgetBuilder.sm_metrics = _metrics;
        // These builder fields are static and shared by every screen, so each buildScreen assigns
        // them again before it creates widgets.
        WidgetBuilder.sm_context = _context;

        // -----------------------------
        // HEADER LABEL BOX
        // -----------------------------
        layoutConfig = new LayoutConfig(0, // left
                0, // top
                1, // width
                0.088); // height
        layoutConfig.m_backgroundColor = "black";
        layoutConfig.m_textColor = "white";
        layoutConfig.m_textStyle = "big";

        addView(WidgetBuilder.labelBoxWithDataAndLine(layoutConfig, AppStrings.getString("debug_title")));

        keyList             = new ArrayList<String>();
        keyList.add("debug_default");
        keyList.add("debug_with_prep");
        keyList.add("debug_with_time");
        keyList.add("debug_with_prep_and_time");
        keyList.add("debug_error_screen");

        // Text styles are paired with keyList by position, so this list needs at least as many
        // entries as keyList, or get(i - 1) throws.
        styleList           = new ArrayList<String>();
        styleList.add("large");
        styleList.add("xlarge");
        styleList.add("huge");
        styleList.add("strong");
        styleList.add("default");

        yPos                = 0.15;
        // The loop counts from 1 and reads index i - 1. yPos steps by 0.15, which puts the tops of
        // the five 0.075-high buttons at 0.15, 0.30, 0.45, 0.60 and 0.75.
        for ( i = 1; i <= keyList.size(); i++ ) {
            layoutConfig            = new LayoutConfig(0.150, yPos, 0.700, 0.075);
            layoutConfig.m_gradientStart = "light-green";
            layoutConfig.m_gradientEnd = "dark-green";
            layoutConfig.m_cornerRadius = 3;
            layoutConfig.m_textColor = "white";
            layoutConfig.m_textStyle = styleList.get(i - 1);

            String s = keyList.get(i - 1);
            button = WidgetBuilder.buttonWithDataAndCaption(layoutConfig, AppStrings.getString(s));
            button.setOnClickListener(this);

            // A repeated key would replace the earlier entry, leaving that button on screen but
            // unreachable from onClick.
            _buttons.put(s, button);

            addView(button);

            yPos += 0.15;
        }

    }

    @Override
    public void onClick(View view) {

        // The match is by identity. Each button is a distinct object, so at most one entry matches
        // and a tap sends at most one message.
        for (Map.Entry<String, View> entry : _buttons.entrySet() ) {
            if ( view == entry.getValue() ) {
                Log.i(Config.LOG_TAG, "DebugScreen: Launch with " + entry.getKey());
                m_delegate.screenDidSendMessage(entry.getKey());
            }
        }
    }
}
