/*
 * Animator listener that clears any view animation still attached to the given view once the
 * animator ends. The start, cancel and repeat callbacks do nothing.
 */
package com.zaltatec.mobileclient;

import android.animation.Animator;
import android.view.View;

class ClearAnimationListener implements Animator.AnimatorListener {
    final SerializationActivity activity;
    final View view;

    ClearAnimationListener(SerializationActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.view.clearAnimation();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
