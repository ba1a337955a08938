package com.zaltatec.mobileclient;

import java.util.TimerTask;

/**
 * Runs on the Timer's own thread; result code 1 is set before finish().
 */
class FinishTimerTask extends TimerTask {
    final QrReaderActivity activity;

    FinishTimerTask(QrReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.setResult(1);
        this.activity.finish();
    }
}
