/*
 * Copies a batch of image references (absolute file paths or content URIs) into the app's local
 * image directory on a background HandlerThread, and maps references to copies that already exist.
 * init loads the reference-to-filename map from mDc and creates TaskHandler. start(List) then
 * posts a WorkerTask that resolves or copies each entry, records each new copy in both the
 * in-memory map and mDc, and sends the result list to TaskHandler, which calls onResult. The parse
 * methods only read the map and never copy anything. release stops the worker thread, and a later
 * start builds a new one.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Copies selected images into the local image directory
 */
public abstract class SLocalImagesTaskBase {
    private static final String TAG = "SLocalImagesTaskBase";
    private static final boolean DEBUG = false;
    private static final int MSG_COPY_STARTED = 1;
    private static final int MSG_COPY_FINISHED = 2;

    /**
     * Receives one entry per input, in input order: the local filename when a copy exists or was
     * just made, otherwise the original reference unchanged.
     */
    protected abstract void onResult(List<String> olist);

    private final Context mContext;
    private final SDCBase mDc;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Runnable mWorkerTask;
    /**
     * Created only in init, so init must run before start for a result to reach onResult.
     */
    private TaskHandler mTaskHandler;

    private List<String> mImgList;
    private final List<String> mResList = new ArrayList<>();

    /**
     * Maps each original reference to the filename of its local copy in the local image directory;
     * every reader loads it from mDc on demand if init has not run.
     */
    private HashMap<String, String> mLocalImgs;

    public SLocalImagesTaskBase(Context context, SDCBase dc) {
        mContext = context;
        mDc = dc;
    }

    public void init() {
        if (DEBUG) log("init");
        mTaskHandler = new TaskHandler(this);
        mLocalImgs = mDc.locImgLoad();
    }

    /**
     * Does nothing when SConfigsBase.needCopyPics() is false, so onResult is then never called.
     * The list is kept by reference and read later on the worker thread.
     */
    protected void start(List<String> xlist) {
        if (!SConfigsBase.needCopyPics()) return;

        mImgList = xlist;
        start();
    }

    //replaces entries having a local copy with its path; returns the entries without a local copy
    protected List<String> parse(List<String> imgList) {
        final List<String> uriList = new ArrayList<>();

        // With copying disabled, returns an empty list and leaves imgList untouched.
        if (!SConfigsBase.needCopyPics()) return uriList;

        if ((imgList != null) && (imgList.size() > 0)) {
            for (int i = 0; i < imgList.size(); i++) {
                String uri = imgList.get(i);

                if (mLocalImgs == null) mLocalImgs = mDc.locImgLoad();
                String filename = mLocalImgs.get(uri);
                final String locImgPath = locImgPath(filename);
                if (DEBUG) {
                    log("parse: img " + uri);
                    log("parse: loc " + filename);
                    log("parse: path " + locImgPath);
                }
                // A mapped filename whose file was deleted counts as missing. For [a, b] where
                // only a has a copy named f on disk, imgList becomes [path of f, b] and [b] is
                // returned.
                if ((filename != null) && fileExists(locImgPath)) {
                    imgList.set(i, locImgPath);
                } else {
                    uriList.add(uri);
                }
            }
        }

        return uriList;
    }

    /**
     * Returns the full local path when the copy exists on disk, otherwise null; also null when
     * copying is disabled or img is null or empty.
     */
    protected String parse(String img) {
        if (!SConfigsBase.needCopyPics()) return null;

        if ((img != null) && (!img.isEmpty())) {
            if (mLocalImgs == null) mLocalImgs = mDc.locImgLoad();
            String filename = mLocalImgs.get(img);
            final String locImgPath = locImgPath(filename);
            if (DEBUG) {
                log("parse: img " + img);
                log("parse: loc " + filename);
                log("parse: path " + locImgPath);
            }
            if ((filename != null) && fileExists(locImgPath)) {
                return locImgPath;
            }
        }

        return null;
    }

    private void start() {
        // The worker thread is made once and reused across start calls until release clears it.
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("scp");
            mWorkerThread.start();
        }

        // removeCallbacks drops only a task from an earlier start that has not begun yet, so a
        // queued older list is skipped in favour of the newest one.
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }

        mWorkerHandler = new Handler(mWorkerThread.getLooper());

        mWorkerTask = new WorkerTask(this);
        mWorkerHandler.postDelayed(mWorkerTask, 10);
    }

    public void release() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }

        if(mWorkerThread != null){
            // quitSafely lets messages already due finish before the looper stops.
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
    }

    private static class WorkerTask implements Runnable {

        /**
         * A weak reference lets the owner be collected while a task is queued; run then returns
         * without doing anything.
         */
        private final WeakReference<SLocalImagesTaskBase> mRef;

        WorkerTask(SLocalImagesTaskBase task) {
            mRef = new WeakReference<>(task);
        }

        @Override
        public void run() {
            final SLocalImagesTaskBase task = mRef.get();
            if (task == null) return;

            if (DEBUG) log("WorkerTask Handling start");

            try {
                // TaskHandler ignores MSG_COPY_STARTED; only MSG_COPY_FINISHED leads to onResult.
                Message msg = Message.obtain(task.mTaskHandler, MSG_COPY_STARTED, 0, 0);
                if (msg != null) msg.sendToTarget();
            } catch (Exception e) {
                if (DEBUG) log("Exception: " + e.getMessage());
            }

            // Holds one result per input, in input order. onResult receives a copy made when the
            // run ends, so the next run can refill this list meanwhile.
            task.mResList.clear();

            if (task.mImgList != null) {
                for (String uri : task.mImgList) {
                    final String loc = job(task, uri);
                    task.mResList.add(loc);
                }
            }

            try {
                Message msg = Message.obtain(task.mTaskHandler, MSG_COPY_FINISHED, new ArrayList<>(task.mResList));
                if (msg != null) msg.sendToTarget();
            } catch (Exception e) {
                if (DEBUG) log("Exception: " + e.getMessage());
            }

            if (DEBUG) log("WorkerTask Handling end");
        }

        private String job(SLocalImagesTaskBase task, String uri) {
            if (task.mLocalImgs == null) task.mLocalImgs = task.mDc.locImgLoad();
            final String filename = task.mLocalImgs.get(uri);

            // Returns the bare filename, not the full path that parse returns, so onResult entries
            // are filenames or original references.
            if ((filename != null) && task.fileExists(task.locImgPath(filename))) return filename;

            final String loc = fileCopy(task, uri);
            if (loc != null) {
                task.locImgUpdate(uri, loc);
                return loc;
            }

            return uri;
        }

        /**
         * Returns the new filename on success, or null for an empty reference, a missing source
         * file or a nonzero copyImage result.
         */
        private String fileCopy(SLocalImagesTaskBase task, String uri) {
            if ((uri == null) || (uri.isEmpty())) return null;

            String targetFile;
            String filename;
            // Draws 12-character random names until one is not taken in the local directory, so an
            // existing copy is never overwritten.
            do {
                filename = SText.getRandomString(12);
                targetFile = task.locImgPath(filename);
            } while (task.fileExists(targetFile));

            int ret;
            // A leading slash marks a filesystem path, which is checked for existence first;
            // anything else is parsed as a Uri and read through the Context.
            if (uri.indexOf("/") == 0) {
                if (!task.fileExists(uri)) return null;
                if (DEBUG) log("fileCopy: " + uri);
                if (DEBUG) log("Copy File: " + targetFile);
                ret = SFileManager.copyImage(targetFile, uri);
                if (ret != 0) {
                    if (DEBUG) log("Copy Failed: " + ret);
                    return null;
                }
            } else {
                final Uri u = Uri.parse(uri);
                ret = SFileManager.copyImage(task.mContext, targetFile, u);
                if (ret != 0) {
                    if (DEBUG) log("Copy Failed: " + ret);
                    return null;
                }
            }

            return filename;
        }
    }

    private static class TaskHandler extends SHandler {
        private final WeakReference<SLocalImagesTaskBase> mRef;

        TaskHandler (SLocalImagesTaskBase task) {
            mRef = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final SLocalImagesTaskBase task = mRef.get();
            if (task == null) return;

            if (msg.what == MSG_COPY_FINISHED) {
                if (DEBUG) log("=== MSG_COPY_FINISHED");
                // msg.obj is the snapshot ArrayList built at the end of WorkerTask.run.
                task.onResult((List<String>) msg.obj);
            }
        }
    }

    private String locImgPath(String filename) {
        return SFileManager.getLocalDirImagePath(mContext, filename);
    }

    /**
     * Writes to both the in-memory map and mDc, so parse and later loads see the new copy.
     */
    private void locImgUpdate(String uri, String filename) {
        if (mLocalImgs == null) mLocalImgs = mDc.locImgLoad();
        mLocalImgs.put(uri, filename);
        mDc.locImgUpdate(uri, filename);
    }

    /**
     * A null path counts as missing, which covers the result of locImgPath for an unmapped
     * reference.
     */
    private boolean fileExists(String file) {
        if (file == null) return false;
        return (new File(file)).exists();
    }

    private static void log(String str) {
        if (!DEBUG) return;
        android.util.Log.d(TAG, str);
    }
}
