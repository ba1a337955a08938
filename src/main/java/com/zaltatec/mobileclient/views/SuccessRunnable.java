/*
 * Posted 1300 ms after a recognized fingerprint; it reports the success to the listener.
 */
package com.zaltatec.mobileclient.views;

class SuccessRunnable implements Runnable {
    final FingerprintAuthHandler owner;

    SuccessRunnable(FingerprintAuthHandler owner) {
        this.owner = owner;
    }

    public void run() {
        owner.listener.onAuthSuccess();
    }
}
