package ch.priravel.geo_app;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Worker thread with its own Looper; MainActivity posts the blocking geocoder look-ups to its
 * handler, so they run off the UI thread.
 */
public class CBackgroundThread extends HandlerThread {

    /**
     * Stays null until start runs, so posting before that throws a NullPointerException.
     */
    public Handler handler;

    public CBackgroundThread() {
        super("CBackgroundThread");
    }

    /**
     * Starts the thread and returns once its Looper is ready and handler can take posts.
     */
    @Override
    public void start() {
        super.start();
        // getLooper waits until the new thread has prepared its Looper, so the handler never gets
        // a null one.
        handler = new Handler(getLooper());
    }
}
