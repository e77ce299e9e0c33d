/*
 * Shows a list of photo path or URL strings as swipeable pages, one fragment per string, inside a
 * ViewPager2 that this layout inflates. The public init(host, list, handler) builds an adapter
 * bound to an SActivityBase or Fragment host. The adapter records each fragment it creates by
 * position, so the viewer can find the current page and route touches to its SPhotoView before the
 * pager sees them. Each page forwards image clicks and its permission button to the caller's
 * EventHandler. Each page chooses between a permission notice, the image, and a missing-image
 * notice. onRelease unregisters the page callback that init registered.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SFileManager;

import java.util.List;

public class SPhotoViewer extends LinearLayout {
    /**
     * log() writes only when DEBUG is true; callers still build the message string, because the
     * concatenation happens before the call.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "SPhotoViewer";
    private static void log(String msg) {
        if(DEBUG)
            Log.d(TAG, msg);
    }

    public SPhotoViewer(Context context) {
        this(context, null);
    }

    public SPhotoViewer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SPhotoViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPhotoViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Set when init() ran before the view had a size; the layout listener clears it and runs
     * setupViews, so setupViews runs at most once per construction.
     */
    private boolean mLayoutPending;

    private void init() {
        View.inflate(getContext(), R.layout.slib_lay_photo_viewer, this);

        // If the view already has a size, setup runs now; otherwise it waits for the first layout
        // in which both width and height are positive.
        if(getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // The listener stays registered, but the flag lets it act only on the first sized layout.
        addOnLayoutChangeListener((view, l, t, r, b, oldl, oldt, oldr, oldb) -> {
            if(mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewPager2 parent = getParentViewPager();
        if (parent != null)
            requestDisallowInterceptTouchEvent(true);

        return false;
    }

    /**
     * Walks up the parent chain and returns the nearest ViewPager2 ancestor. It returns null when
     * the chain ends or reaches a parent that is not a View.
     */
    private ViewPager2 getParentViewPager() {
        View v = this;
        log("getParentViewPager IN");

        while (v.getParent() != null) {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return ((ViewPager2)v.getParent());
            } else if (v.getParent() != null && v.getParent() instanceof View) {
                v = (View) v.getParent();
            } else {
                log("getParentViewPager FAIL1");
                return null;
            }
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    private ViewPager2 mViewPager;

    /**
     * Does nothing for a null or empty list, or for a host that is neither an SActivityBase nor a
     * Fragment. mViewPager then stays null, and the accessors and touch dispatch fall back. The
     * adapter keeps this list object rather than a copy.
     */
    public void init(Object host, List<String> photoList, EventHandler eventHandler) {
        if(photoList != null && photoList.size() > 0 &&
           (host instanceof SActivityBase || host instanceof Fragment)) {
            SPhotoViewerAdapter pagerAdapter;
            if(host instanceof SActivityBase)
                pagerAdapter = new SPhotoViewerAdapter(photoList, eventHandler, (SActivityBase)host);
            else
                pagerAdapter = new SPhotoViewerAdapter(photoList, eventHandler, (Fragment)host);
            mViewPager = findViewById(R.id.slib_pvr_vp_pager);
            // Keeps up to five pages on each side of the current one attached, so nearby fragments
            // keep their views and do not rebuild them on every swipe.
            mViewPager.setOffscreenPageLimit(5);
            // The callback only logs; registering it is what makes onRelease necessary.
            mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
            mViewPager.setAdapter(pagerAdapter);
        }
    }

    public void onRelease() {
        if(mViewPager != null)
            mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };

    private void setupViews() {

    }

    /**
     * Ignored until init has created the pager; setCurrentItem(int) scrolls smoothly to the page.
     */
    public void setCurPos(int pos) {
        if(mViewPager != null) {
            mViewPager.setCurrentItem(pos);
        }
    }

    /**
     * Returns -1 when no pager was set up, for example after an empty photo list.
     */
    public int getCurPos() {
        if(mViewPager != null)
            return mViewPager.getCurrentItem();
        else
            return -1;
    }

    /**
     * Returns the fragment that this adapter created for the current page. It returns null when
     * there is no pager, no adapter, or no fragment recorded at that position.
     */
    private SPhotoViewerFragment getCurFragment() {
        if(mViewPager == null)
            return null;

        int curPos = mViewPager.getCurrentItem();
        SPhotoViewerAdapter adapter = (SPhotoViewerAdapter)mViewPager.getAdapter();
        if(adapter == null)
            return null;

        return adapter.getFragment(curPos);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        SPhotoViewerFragment fragment = getCurFragment();
        if(fragment == null || mViewPager == null) {
            log("dispatchTouchEvent");
            return super.dispatchTouchEvent(event);
        }

        log("fragment.dispatchTouchEvent");
        return fragment.dispatchTouchEvent(event) || mViewPager.dispatchTouchEvent(event);
    }

    /**
     * onClick receives the page position and that page's string; toGoSysMenu is raised by the
     * page's permission button.
     */
    public interface EventHandler {
        void onClick(int pos, String url);
        void toGoSysMenu();
    }

    private static class SPhotoViewerAdapter extends FragmentStateAdapter {
        /**
         * Keyed by position; a later createFragment for the same position replaces the entry, and
         * entries are never removed.
         */
        private final SparseArray<SPhotoViewerFragment> mFragments = new SparseArray<>();
        private final List<String> mPhotoList;
        private final EventHandler mEventHandler;

        public SPhotoViewerAdapter(List<String> photoList, EventHandler eventHandler, Fragment host) {
            super(host);
            mPhotoList = photoList;
            mEventHandler = eventHandler;
        }

        public SPhotoViewerAdapter(List<String> photoList, EventHandler eventHandler, SActivityBase host) {
            super(host);
            mPhotoList = photoList;
            mEventHandler = eventHandler;
        }

        /**
         * Position and string travel in the fragment's arguments Bundle, but the handler is held
         * only in a field. The wrapper checks for null, so a null caller handler simply drops
         * events.
         */
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position + " in " + mPhotoList.size());
            SPhotoViewerFragment f = SPhotoViewerFragment.newInstance(position, mPhotoList.get(position));
            f.setEventHandler( new EventHandler(){

                @Override
                public void onClick(int pos, String url) {
                    if(mEventHandler != null)
                        mEventHandler.onClick(pos, url);
                }

                @Override
                public void toGoSysMenu() {
                    if(mEventHandler != null)
                        mEventHandler.toGoSysMenu();
                }
            });
            mFragments.put(position, f);
            return f;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPhotoList.size();
        }

        /**
         * Returns null for a position that has not been created yet.
         */
        SPhotoViewerFragment getFragment(int pos) {
            return mFragments.get(pos);
        }
    }

    public static class SPhotoViewerFragment extends Fragment {
        private static final String ARG_POS = "pos";
        private static final String ARG_URL = "url";

        /**
         * A null string is stored as "", which update() treats as nothing to display.
         */
        public static SPhotoViewerFragment newInstance(int pos, String url) {
            SPhotoViewerFragment fragment = new SPhotoViewerFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_POS, pos);
            args.putString(ARG_URL, url == null? "" : url);
            fragment.setArguments(args);
            return fragment;
        }

        private int mPos = 0;
        private String mUrl = "";
        /**
         * Passing the layout to the Fragment constructor lets the default onCreateView inflate it.
         */
        public SPhotoViewerFragment() {
            super(R.layout.slib_fragment_photo_viewer);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            SPhotoViewer.log("onCreate");
            super.onCreate(savedInstanceState);
            // Arguments are missing only for a fragment built without newInstance; it then keeps
            // position 0 and an empty string.
            Bundle args = getArguments();
            if (args != null) {
                mPos = args.getInt(ARG_POS);
                mUrl = args.getString(ARG_URL);
            }
        }

        @Override
        public void onStart() {
            SPhotoViewer.log("onStart");
            super.onStart();
            // Listeners are wired in onStart because they need getView(), which exists by then.
            init();
            update();
        }

        @Override
        public void onResume() {
            SPhotoViewer.log("onStart");
            super.onResume();
            // update also runs here, after onStart, so the page state is rechecked whenever the
            // fragment resumes.
            update();
        }

        private EventHandler mEventHandler;
        /**
         * Each listener reads mEventHandler when the click happens, so a handler set after init
         * still receives clicks. With no view, nothing is wired.
         */
        private void init() {
            View v = getView();
            if(v == null)
                return;
            View view = v.findViewById(R.id.slib_fgm_pvr_spv_image);
            if(view != null) {
                view.setOnClickListener(v1 -> {
                    if (mEventHandler != null)
                        mEventHandler.onClick(mPos, mUrl);
                });
            }

            view = v.findViewById(R.id.slib_fgm_pvr_stb_to_turn_on);
            if(view != null) {
                view.setOnClickListener(v1 -> {
                    if (mEventHandler != null)
                        mEventHandler.toGoSysMenu();
                });
            }
        }

        /**
         * Picks one of three states. With a missing storage permission, the permission layer and
         * notice show and the photo is hidden. With an existing image, the photo shows. Otherwise
         * the missing-image notice shows. An empty string leaves every view as the layout inflated
         * it.
         */
        private void update() {
            if(mUrl != null && !mUrl.isEmpty()) {
                View v = getView();
                if(v == null)
                    return;

                SPhotoView photoView = v.findViewById(R.id.slib_fgm_pvr_spv_image);
                ImageView ivInfoPic = v.findViewById(R.id.slib_fgm_pvr_iv_pic_info);
                TextView tvInfoPic = v.findViewById(R.id.slib_fgm_pvr_tv_pic_info);
                View layPermission = v.findViewById(R.id.slib_fgm_pvr_lay_permission);

                // The permission check comes first, so a file that cannot be read shows the
                // permission notice whether or not it exists.
                if(SFileManager.needStoragePermission(mUrl) && !SAppInfo.hasStoragePermission()) {
                    layPermission.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.INVISIBLE);
                    ivInfoPic.setVisibility(View.VISIBLE);
                    tvInfoPic.setVisibility(View.VISIBLE);
                    ivInfoPic.setBackgroundColor(ContextCompat.getColor(ivInfoPic.getContext(), R.color.colorPicPermissionBg));
                    ivInfoPic.setImageResource(R.drawable.img_pic_permission);
                    String tip = tvInfoPic.getContext().getString(R.string.slib_pic_permission);
                    tvInfoPic.setTextColor(ContextCompat.getColor(tvInfoPic.getContext(), R.color.colorPicPermissionText));
                    tvInfoPic.setText(tip);
                } else {
                    layPermission.setVisibility(View.INVISIBLE);

                    if(SFileManager.imageExists(getContext(), mUrl)) {
                        photoView.setVisibility(View.VISIBLE);
                        ivInfoPic.setVisibility(View.INVISIBLE);
                        tvInfoPic.setVisibility(View.INVISIBLE);

                        photoView.setImage(mUrl);
                    } else {
                        photoView.setVisibility(View.INVISIBLE);
                        ivInfoPic.setVisibility(View.VISIBLE);
                        tvInfoPic.setVisibility(View.VISIBLE);
                        ivInfoPic.setBackgroundColor(ContextCompat.getColor(ivInfoPic.getContext(), R.color.colorPicLostBg));
                        ivInfoPic.setImageResource(R.drawable.img_pic_lost);
                        String tip = tvInfoPic.getContext().getString(R.string.slib_pic_lost);
                        tvInfoPic.setTextColor(ContextCompat.getColor(tvInfoPic.getContext(), R.color.colorPicLostText));
                        tvInfoPic.setText(tip);
                    }
                }
            }
        }

        /**
         * Sends the event straight to the SPhotoView and returns its result. It returns false when
         * the root view or photo view is absent, so SPhotoViewer passes the event to the pager.
         */
        boolean dispatchTouchEvent(MotionEvent ev) {
            View v = getView();
            if(v != null) {
                SPhotoView photoView = v.findViewById(R.id.slib_fgm_pvr_spv_image);
                if (photoView != null) {
                    log("spv.dispatchTouchEvent");
                    return photoView.dispatchTouchEvent(ev);
                } else {
                    log("spv LOST!!!!! " + mUrl);
                }
            } else {
                log("root LOST!!!!!" + mUrl);
            }

            return false;
        }

        public void setEventHandler(EventHandler mEventHandler) {
            this.mEventHandler = mEventHandler;
        }
    }
}
