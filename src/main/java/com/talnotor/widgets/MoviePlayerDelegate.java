/*
 * Callback that MoviePlayer.stopMovie calls when a playing movie stops.
 */
package com.talnotor.widgets;

public interface MoviePlayerDelegate {
    public void movieDidFinishPlaying();
}
