/*
 * Shows the choices after a recording: optional replay and record-again buttons stacked on a
 * panel, plus a full-width save-answer button at the bottom. Each button is stored in _buttons
 * under its string key, which is also its caption key and the message sent to the delegate on
 * click. Every button starts disabled until a caller runs enableButtons.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReviewScreen extends BaseScreen implements View.OnClickListener {
    /**
     * String key to button, rebuilt on each build.
     */
    private Map<String, View> _buttons = null;

    /**
     * Read by buildScreen, so both flags must be set before it runs.
     */
    public boolean m_leftAttempt = false;
    public boolean m_hideReplayButton = false;

    public ReviewScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        super(context, metrics, delegate);
    }

    @Override
    public void buildScreen() {
        Log.e(Config.LOG_TAG, "Screen: Review");

        super.buildScreen();

        _buttons = new HashMap<String, View>();

        LayoutConfig btcfg = null;
        String optTitle = "";

        // Add background panel.
        LayoutConfig lbcfg = new LayoutConfig(0.025, 0.104, 0.95, 0.79);
        lbcfg.m_backgroundColor = "translucent-white";
        addView(WidgetBuilder.panelWithData(lbcfg));

        ArrayList<String> buttons = new ArrayList<String>();
        if (!m_hideReplayButton)
            buttons.add("button_replay");

        if (m_leftAttempt)
            buttons.add("button_record_again");

        // i runs from 1 to n as a double, so the vertical position is i × 0.15: replay at 0.15 and
        // record-again at 0.30, or record-again alone at 0.15 when replay is hidden.
        for (double i = 1.0; i <= buttons.size(); i += 1.0) {
            btcfg = new LayoutConfig(0.15, i * 0.15, 0.7, 0.075);
            btcfg.m_gradientStart = "white";
            btcfg.m_gradientEnd = "light-gray";
            btcfg.m_cornerRadius = 3.0f;
            btcfg.m_textColor = "black";
            btcfg.m_textStyle = "strong";

            // Converts i back to a 0-based index.
            String title = buttons.get((int) (i - 1.0));
            optTitle = AppStrings.getString(title);
            Button button = WidgetBuilder.buttonWithDataAndCaption(btcfg, optTitle);
            button.setOnClickListener(this);
            _buttons.put(title, button);
            addView(button);
        }

        // Add save answer button.
        btcfg = new LayoutConfig(0.0, 0.91, 1.0, 0.09);
        btcfg.m_gradientStart = "light-green";
        btcfg.m_gradientEnd = "dark-green";
        btcfg.m_textColor = "white";
        btcfg.m_textStyle = "strong";

        optTitle = AppStrings.getString("button_save_answer");
        Button button = WidgetBuilder.buttonWithDataAndCaption(btcfg, optTitle);
        button.setOnClickListener(this);
        _buttons.put("button_save_answer", button);
        addView(button);

        // Every button, save included, starts disabled.
        disableButtons();

        showToggleButtons(false);
    }

    private void disableButtons() {
        for (Map.Entry<String, View> entry : _buttons.entrySet()) {
            // The cast holds because only Buttons are stored in the map.
            Button button = (Button) entry.getValue();
            button.setEnabled(false);
        }
        Log.i(Config.LOG_TAG, "Review Button Are Disabled");
    }

    public void enableButtons() {
        for (Map.Entry<String, View> entry : _buttons.entrySet()) {
            Button button = (Button) entry.getValue();
            button.setEnabled(true);
        }
        Log.i(Config.LOG_TAG, "Review Button Are Enabled");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Sends the key of the clicked button, for example "button_save_answer"; clicks on other
        // views send nothing here.
        for (Map.Entry<String, View> entry : _buttons.entrySet()) {
            if (v == entry.getValue()) {
                m_delegate.screenDidSendMessage(entry.getKey());
            }
        }
    }

}
