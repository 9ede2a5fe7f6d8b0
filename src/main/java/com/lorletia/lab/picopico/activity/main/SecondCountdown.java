/*
 * Counts down a whole number of seconds, ticking once a second, and passes the finish and each
 * tick to a listener until clearListener drops it.
 */
package com.lorletia.lab.picopico.activity.main;

import android.os.CountDownTimer;

class SecondCountdown extends CountDownTimer {

    private TimerListener listener;


    interface TimerListener {

        void onFinished();

        void onTick(final long secondsLeft);

    }


    SecondCountdown(final int seconds, final TimerListener listener) {
        super(seconds * 1000, 1000L);
        this.listener = listener;
    }

    void clearListener() {
        this.listener = null;
    }

    @Override
    public void onFinish() {
        final TimerListener listener = this.listener;
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        final TimerListener listener = this.listener;
        if (listener != null) {
            // Whole seconds left, rounded down: 2999 ms reports 2.
            listener.onTick(millisUntilFinished / 1000L);
        }
    }

}
