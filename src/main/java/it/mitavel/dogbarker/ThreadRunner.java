/*
 * Repeats doTask on the activity's UI thread at a fixed interval, driven from a background thread.
 * start creates and runs a new Thread. run posts doTask through runOnUiThread, sleeps for
 * milliseconds and loops until the thread is interrupted. interrupt stops the worker and clears
 * the reference, so isInterrupted then reports true.
 */
package it.mitavel.dogbarker;

import android.app.Activity;

public abstract class ThreadRunner implements Runnable {
    private final Activity mainActivity;
    private final long milliseconds;
    private Thread myThread = null;

    public ThreadRunner(Activity mainActivity, long milliseconds) {
        this.mainActivity = mainActivity;
        this.milliseconds = milliseconds;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                mainActivity.runOnUiThread(() -> {

                    try {
                        doTask();
                    } catch (final Exception ignored) {
                    }

                });

                Thread.sleep(milliseconds);
            } catch (InterruptedException ie) {
                // sleep clears the interrupt flag when it throws; setting the flag again lets the
                // while condition see it and end the loop.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
            }
        }
    }

    public void start() {
        myThread = new Thread(this);
        myThread.start();
    }

    /**
     * Asks the worker, not the calling thread. True once interrupt() has run or before start().
     */
    public boolean isInterrupted() {
        return myThread == null || myThread.isInterrupted();
    }

    public void interrupt() {
        if(myThread != null) {
            myThread.interrupt();
            myThread = null;
        }
    }

    public abstract void doTask();

}
