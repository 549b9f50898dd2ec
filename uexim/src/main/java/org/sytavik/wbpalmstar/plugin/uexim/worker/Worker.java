/*
 * Base for a Runnable task whose subclass does the work in doInBackground and reports finish,
 * error or progress to one optional listener.
 */
package org.sytavik.wbpalmstar.plugin.uexim.worker;

public abstract class Worker implements Runnable {
    /**
     * Null until set; every notify method below then does nothing.
     */
    private OnWorkerListener onWorkerListener;

    public void setOnWorkerListener(OnWorkerListener onWorkerListener) {
        this.onWorkerListener = onWorkerListener;
    }

    protected void workFinish() {
        if (onWorkerListener != null) {
            onWorkerListener.onWorkerFinish(this);
        }
    }

    protected void workError(int code, String desc) {
        if (onWorkerListener != null) {
            onWorkerListener.onWorkerError(this, code, desc);
        }
    }

    protected void workPercentage(int size, int percentage) {
        if (onWorkerListener != null) {
            onWorkerListener.onWorkerPercentage(this, size, percentage);
        }
    }

    protected abstract boolean doInBackground();

    @Override
    public void run() {
        // A false result sends no event here, so the subclass must report its own failure through
        // workError.
        if (doInBackground()) {
            workFinish();
        }
    }

    /**
     * Callbacks run synchronously on whichever thread calls run().
     */
    public interface OnWorkerListener {

        void onWorkerError(Worker worker, int code, String desc);

        void onWorkerFinish(Worker worker);

        void onWorkerPercentage(Worker worker, int size, int percentage);
    }
}
