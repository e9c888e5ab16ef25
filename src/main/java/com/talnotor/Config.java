/*
 * Holds mutable static settings, among them the log tag that the activity and the screen pass to
 * every Log call.
 */
package com.talnotor;

public class Config {
    public static String LOG_TAG = "VidResponse-Logger";
    public static boolean ENABLE_DEBUG_MODE = false;
    public static String START_URL = "http://talnotor.com";
	public static String LANG_CODE="en";
    public static boolean ACCEPT_REAR_CAMERA = true;
    public static boolean APPLY_VERTICAL_PADDING = true;
}
