/*
 * Builds the summary screen shown before an attempt: a title bar, a translucent panel, up to three
 * label rows for preparation time, attempts and recording time, and a full-width Next button. The
 * caller sets m_prepTime, m_recordTime and m_numAttempts before buildScreen, which formats them
 * into the rows. The inherited m_QuestionAfterRecording flag drops the preparation row. Tapping
 * Next sends "next" to the delegate, and that is the only message this screen sends.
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
import com.talnotor.utils.Utils;
import com.talnotor.widgets.WidgetBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntroScreen extends BaseScreen implements View.OnClickListener {

    // Instance Variables
    public int                      m_prepTime;
    public int                      m_recordTime;
    public int                      m_numAttempts;

    private Button                  _nextButton = null;

    // Functions
    public IntroScreen(Context context, LayoutMetrics metrics, ScreenDelegate delegate) {
        // --------------------------------------------------------------
        super(context, metrics, delegate);
    }
    @Override
    public void buildScreen() {

        LayoutConfig            layoutConfig;
        double                  yPos;
        Map<String, String>     mapper;
        String                  last_attempt;
        // --------------------------------------------------------------
        Log.e(Config.LOG_TAG, "Screen: Intro");

        // Define Global parameters
        WidgetBuilder.sm_metrics = _metrics;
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

        addView(WidgetBuilder.labelBoxWithDataAndLine(layoutConfig, AppStrings.getString("intro_title")));


        // -----------------------------
        // BORDER BOX
        // -----------------------------
        layoutConfig = new LayoutConfig(0.025, // left
                0.104, // top
                0.950, // width
                0.790); // height
        layoutConfig.m_backgroundColor = "translucent-white";

        addView(WidgetBuilder.panelWithData(layoutConfig));


        // -----------------------------
        // ROW LABEL BOXES
        // -----------------------------
        if ( m_numAttempts <= 0 ) {
            last_attempt = "intro_last_attempt";
        } else {
            last_attempt = "intro_attempts_label";
        }

        // LinkedHashMap keeps insertion order, so the rows appear as preparation, attempts,
        // recording. The keys are the localized labels, so two equal label texts would merge into
        // one row.
        mapper = new LinkedHashMap<String, String>();
        // When the question comes after recording, the preparation row is left out and the two
        // remaining rows take the first two slots.
        if (!m_QuestionAfterRecording) {
            mapper.put(AppStrings.getString("intro_prep_label"), Utils.formatTime(m_prepTime, true));
        }
        mapper.put(AppStrings.getString(last_attempt), Utils.formatNumAttempts(m_numAttempts, true));
        mapper.put(AppStrings.getString("intro_time_label"), Utils.formatTime(m_recordTime, true));

        // Rows start at 0.160 and step by 0.160, so with all three rows the labels sit at 0.160,
        // 0.320 and 0.480, and each value sits 0.048 below its label.
        yPos        = 0.160;

        for (Map.Entry<String, String> entry : mapper.entrySet() ) {

            double          offset      = 0.0;
            String          textColor   = "black";
            String          textStyle   = "large";
            boolean         isNone      = false;

            // A value formatted as exactly "0" is shown only as a red heading, shifted 0.030 down,
            // with no value line beneath it.
            if ( entry.getValue().equals("0") ) {
                offset      = 0.030;
                textColor   = "neutral-red";
                textStyle   = "xlarge";
                isNone      = true;
            }

            layoutConfig = new LayoutConfig(0.025, // left
                    yPos + offset, // top
                    0.950, // width
                    0.044); // height
            layoutConfig.m_backgroundColor = "transparent";
            layoutConfig.m_textColor = textColor;
            layoutConfig.m_textStyle = textStyle;

            addView(WidgetBuilder.labelWithDataAndText(layoutConfig, entry.getKey()));

            // For example, the second row's value label spans 0.368 to 0.428, which keeps it clear
            // of the next row's label at 0.480.
            if ( !isNone ) {
                layoutConfig = new LayoutConfig(0.025, // left
                        yPos + 0.048, // top
                        0.950, // width
                        0.060); // height
                layoutConfig.m_backgroundColor = "transparent";
                layoutConfig.m_textColor = "black";
                layoutConfig.m_textStyle = "xlarge";

                addView(WidgetBuilder.labelWithDataAndText(layoutConfig, entry.getValue()));
            }

            // The step is taken even for a "0" row, so each row keeps its slot whether or not its
            // value line is drawn.
            yPos += 0.160;
        }


        // -----------------------------
        // NEXT BUTTON
        // -----------------------------
        layoutConfig = new LayoutConfig(0, // left
                0.910, // top
                1.000, // width
                0.092); // height
        layoutConfig.m_gradientStart = "light-green";
        layoutConfig.m_gradientEnd = "dark-green";
        layoutConfig.m_textColor = "white";
        layoutConfig.m_textStyle = "strong";

        _nextButton = WidgetBuilder.buttonWithDataAndCaption(layoutConfig, AppStrings.getString("button_next"));
        _nextButton.setOnClickListener(this);

        addView(_nextButton);

    }
    @Override
    public void onClick(View view) {

        // In this class only the Next button is registered with this listener. Any other view is
        // ignored here.
        if ( view == _nextButton ) {
            m_delegate.screenDidSendMessage("next");
        }
    }
}
