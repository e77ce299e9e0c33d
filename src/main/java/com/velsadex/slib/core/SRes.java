/*
 * Maps activity classes to view ids and image resources, and applies them when an activity checks
 * in. register stores each triple in the singleton's list. regImgBack registers one back-button
 * image for two library activities. checkIn sets the image on each matching ImageView found in the
 * given activity.
 */
package com.velsadex.slib.core;

import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;

import java.util.ArrayList;
import java.util.List;

public class SRes {
    static final boolean DEBUG = false;
    private static final String TAG = SRes.class.getSimpleName();

    private static SRes sInstance = null;

    /**
     * One registration: a view id inside activities of class cls, and the image resource to show
     * in it.
     */
    public static class Item {
        public final Class<?> cls;
        public final int id;
        public final int res;

        public Item(Class<?> cls, int id, int res) {
            this.cls = cls;
            this.id = id;
            this.res = res;
        }
    }

    private final List<Item> mItemList;

    private SRes() {
        mItemList = new ArrayList<>();
        mItemList.clear();
    }

    public static SRes getInstance() {
        if (sInstance == null) {
            sInstance = new SRes();
        }
        return sInstance;
    }

    public void register(Class<?> cls, int id, int res) {
        Item item = new Item(cls, id, res);
        mItemList.add(item);
    }

    /**
     * Registers the same image for the back view of both library activities.
     */
    public void regImgBack(int res) {
        register(SAuthorsWorksActivity.class, R.id.slib_awa_sib_back, res);
        register(STermsOfUseActivity.class, R.id.slib_tua_sib_back, res);
    }

    public void checkIn(SActivityBase activity) {
        if (activity == null)
            return;
        for (Item item : mItemList) {
            // Matches items registered for the activity's own class or any superclass or interface
            // of it. A missing view or one that is not an ImageView is skipped, and when several
            // items match the same view, the last one applied wins.
            if (activity.getClass().equals(item.cls) || item.cls.isAssignableFrom(activity.getClass())) {
                View view = activity.findViewById(item.id);
                if (view instanceof ImageView) {
                    ((ImageView)view).setImageResource(item.res);
                }
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            SLog.i(TAG, msg);
        }
    }
}
