/*
 * Runs a Runnable on its own worker thread and then posts a message to a handler, which calls
 * Callback.done. cancel interrupts the work, drops a queued completion message and calls
 * Callback.cancelled. The handler holds the task weakly, so a queued message neither keeps the
 * task alive nor calls back once the task has been collected.
 */
package com.velsadex.slib.core;

import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SAsyncTask {
    static final boolean DEBUG = false;
    private static final String TAG = "SAsyncTask";
    private final Callback mCallback;
    private final TaskHandler mTaskHandler;
    private Runnable mRunnable;
    private Future<String> mFuture;

    private static final int MSG_ASYNC_RUN_OVER = 1;

    private final Runnable mWorkerTask = new Runnable() {
        public void run() {
            // If the runnable throws, the exception stays in the future, no message is sent and
            // done is never called.
            mRunnable.run();

            Message msg = Message.obtain(mTaskHandler, MSG_ASYNC_RUN_OVER, 0, 0);
            msg.sendToTarget();
        }
    };

    private static class TaskHandler extends SHandler {
        private final WeakReference<SAsyncTask> mRef;

        TaskHandler(SAsyncTask t) {
            mRef = new WeakReference<>(t);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SAsyncTask t = mRef.get();
            if (t == null) return;

            if (msg.what == MSG_ASYNC_RUN_OVER) {
                if (t.mCallback != null) t.mCallback.done();
            }
        }

    }

    public SAsyncTask(Callback callback) {
        mCallback = callback;
        mTaskHandler = new TaskHandler(this);
    }

    public void submit(Runnable runnable) {
        mRunnable = runnable;
        // Calling shutdown right after submit still lets the submitted task finish, and then the
        // thread ends, so each submit uses and releases its own thread.
        ExecutorService es = Executors.newSingleThreadExecutor();
        mFuture = es.submit(mWorkerTask, "OK");
        es.shutdown();
    }

    public void cancel() {
        if (mFuture != null) mFuture.cancel(true);
        mTaskHandler.removeMessages(MSG_ASYNC_RUN_OVER);
        // cancelled is called on every cancel, even when nothing was submitted or the task already
        // finished.
        if (mCallback != null) mCallback.cancelled();
    }

    public void release() { cancel(); }

    public abstract static class Callback {
        public void cancelled() {}

        public abstract void done();
    }

    private static void log(String log) {
        if (DEBUG) android.util.Log.d(TAG, log);
    }
}
