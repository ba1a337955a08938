package com.zaltatec.mobileclient.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that ignores all events, set once the swipe has been reset
 */
class NoOpTouchListener implements View.OnTouchListener {
    final SwipeCallback owner;

    NoOpTouchListener(SwipeCallback owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Installing this replaces the button listener, so later touches no longer change the
        // swipe state.
        return false;
    }
}
