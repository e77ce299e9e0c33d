/*
 * Shows a titled list of menu options in a dialog and reports which entry was tapped. The static
 * showDialog stores the title, items, height and listener on a new instance. setupViews then sizes
 * the title bar and the main layout. Once the main layout has a nonzero size, tryInitLayout gives
 * the list the remaining height and fills it with SOptionItem entries built from the Item list.
 * Tapping an entry calls the listener with its position and title resource id, then closes the
 * dialog; updateTitle and updateItemList change the content while it is showing.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SOptionMenu extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SOptionMenu";
    private static final int TITLE_SIZE_DP = 50;
    private static final int MIN_TITLE_SIZE_DP = 10;
    private static final int DEFAULT_SIZE_DP = 340;
    private static final int BOTTOM_SIZE_DP = 10;

    /**
     * Describes one menu entry, and each constructor sets its own style: an id-only entry is
     * centred with a full-width line, an icon entry is left-aligned with a 15 dp line margin, and
     * a String entry shows literal text with title 0.
     */
    public static class Item {
        public int icon;
        public int title;
        public String cont;
        public int fontSizeDp = 14;
        public int fontColor = 0xff666666;
        public float lineSizeDp = 0.5f;
        public int lineMarginDp;
        public boolean centerText;
        public Item(int ti) {
            title = ti;
            centerText = true;
            lineMarginDp = 0;
        }

        public Item(int ic, int ti) {
            lineMarginDp = 15;
            icon = ic;
            title = ti;
            centerText = false;
        }

        public Item(String c) {
            title = 0;
            cont = c;
            centerText = true;
            lineMarginDp = 0;
        }

        /**
         * Sets the separator line thickness in dp; the int argument is widened to the float field.
         */
        public void line(int sDp) {
            lineSizeDp = sDp;
        }

        public void font(int sDp) {
            fontSizeDp = sDp;
        }
    }

    public interface OnEventListener {
        void onClick(int position, int title_id);
    }

    private OnEventListener mOnEventListener;
    private List<Item> mItemList;
    private int mSizeDp;
    private String mTitle;
    /**
     * Rebuilt from mItemList by setupItemList and handed to the list view; being final, the same
     * list object is reused for every rebuild.
     */
    private final List<SListViewItem> mOptionList = new ArrayList<>();
    private TextView mTvTitle;
    private SListView mListView;
    /**
     * Guards tryInitLayout so the layout listener initialises the list only once per setupViews
     * call.
     */
    private boolean mLayoutPending = true;
    private int mTitleSizeDp = 0;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_option_menu;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mTvTitle = dialog.findViewById(R.id.slib_dlg_om_tv_title);
        // An empty title keeps the text view visible but only 10 dp (MIN_TITLE_SIZE_DP) tall
        // instead of the 50 dp (TITLE_SIZE_DP) used for a real title.
        if (mTitle == null || mTitle.isEmpty()) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText("");
            mTitleSizeDp = MIN_TITLE_SIZE_DP;
        } else {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(mTitle);
            mTitleSizeDp = TITLE_SIZE_DP;
        }
        ViewGroup.LayoutParams lp = mTvTitle.getLayoutParams();
        lp.height = SScreen.dp2Px(mTitleSizeDp);
        mTvTitle.setLayoutParams(lp);

        ViewGroup layMain = dialog.findViewById(R.id.slib_opd_lay_main);
        // A requested height that leaves no room for the list falls back to 340 dp; with a title,
        // any size up to 60 dp (50 + 10) is replaced.
        if (mSizeDp <= mTitleSizeDp + BOTTOM_SIZE_DP)
            mSizeDp = DEFAULT_SIZE_DP;
        lp = layMain.getLayoutParams();
        lp.height = SScreen.dp2Px(mSizeDp);
        layMain.setLayoutParams(lp);

        // the list can only be sized once the main layout has been measured
        mLayoutPending = true;
        layMain.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && v.getWidth() > 0 && v.getHeight() > 0)
                tryInitLayout(dialog);
        });
        // Covers the case where the layout is already measured, so no later layout change would
        // fire the listener.
        if (layMain.getWidth() > 0 && layMain.getHeight() > 0) {
            tryInitLayout(dialog);
        }
    }

    private void tryInitLayout(Dialog dialog) {
        // Cleared first so later layout passes do not rebuild the list.
        mLayoutPending = false;

        mListView = dialog.findViewById(R.id.slib_dlg_om_slv_list);
        // The list gets whatever height remains after the title and the bottom margin, e.g. 340 -
        // 10 - 50 = 280 dp with a title.
        mListView.setSizeDp(mSizeDp - BOTTOM_SIZE_DP - mTitleSizeDp);

        if (mItemList != null && !mItemList.isEmpty()) {
            setupItemList();
        }
        mListView.init(mOptionList, SOptionItem.getLayoutResMap());
    }

    private void setupItemList() {
        if (mItemList == null || mItemList.isEmpty()) return;

        mOptionList.clear();
        for (int i = 0; i < mItemList.size(); i++) {
            Item it = mItemList.get(i);
            SOptionItem oi = new SOptionItem();
            oi.icon = it.icon;
            oi.title = it.title;
            oi.cont = it.cont;
            oi.fontSizeDp = it.fontSizeDp;
            oi.fontColor = it.fontColor;
            oi.lineSizeDp = it.lineSizeDp;
            oi.lineMarginDp = it.lineMarginDp;
            oi.centerText = it.centerText;
            // Copied into a final local so each click handler reports its own position.
            final int index = i;
            oi.setEventHandler(itemClicked -> {
                if (mOnEventListener != null) {
                    // Entries built from a String carry title 0, so the listener then receives 0
                    // as title_id.
                    mOnEventListener.onClick(index, itemClicked.title);
                }
                dismiss();
            });
            mOptionList.add(oi);
        }
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setItemList(List<Item> list) {
        mItemList = list;
    }

    private void setSizeDp(int sizeDp) {
        mSizeDp = sizeDp;
    }

    private void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Changes only the text; the title height chosen in setupViews stays the same.
     */
    public void updateTitle(String title) {
        mTitle = title;
        if (mTvTitle != null) {
            mTvTitle.setText(mTitle);
        }
    }

    public void updateItemList(List<Item> list) {
        mItemList = list;
        setupItemList();

        if (mListView != null) {
            mListView.setItemList(mOptionList);
        }
    }

    /**
     * Estimates the dialog height in dp at 48 dp per item plus the title height, e.g. 5 items with
     * a title give 5 * 48 + 50 = 290. Zero or negative counts give 0.
     */
    public static float getItemsHeightDp(int itemNum, String title) {
        if (itemNum <= 0) return 0f;

        int h;
        if (title == null || title.isEmpty()) h = MIN_TITLE_SIZE_DP;
        else h = TITLE_SIZE_DP;

        return itemNum * 48.0f + h;
    }

    public static void showDialog(SActivityBase activityBase, String title, List<Item> list, int sizeDp,
                                  OnEventListener listener) {
        showDialog(activityBase, new OnShowDialogListener() {
            @Override
            public <T extends SDialogBase> T newInstance() {
                return (T) new SOptionMenu();
            }

            @Override
            public <T extends SDialogBase> void onShowDialog(T dialog) {
                SOptionMenu optionMenu = (SOptionMenu) dialog;
                // setupViews reads the title and size, so these fields must be set before the
                // views are built.
                optionMenu.setTitle(title);
                optionMenu.setItemList(list);
                optionMenu.setSizeDp(sizeDp);
                optionMenu.setOnEventListener(listener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

}
