/*
 * Shows the failure outcome of key creation. While the animator runs, the image spins
 * counter-clockwise through the activity. When it ends, the title switches to the failure text in
 * the dark brand color, and the retry button and detail text become visible. The button then leads
 * back to the QR step.
 */
package com.zaltatec.mobileclient;

import android.animation.Animator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class FailedAnimationListener implements Animator.AnimatorListener {
    final SerializationActivity activity;
    final ImageView imageView;
    final TextView titleView;
    final Button button;
    final TextView detailView;

    FailedAnimationListener(SerializationActivity activity, ImageView imageView, TextView titleView, Button button, TextView detailView) {
        this.activity = activity;
        this.imageView = imageView;
        this.titleView = titleView;
        this.button = button;
        this.detailView = detailView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.activity.startCounterClockwiseSpin(this.imageView);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.titleView.setText(this.activity.getResources().getString(R.string.text_key_creation_failed));
        this.titleView.setTextColor(this.activity.getResources().getColor(R.color.brand_color_dark));
        this.button.setVisibility(View.VISIBLE);
        this.detailView.setVisibility(View.VISIBLE);
        // The click handler is attached only here, at the end of the animation, so it is in place
        // by the time the button is shown.
        this.button.setOnClickListener((View v) -> {
            this.activity.showQrStep();
        });
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
