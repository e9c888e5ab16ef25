/*
 * Formatting helpers for durations and attempt counts. Localized unit words and placeholder texts
 * come from AppStrings. A further helper reads a stream into one string.
 */
package com.talnotor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Utils {

    public static String formatTime(int durationSecs) {
        return (formatTime(durationSecs, false));
    }

    /**
     * E.g. 125 seconds gives "2 min 5 sec", or the intro_minutes and intro_seconds strings with
     * text; zero or a negative value gives the localized unlimited text.
     */
    public static String formatTime(int durationSecs, boolean formatWithText) {
        String formattedTime = AppStrings.getString(formatWithText ? "intro_unlimited_time" : "unlimited");
        if (durationSecs > 0) {
            int minutes = durationSecs / 60;
            int seconds = durationSecs % 60;
            formattedTime = "";

            if (minutes > 0) {
                String minPart = "min";
                if (formatWithText) {
                    minPart = AppStrings.getString(minutes == 1 ? "intro_minute" : "intro_minutes");
                }
                formattedTime += String.format("%d %s", minutes, minPart);
            }

            // The space is added only when both parts appear, so 60 gives "1 min" with no trailing
            // space.
            if (minutes > 0 && seconds > 0) {
                formattedTime += " ";
            }

            if (seconds > 0) {
                String secPart = "sec";
                if (formatWithText) {
                    secPart = AppStrings.getString(seconds == 1 ? "intro_second" : "intro_seconds");
                }
                formattedTime += String.format("%d %s", seconds, secPart);
            }
        }
        return(formattedTime);
    }

    /**
     * Minutes are not wrapped into hours; e.g. 3725 gives "62:05".
     */
    public static String formatTimerString(int durationSecs) {
        int minutes = durationSecs / 60;
        int seconds = durationSecs % 60;
        return(String.format("%02d:%02d", minutes, seconds));
    }

    public static String formatNumAttempts(int numAttempts) {
        return (formatNumAttempts(numAttempts, false));
    }

    /**
     * A positive count gives the number, plus an attempt word when formatWithText is set; zero
     * gives the string looked up for "0"; a negative count keeps the literal "0".
     */
    public static String formatNumAttempts(int numAttempts, boolean formatWithText) {

        String formattedAttempts = "0";
        String zeroString = AppStrings.getString("0");

        if (numAttempts > 0) {
            String attemptsString = formatWithText ? " "+AppStrings.getString(numAttempts == 1 ? "intro_attempt" : "intro_attempts") : "";
            formattedAttempts = String.format("%d%s", numAttempts, attemptsString);
        } else if (numAttempts >= 0) {
            formattedAttempts = zeroString;
        }

        return(formattedAttempts);
    }

    public static String streamToString(InputStream stream) throws IOException {
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        // readLine drops line terminators, so lines are joined with no separator; the stream is
        // left open for the caller.
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line);
        }
        return out.toString();
    }
}
