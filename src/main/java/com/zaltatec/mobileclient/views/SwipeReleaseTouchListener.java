package com.zaltatec.mobileclient.views;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener for the moment when the view is swiped first time
 */
class SwipeReleaseTouchListener implements View.OnTouchListener {
    final SwipeCallback owner;
    final float dX;
    final Canvas canvas;
    final RecyclerView recyclerView;
    final RecyclerView.ViewHolder viewHolder;
    final float dY;
    final int actionState;
    final boolean isActive;

    SwipeReleaseTouchListener(SwipeCallback owner, float dX, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              float dY, int actionState, boolean isActive) {
        this.owner = owner;
        this.dX = dX;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dY = dY;
        this.actionState = actionState;
        this.isActive = isActive;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This is rewritten on every event: only UP or CANCEL set it, and any other action clears
        // it again.
        owner.released = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
        if (owner.released) {
            //if swiped enough so it would keep in swiped state
            if (dX > owner.buttonWidth) {
                // The row stays open only when it is dragged past a full button width. For
                // example, a 130 px drag with a 120 px button opens it; a shorter drag leaves the
                // state GONE.
                owner.swipeState = SwipeCallback.SwipeState.LEFT_VISIBLE;
            }
            //if swiped enough to keep the buttons shown
            if (owner.swipeState != SwipeCallback.SwipeState.GONE) {
                //start listening for the click of the buttons
                owner.attachDownListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isActive);
                // Row clicks are turned off while the button is shown, so a tap on the button does
                // not also count as a row click.
                owner.setChildrenClickable(recyclerView, false);
            }
        }
        return false;
    }
}
