/*
 * A lazily created, process-wide holder for one Handler that forwards posts, delayed posts and
 * cancellations to it. Each method copies the field into a local before its null check, so a
 * concurrent setMainHandler cannot clear it between check and call. Until a handler has been set,
 * every call is silently dropped.
 */
package dk.alnolin.devicesdk.utils;

import android.os.Handler;

public class HandlerHelper {

    private static HandlerHelper instance = null;
    private Handler mainHandler = null;

    private HandlerHelper() {
    }

    public static HandlerHelper getInstance() {
        if (instance == null) {
            instance = new HandlerHelper();
        }
        return instance;
    }

    /**
     * Passing null makes later posts no-ops, and removeCallbacks can then no longer cancel
     * runnables already queued on the previous handler.
     */
    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public void post(final Runnable runnable) {
        final Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    public void postDelayed(final Runnable runnable, final long delay) {
        final Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
            mainHandler.postDelayed(runnable, delay);
        }
    }

    public void removeCallbacks(final Runnable runnable) {
        final Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

}
