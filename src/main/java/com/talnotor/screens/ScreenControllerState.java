/*
 * Declares the launch and localization operations and the screens a screen controller can be in;
 * SCREEN_NUM_SCREEN comes last.
 */
package com.talnotor.screens;

//
// Screen controller state enums.
//
public enum ScreenControllerState {

    OP_LAUNCH,
    OP_LOCALIZE,
    SCREEN_DEBUG,
    SCREEN_INTRO,
    SCREEN_PREP,
    SCREEN_START_RECORDING,
    SCREEN_RECORD,
    SCREEN_REVIEW,
    SCREEN_REPLAY,
    SCREEN_UPLOAD,
    SCREEN_ERROR,
    SCREEN_NUM_SCREEN
}
