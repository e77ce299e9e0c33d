/*
 * Lets a host activity pick or create a document through the system document picker and then
 * streams that document on a background thread. openFile and createFile store the EventHandler and
 * start the picker with mResultCallback; when a URI comes back, the callback reports onOpened,
 * starts or reuses a "saf" HandlerThread, posts a WorkerTask and shows the waiting window. The
 * worker opens the document read-write, reads it with buffers the handler supplies, then writes
 * the chunks the handler returns. It posts a MainTask to the main handler, which closes the window
 * and calls onClosed or onError. mEventHandler is read by both the main and the worker thread.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.core.SLog;
import com.velsadex.slib.widget.SWaitingWindow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class SStorage {
    private static final String TAG = "SStorage";
    private static final boolean DEBUG = false;

    private final SActivityBase mHost;
    private SWaitingWindow mWaitingWindow;
    private EventHandler mEventHandler;

    /**
     * Callbacks for one open, read, write and close cycle; the defaults only log, so a subclass
     * overrides the ones it needs.
     */
    public static abstract class EventHandler {
        protected void onOpened(SStorage storage, @Nullable Uri uri) {
            log("onOpened " + (uri == null ? "failed." : uri.toString()));
        }

        /**
         * Called before each read; the array is filled by one read call, and returning null ends
         * reading (on the first call it skips reading entirely).
         */
        @Nullable
        protected byte[] getReadBuffer() {
            log("getReadBuffer");
            return null;
        }

        /**
         * numOfBytes is what FileInputStream.read returned and may be less than bytes.length;
         * entries past it hold old data.
         */
        protected void onReadBytes(byte[] bytes, int numOfBytes) {
            log("onReadBytes");
        }

        /**
         * offset is the total length of the arrays already written, e.g. 4196 after chunks of 4096
         * and 100; returning null ends writing.
         */
        @Nullable
        protected byte[] getWriteBytes(int offset) {
            log("getWriteBytes");
            return null;
        }

        /**
         * Reached only when both streams and the descriptor closed without a recorded error.
         */
        protected void onClosed(SStorage storage) {
            log("onClosed");
        }

        /**
         * uri is the document on a worker failure, or null when the picker returned OK without a
         * data URI.
         */
        protected void onError(SStorage storage, @Nullable Uri uri) {
            log("onError");
        }
    }

    // Save SAF callbacks and resources
    private Handler mWorkerHandler;
    /**
     * Created on the first picked document and reused for later ones, so worker tasks run one
     * after another on its looper.
     */
    private HandlerThread mWorkerThread;
    /**
     * Holds only the most recently posted task, which is the one onDestroy can remove.
     */
    private Runnable mWorkerTask;
    /**
     * Carries the worker's outcome back to the main thread; the weak reference lets a queued task
     * run without keeping this SStorage alive.
     */
    private static class MainTask implements Runnable {
        private final WeakReference<SStorage> mRef;
        private final String mResult;
        private final Uri mUri;

        MainTask(SStorage storage, String result, Uri uri) {
            mRef = new WeakReference<>(storage);
            mResult = result;
            mUri = uri;
        }

        @Override
        public void run() {
            log("RESULT: " + mResult);
            if (mRef == null) return;
            final SStorage storage = mRef.get();
            if (storage == null) return;
            storage.closeWaitingWindow();
            if (storage.mEventHandler != null) {
                // "done" is set only after a clean close, so every other result string goes to
                // onError.
                if (mResult.equals("done")) {
                    storage.mEventHandler.onClosed(storage);
                } else {
                    storage.mEventHandler.onError(storage, mUri);
                }
            }
        }
    }
    /**
     * Receives each MainTask posted by the worker thread.
     */
    private final SHandler mMainHandler;

    /**
     * A null vgRoot means no waiting window; every later use of it is null-checked.
     */
    public SStorage(SActivityBase host, ViewGroup vgRoot) {
        mHost = host;
        if (vgRoot != null) {
            mWaitingWindow = new SWaitingWindow(vgRoot, 1);
        }

        mMainHandler = new SHandler();
    }

    public SActivityBase getHost() {
        return mHost;
    }

    public void openFile(String mimeType, EventHandler handler) {
        if (mHost == null) return;
        if (mimeType == null || mimeType.isEmpty()) mimeType = "*/*";

        mEventHandler = handler;

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        mHost.startActivityForResult(intent, mResultCallback);
    }

    /**
     * title is the suggested file name; the created document goes through the same callback, so it
     * is read (usually empty) and then written.
     */
    public void createFile(String mimeType, String title, EventHandler handler) {
        if (mHost == null) return;
        if (mimeType == null || mimeType.isEmpty()) mimeType = "*/*";

        mEventHandler = handler;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        mHost.startActivityForResult(intent, mResultCallback);
    }

    /**
     * Hides the window only; a running worker continues and still posts its result.
     */
    public void onPause() {
        closeWaitingWindow();
    }

    /**
     * removeCallbacks drops only a task that has not started; quitSafely ends the thread after
     * work already due, so a running task finishes first.
     */
    public void onDestroy() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    private void closeWaitingWindow() {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
    }

    /**
     * Runs on the worker thread and performs the whole read-then-write pass for one URI.
     */
    private final static class WorkerTask implements  Runnable {
        private final WeakReference<SStorage> mRef;
        private final Uri mUri;

        WorkerTask(SStorage storage, Uri uri) {
            mRef = new WeakReference<>(storage);
            mUri = uri;
        }

        @Override
        public void run() {
            // Returning here posts no MainTask, so no onClosed or onError follows.
            if (mRef == null || mUri == null) return;
            final SStorage storage = mRef.get();
            if (storage == null) return;
            if (storage.mHost == null) return;

            FileInputStream fis = null;
            FileOutputStream fos = null;
            ParcelFileDescriptor fd = null;
            // Stays "failed" unless the write phase closes cleanly.
            String result = "failed";
            String error = null;
            try {
                // Mode "rw" opens for reading and writing; any exception leaves both streams null,
                // so both phases are skipped and "failed" is posted.
                fd = storage.mHost.getContentResolver().openFileDescriptor(mUri, "rw");
                if (fd != null) {
                    fis = new FileInputStream(fd.getFileDescriptor());
                    fos = new FileOutputStream(fd.getFileDescriptor());
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            if (fis != null) {
                byte[] buffer = null;
                int readLen;
                try {
                    // A new buffer is requested for each chunk; read returns -1 at end of file,
                    // which stops the loop.
                    do {
                        if (storage.mEventHandler != null) {
                            buffer = storage.mEventHandler.getReadBuffer();
                        }
                        if (buffer == null) break;
                        readLen = fis.read(buffer);
                        log("Fis read " + readLen);
                        if (readLen < 0) break;
                        if (storage.mEventHandler != null) {
                            storage.mEventHandler.onReadBytes(buffer, readLen);
                        }
                    } while (true);
                    error = null;
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    error = "failed";
                }
                try {
                    fis.close();
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    error = "failed";
                }
            }

            // Both streams share one descriptor and so one file position: if the whole file was
            // read, writes start at its end; if reading was skipped, they overwrite from the start
            // without truncating.
            if (fos != null) {
                byte[] buffer = null;
                int offset = 0;
                try {
                    do {
                        if (storage.mEventHandler != null) {
                            buffer = storage.mEventHandler.getWriteBytes(offset);
                        }
                        if (buffer == null) break;
                        fos.write(buffer);
                        // Keeps offset equal to the bytes written so far for the next
                        // getWriteBytes call.
                        offset += buffer.length;
                    } while (true);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    error = "failed";
                }
                try {
                    fos.close();
                    // fd is non-null here because fos was built from it.
                    fd.close();
                    result = error == null ? "done" : error;
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            // Always posts, so the main thread closes the waiting window and reports the outcome.
            if (storage.mMainHandler != null) {
                storage.mMainHandler.post(new MainTask(storage, result, mUri));
            }
        }
    }

    /**
     * DEBUG is a false constant, so nothing is logged unless it is changed.
     */
    private static void log(String data) {
        if (!DEBUG) return;
        SLog.i(TAG, data);
    }

    /**
     * Picker outcomes: OK with a data URI starts the worker; OK with an intent but no URI calls
     * onError(null); OK without an intent, or any other result code such as a cancel, calls
     * onOpened(null).
     */
    private final SResultCallback mResultCallback = (resultCode, data) -> {
        SActivityBase host = getHost();
        if (host == null) return;
        if (resultCode == Activity.RESULT_OK) {
            Intent resultIntent = data;
            if (resultIntent != null) {
                Uri uri = resultIntent.getData();
                if (uri != null) {
                    if (mEventHandler != null) mEventHandler.onOpened(this, uri);

                    if (mWorkerThread == null) {
                        mWorkerThread = new HandlerThread("saf");
                        mWorkerThread.start();
                    }
                    // A new Handler is made on each pick but attaches to the same looper.
                    mWorkerHandler = new Handler(mWorkerThread.getLooper());
                    mWorkerTask = new WorkerTask(this, uri);
                    mWorkerHandler.post(mWorkerTask);

                    // Opened after posting the worker; MainTask or onPause closes it.
                    String msg = host.getString(R.string.slib_plase_wait);
                    if (mWaitingWindow != null) mWaitingWindow.open(host, msg);
                } else {
                    if (mEventHandler != null) mEventHandler.onError(this, null);
                }
            } else {
                if (mEventHandler != null) mEventHandler.onOpened(this, null);
            }
        } else {
            if (mEventHandler != null) mEventHandler.onOpened(this, null);
        }
    };
}
