/*
 * A single or repeating timer built on Android's Handler. Creating it schedules the first tick at
 * once. Each tick posts a message that carries this Timer, and the handler calls tick, which tells
 * the delegate and posts again when repeating. invalidate leaves any pending message in place; it
 * sets a flag so tick ignores it.
 */
package com.talnotor.utils;

import android.os.Handler;
import android.os.Message;

public class Timer {

    private TimerDelegate _delegate = null;
    private TimerHandler _handler = null;

    private int     _period = 0;
    private boolean _repeat = false;
    private boolean _invalidated = false;

    public Timer(TimerDelegate delegate, double period) {
        initialize(delegate, period, false);
    }

    public Timer(TimerDelegate delegate, double period, boolean repeat) {
        initialize(delegate, period, repeat);
    }

    private void initialize(TimerDelegate delegate, double period, boolean repeat) {
        _delegate = delegate;
        // Seconds become whole milliseconds, rounded down; e.g. 1.5 gives 1500.
        _period = (int)Math.floor(period * 1000);
        _repeat = repeat;
        postTick();
    }

    private void postTick() {
        // A Handler created without arguments uses the calling thread's Looper, so ticks run on
        // the thread that created or last reposted the timer.
        _handler = new TimerHandler();
        Message msg = new Message();
        msg.obj = this;
        _handler.sendMessageDelayed(msg, _period);
    }

    public void invalidate() {
        // Clearing _repeat as well stops a tick already in progress from posting again.
        _repeat = false;
        _invalidated = true;
    }

    public void tick() {
        if (!_invalidated) {
            _delegate.timerDidTick(this);
            if (_repeat) {
                postTick();
            }
        }
    }

    class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ((Timer)msg.obj).tick();
        }
    }
}
