/*
 * Runs a paged guide in a ViewPager2. onCreate sets the host flags, asks the subclass for the page
 * count through onFrameworkCreate, inflates the layout and calls init, which wires the header,
 * footer, pager and buttons. The adapter builds pages lazily through createPage and records each
 * one in mPageFragments, so back-key handling, titles and updates can reach the current page.
 * mCurPageIndex is moved by nextStep and previousStep, and is reset from the pager once a page
 * settles. Finishing or skipping stores the page count through SConfigsBase.setGuideStepId, and
 * the static check and needToShow compare that stored value with an id.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

public abstract class SGuideActivityBase extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;

    /**
     * Called from nextStep only when the button is pressed on the last page, just before finish;
     * skip does not call it.
     */
    public interface EventHandler {
        void onStepOver();
    }

    /**
     * Page index passed in by showPage and read once in parseIntentExtra.
     */
    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";

    private EventHandler mEventHandler;

    protected final static float DEF_BUTTON_AREA_HEIGHT_DP = 145;

    /**
     * Subclasses set these in onFrameworkCreate, because onCreate and init read them afterwards. A
     * backgroundRes of 0 keeps the layout's own background, and a footerHeightDp of zero or less
     * hides the footer.
     */
    protected int backgroundRes = 0;
    protected boolean showHeader = true;
    protected boolean showDefButton = true;
    protected float footerHeightDp = 0;

    private ViewPager2 mViewPager;

    /**
     * Length is the page count from onFrameworkCreate; a slot stays null until the adapter creates
     * that page, so every reader checks for null.
     */
    private SPageFragmentBase[] mPageFragments;

    private int mCurPageIndex = 0;
    /**
     * Page asked for while mUpdateFinished is false, applied at the end of init; -1 means none
     * pending.
     */
    private int mToSelectPageIndex = -1;
    private boolean mUpdateFinished = false;
    private boolean mDoNotScroll = false;

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This method will be invoked when the current page is scrolled, either as part
            // of a programmatically initiated smooth scroll or a user initiated touch scroll.
            // position : Position index of the first page currently being displayed.
            //            Page position+1 will be visible if positionOffset is nonzero.
            // positionOffset : Value from [0, 1) indicating the offset from the page at position.
            // positionOffsetPixels : Value in pixels indicating the offset from position.
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            // Scroll reports that arrive before init has finished wiring the pager are ignored.
            if(!mUpdateFinished) return;
            // An offset of 0 means the page at position is fully shown, so only a settled page
            // updates the current index and the button text.
            if(positionOffset == 0) {
                onScrolledAtPage(position);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // This method will be invoked when a new page becomes selected. Animation is not
            // necessarily complete.
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Called when the scroll state changes. Useful for discovering when the user
            // begins dragging, when a fake drag is started, when the pager is automatically
            // settling to the current page, or when it is fully stopped/idle.
            // state : The new scroll state.
            log("onPageScrollStateChanged: " + state);
        }
    };

    /**
     * Returns the page count, which sizes mPageFragments; it runs before setContentView, so the
     * subclass can set the layout fields here.
     */
    protected abstract int onFrameworkCreate(Bundle savedInstanceState);
    /**
     * Called by the adapter each time the pager needs the fragment for a position.
     */
    protected abstract SPageFragmentBase createPage(int position);

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that they are in place when the base class's onCreate runs.
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        adNotifyBarResId = R.id.slib_atg_anb_bar;
        super.onCreate(savedInstanceState);
        log("onCreate");
        int pageCount = onFrameworkCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tab_guide);

        View mainView = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0)
            mainView.setBackgroundResource(backgroundRes);
        mPageFragments = new SPageFragmentBase[pageCount];
        mCurPageIndex = 0;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; EXTRA_PAGE_NUM is removed once read, so a later resume keeps the
        // page the user is on.
        parseIntentExtra();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mViewPager is set by init inside onCreate, so this undoes that registration.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        super.onDestroy();
    }

    /**
     * An out-of-range index is dropped by selectPage, but the extra is still removed.
     */
    protected void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_PAGE_NUM)) {
            int pageIndex = bundle.getInt(EXTRA_PAGE_NUM, 0);
            selectPage(pageIndex);
            intent.removeExtra(EXTRA_PAGE_NUM);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The current page gets the back key first: if its onBackPressed returns true, the key is
        // consumed here. Otherwise the base class handles it, and false is returned only when the
        // base class returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey) return true;
            boolean needToFinish = true;
            SPageFragmentBase page = mPageFragments[mCurPageIndex];
            if (page != null) {
                needToFinish = !page.onBackPressed();
            }
            if (needToFinish) {
                if (!super.onKeyDown(keyCode, event)) return false;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * mUpdateFinished stays false while the views are wired, so any selectPage call made in that
     * time is only remembered. The remembered page is selected at the end.
     */
    private void init() {
        log("init");
        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;

        View header = findViewById(R.id.slib_atg_lay_header);
        if (showHeader) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }
        View footer = findViewById(R.id.slib_atg_lay_footer);
        if (footerHeightDp > 0) {
            footer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = footer.getLayoutParams();
            // The footer height is given in dp and converted to pixels for the layout params.
            lp.height = SScreen.dp2Px(footerHeightDp);
            footer.setLayoutParams(lp);
        } else {
            footer.setVisibility(View.GONE);
        }

        mViewPager = findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);

        SGuidePagerAdapter pagerAdapter = new SGuidePagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);

        STextButton stbSkip = findViewById(R.id.slib_atg_stb_skip);
        STextButton stbNext = findViewById(R.id.slib_atg_stb_button);

        if (showDefButton) {
            stbSkip.setVisibility(View.VISIBLE);
            stbNext.setVisibility(View.VISIBLE);
        } else {
            stbSkip.setVisibility(View.GONE);
            stbNext.setVisibility(View.GONE);
        }
        stbSkip.setOnClickListener(view -> skip());
        stbNext.setOnClickListener(v -> nextStep());

        mUpdateFinished = true;
        // Applies the page remembered at the start, which is 0 when init is called from onCreate,
        // unless an earlier call changed it.
        selectPage(mToSelectPageIndex);
    }


    /**
     * The title changes only when the page is the current one, or when no page array exists yet.
     * This stops a page that is created off screen from overwriting the visible page's title.
     */
    public void setTitle(SPageFragmentBase page, String title) {
        log("setTitle " + title);
        if (mPageFragments == null || page == mPageFragments[mCurPageIndex]) {
            log("setTitle IN " + title);
            TextView tvTitle = findViewById(R.id.slib_atg_tv_title);
            if (tvTitle != null) tvTitle.setText(title);
        }
    }

    public void setSubTitle(SPageFragmentBase page, String subTitle) {
        if (mPageFragments == null || page == mPageFragments[mCurPageIndex]) {
            TextView tvSubTitle = findViewById(R.id.slib_atg_tv_sub_title);
            if (tvSubTitle != null) tvSubTitle.setText(subTitle);
        }
    }

    /**
     * Stores the page count as the step id, so needToShow(id) is false for any id up to that
     * count.
     */
    public void skip() {
        SConfigsBase.setGuideStepId(mPageFragments.length);
        finish();
    }

    /**
     * Example: with 3 pages, indexes 0 and 1 advance the pager, and index 2 fires onStepOver,
     * stores 3 and finishes.
     */
    public void nextStep() {
        int curId = mCurPageIndex;
        if (curId < mPageFragments.length - 1) {
            mCurPageIndex++;
            selectPage(mCurPageIndex);
        } else if (curId == mPageFragments.length - 1) {
            if (mEventHandler != null) mEventHandler.onStepOver();
            SConfigsBase.setGuideStepId(mPageFragments.length);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void previousStep() {
        if (mCurPageIndex > 0) {
            mCurPageIndex--;
            selectPage(mCurPageIndex);
        }
    }

    /**
     * Unlike selectPage, this is not deferred before init completes and has no lower bound check.
     */
    public void scrollToPage(int pageIndex) {
        if (mPageFragments == null || pageIndex >= mPageFragments.length) return;
        mDoNotScroll = false;
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Example: a call with 2 during init only stores 2 in mToSelectPageIndex. After init, the
     * pager is moved directly, and mCurPageIndex follows once the page settles in
     * onScrolledAtPage.
     */
    public void selectPage(int pageIndex) {
        if(mPageFragments == null) return;
        if (pageIndex < 0 || pageIndex >= mPageFragments.length) return;
        log("selectPage out " + pageIndex);
        if (!mUpdateFinished) {
            mToSelectPageIndex = pageIndex;
            return;
        }
        mToSelectPageIndex = -1;
        log("selectPage in " + pageIndex);
        mDoNotScroll = true;
        mViewPager.setCurrentItem(pageIndex);
    }

    public void setEventHandler(EventHandler h) {
        mEventHandler = h;
    }

    /**
     * Example: a stored step of 3 with id 4 gives true; with id 3 it gives false.
     */
    public static boolean needToShow(int id) {
        int guideStepId = SConfigsBase.getGuideStepId();
        return guideStepId < id;
    }

    /**
     * Launches the guide activity with a fade-in only while the stored step is below id.
     */
    public static void check(SActivityBase hostActivity, Class<?> classActivity, int id) {
        int guideStepId = SConfigsBase.getGuideStepId();
        if (guideStepId < id && hostActivity != null) {
            Intent intent = new Intent(hostActivity, classActivity);
            hostActivity.startActivityForResult(intent, null);
            hostActivity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Unlike check, this always launches, and passes the page to open through EXTRA_PAGE_NUM.
     */
    public static void showPage(SActivityBase hostActivity, Class<?> classActivity, int pageNum) {
        if (hostActivity != null) {
            Intent intent = new Intent(hostActivity, classActivity);
            intent.putExtra(EXTRA_PAGE_NUM, pageNum);
            hostActivity.startActivityForResult(intent, null);
            hostActivity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Runs when the pager has come to rest on a page. It makes that page current, sets the button
     * label and asks the page to refresh.
     */
    private void onScrolledAtPage(int position) {
        if(mPageFragments == null) return;
        if(position >= mPageFragments .length) return;
        log("onScrolledAtPage " + position);
        mDoNotScroll = false;
        mCurPageIndex = position;
        TextView stbNext = findViewById(R.id.slib_atg_stb_button);
        // Example: with 3 pages, position 2 shows the start-now label and positions 0 and 1 show
        // next-step.
        stbNext.setText(position == mPageFragments.length - 1 ? getString(R.string.slib_start_now) : getString(R.string.slib_next_step));
        SPageFragmentBase page = mPageFragments[mCurPageIndex];
        if (page != null) page.update();
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * Lets subclasses refresh the visible page; nothing happens if its fragment has not been
     * created.
     */
    protected void updateCurrentPage() {
        SPageFragmentBase page = mPageFragments[mCurPageIndex];
        if (page != null) {
            page.update();
        }
    }

    private static void log(String text) {
        if (!DEBUG) return;
        Log.i(TAG, text);
    }

    /**
     * Pages are built by createPage, and the count comes from the mPageFragments length fixed in
     * onCreate.
     */
    private class SGuidePagerAdapter extends FragmentStateAdapter {
        public SGuidePagerAdapter(SActivityBase fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            SPageFragmentBase page = createPage(position);
            // Records the page so the activity can reach it later; a position outside the array is
            // returned without being recorded.
            if (position >= 0 && position < mPageFragments.length)
                mPageFragments[position] = page;
            return page;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPageFragments.length;
        }
    }
}
