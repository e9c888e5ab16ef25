/*
 * Callback through which a screen passes a text message to its owner.
 */
package com.talnotor.utils;

public interface ScreenDelegate {
    public void screenDidSendMessage(String message);
}
