/*
 * Shows the replay screen: the base screen's content plus a full-width done button along the
 * bottom. A click on it reports "done_replay" to the delegate, and the toggle buttons stay hidden.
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
import com.talnotor.utils.ScreenDelegate;
import com.talnotor.widgets.WidgetBuilder;

public class ReplayScreen extends BaseScreen implements View.OnClickListener {
    private Button _doneButton = null;

    public ReplayScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        super(context, metrics, delegate);
    }

    @Override
    public void buildScreen() {
        Log.e(Config.LOG_TAG, "Screen: Replay");

        super.buildScreen();

        // Add done button.
        LayoutConfig btcfg = new LayoutConfig(0.0, 0.91, 1.0, 0.09);
        btcfg.m_gradientStart = "light-green";
        btcfg.m_gradientEnd = "dark-green";
        btcfg.m_textColor = "white";
        btcfg.m_textStyle = "strong";

        _doneButton = WidgetBuilder.buttonWithDataAndCaption(
                btcfg, AppStrings.getString("button_done_watching"));
        _doneButton.setOnClickListener(this);
        addView(_doneButton);

        // Always hide toggle button on replay.
        showToggleButtons(false);
    }

    @Override
    public void onClick(View v) {
        // The base screen handles its own controls first; only the done button is handled here.
        super.onClick(v);

        if (v == _doneButton) {
            m_delegate.screenDidSendMessage("done_replay");
        }
    }
}
