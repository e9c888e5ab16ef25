/*
 * Keeps only a playing flag; no video is shown. stopMovie notifies the delegate only if a movie
 * was marked as playing. forceStop clears the flag without notifying. playMovie ignores its name.
 */
package com.talnotor.widgets;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotor.utils.LayoutMetrics;

public class MoviePlayer extends ViewGroup {
    public MoviePlayerDelegate m_delegate = null;
    private boolean _isPlaying = false;

    public MoviePlayer(Context context, LayoutMetrics metrics) {
        super(context);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    public void playMovie(String name)  {
        if(!_isPlaying) {
            _isPlaying = true;
        }
    }

    public void stopMovie() {
        if(_isPlaying) {
            _isPlaying = false;
            if (m_delegate != null) {
                m_delegate.movieDidFinishPlaying();
            }
        }
    }

    public void forceStop() {
        _isPlaying = false;
    }
}
