/*
 * Success outcome of key creation. The image spins counter-clockwise while the animator runs. At
 * the end the ready text is shown and the new-password form is scheduled on the activity's
 * handler.
 */
package com.zaltatec.mobileclient;

import android.animation.Animator;
import android.widget.ImageView;
import android.widget.TextView;

class ReadyAnimationListener implements Animator.AnimatorListener {
    final SerializationActivity activity;
    final ImageView imageView;
    final TextView textView;

    ReadyAnimationListener(SerializationActivity activity, ImageView imageView, TextView textView) {
        this.activity = activity;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.activity.startCounterClockwiseSpin(this.imageView);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.textView.setText(this.activity.getResources().getString(R.string.mobile_key_ready));
        // The 2521 ms delay keeps the ready message on screen for about two and a half seconds
        // before showNewPasswordForm runs on the handler's thread.
        this.activity.handler.postDelayed(this.activity::showNewPasswordForm, 2521L);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
