/*
 * Callback invoked with the firing Timer as sender on each tick.
 */
package com.talnotor.utils;

public interface TimerDelegate {
    void timerDidTick(Object sender);
}
