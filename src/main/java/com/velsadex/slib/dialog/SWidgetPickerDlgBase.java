/*
 * Abstract base for a dialog that lists widget choices and puts the selected one on the desktop.
 * Subclasses fill the list by overriding loadWidgetInfoList and calling appendWidgetInfo;
 * setupViews rebuilds the list, shows an error view when it is empty, sizes the body frame and
 * creates the waiting window. The selected index is shared by the item click handlers,
 * updateSelection and onBtnClick. When the chosen widget has an image to copy and no existing
 * widget image, the copy runs in an SAsyncTask behind the waiting window before the widget is
 * placed.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SWaitingWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public abstract class SWidgetPickerDlgBase extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgetPickerDlgBase";

    private static void log(String msg) {}


    /**
     * Height in dp of the body frame apart from its items; ITEM_UNIT_H_DP is added per visible
     * item.
     */
    private static final int BODY_FRAME_H_DP = 111;
    private static final int ITEM_UNIT_H_DP = 140;
    /**
     * Set by showDialog and passed unchanged to SWidgets.putOnDesktop and onPhotoCopied.
     */
    private int mItemId = 0;
    private String[] mImageUris = null;
    private String[] mWidgetUris = null;

    public static final class WidgetInfo {
        int id, nameRes, imgRes;
        String imageUri, widgetUri;

        /**
         * Only appendWidgetInfo creates instances.
         */
        private WidgetInfo() {}
    }
    private final List<WidgetInfo> mWidgetInfoList = new ArrayList<>();


    private SWaitingWindow mWaitingWindow;


    /**
     * Starts at 0, so the first item is selected when the list is first shown.
     */
    private int mSelIndex;


    private void setItemId(int itemId) {
        mItemId = itemId;
    }


    private void setImageUris(String[] uris) {
        mImageUris = uris;
    }


    private void setWidgetUris(String[] uris) {
        mWidgetUris = uris;
    }


    /**
     * Hook for subclasses; the default appends nothing, which makes setupViews show the error
     * view.
     */
    public void loadWidgetInfoList() {
    }


    public void appendWidgetInfo(int id, int name_res, int img_res,
                                 String image_uri, String uri) {
        WidgetInfo wi = new WidgetInfo();
        wi.id = id;
        wi.nameRes = name_res;
        wi.imgRes = img_res;
        wi.imageUri = image_uri;
        wi.widgetUri = uri;
        mWidgetInfoList.add(wi);
    }


    public String[] getImageUris() {
        return mImageUris;
    }


    public String[] getWidgetUris() {
        return mWidgetUris;
    }


    /**
     * Hook called from the task in onBtnClick, and only when copyWidgetPhoto returned a non-null
     * Uri; the default does nothing.
     */
    public void onPhotoCopied(int itemId, Uri imageUri) {

    }


    private void updateBtn(Dialog dialog) {
        if (dialog == null) return;

        TextView btn = dialog.findViewById(R.id.slib_dlg_wdpk_stb_btn);
        // The listener reads mSelIndex when clicked, so it always acts on the current selection.
        btn.setOnClickListener(view -> {
            log("Put on desktop");

            final SActivityBase host = (SActivityBase)getHost();
            if (host == null) return;

            onBtnClick(host);
        });
    }


    private void onBtnClick(final SActivityBase host) {
        // An out-of-range selection, including an empty list, makes the click do nothing.
        if (mSelIndex < 0 || mSelIndex >= mWidgetInfoList.size()) return;
        final WidgetInfo wi = mWidgetInfoList.get(mSelIndex);
        if (host == null || wi == null) return;

        // Places the widget at once when it has no image to copy, or when its widget image already
        // exists. For example, an empty imageUri places directly, while an imageUri with a null
        // widgetUri copies the photo first.
        if (wi.imageUri == null || wi.imageUri.isEmpty() ||
                (wi.widgetUri != null && !wi.widgetUri.isEmpty() && SFileManager.imageExists(host, wi.widgetUri))) {
            SWidgets.putOnDesktop(host, wi.id, mItemId);
            return;
        }

        final String wait_msg = host.getString(R.string.slib_please_wait);
        mWaitingWindow.open(host, wait_msg);

        SAsyncTask.Callback taskCallback = new SAsyncTask.Callback() {
            @Override
            public void cancelled() {
                mWaitingWindow.close();
            }

            @Override
            public void done() {
                // Placement happens after the copy finishes even if copyWidgetPhoto returned null;
                // only a cancelled task skips it.
                SWidgets.putOnDesktop(host, wi.id, mItemId);
                mWaitingWindow.close();
            }
        };
        SAsyncTask at = new SAsyncTask(taskCallback);
        at.submit(() -> {
            Uri uri = SWidgets.copyWidgetPhoto(host, wi.imageUri);
            if (uri != null) onPhotoCopied(mItemId, uri);
        });
    }


    private void updateSelection(List<SListViewItem> items) {
        if (items == null) return;

        for (int i = 0; i < items.size(); i++) {
            SWidgetPickerItem item = (SWidgetPickerItem) items.get(i);
            item.setSelected(i == mSelIndex);
        }
    }


    private void setupList(Dialog dialog, SListView listView) {
        if (dialog == null || listView == null) return;

        List<SListViewItem> items = new ArrayList<>();
        for (WidgetInfo wi : mWidgetInfoList) {
            SWidgetPickerItem item = new SWidgetPickerItem(wi.id, wi.nameRes, wi.imgRes);
            // Clicking the already selected item does nothing; otherwise every item's flag is
            // reset and the list redrawn so only the new position shows as selected.
            item.setEventHandler((item_, position) -> {
                if (mSelIndex != position) {
                    mSelIndex = position;
                    updateSelection(listView.getItemList());
                    listView.notifyDataChanged();
                    updateBtn(dialog);
                }
            });
            items.add(item);
        }
        // Selection flags are set before init so the first draw already marks the default item.
        updateSelection(items);
        listView.init(items, SWidgetPickerItem.getLayoutResMap());
        updateBtn(dialog);
    }

    @Override
    public void setupViews(Dialog dialog) {
        // Cleared first so showing the views again does not append each widget a second time.
        mWidgetInfoList.clear();
        loadWidgetInfoList();

        ViewGroup frame = dialog.findViewById(R.id.slib_dlg_wdpk_lay_body);
        View error = dialog.findViewById(R.id.slib_dlg_wdpk_tv_error);
        View title = dialog.findViewById(R.id.slib_dlg_wdpk_tv_title);
        SListView listView = dialog.findViewById(R.id.slib_dlg_wdpk_slv_list);
        View btns = dialog.findViewById(R.id.slib_dlg_wdpk_lay_btns);

        if (mWidgetInfoList.size() <= 0) {
            error.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            btns.setVisibility(View.GONE);

        } else {
            error.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            btns.setVisibility(View.VISIBLE);

            setupList(dialog, listView);

            dialog.findViewById(R.id.slib_dlg_wdpk_iv_ques).setOnClickListener(v -> {
                if (frame == null) return;
                SWidgets.showOnDesktopFaq(frame);
            });
        }

        if (frame != null) {
            // Body height fits between one and three items
            int len = mWidgetInfoList.size();
            // Clamps the item count to 1..3; for example, 5 widgets give 3 * 140 + 111 = 531 dp
            // and none give 1 * 140 + 111 = 251 dp.
            if (len <= 1) len = 1;
            else if (len >= 3) len = 3;
            int h = len * ITEM_UNIT_H_DP + BODY_FRAME_H_DP;
            ViewGroup.LayoutParams lp = frame.getLayoutParams();
            lp.height = SScreen.dp2Px(h);
            frame.setLayoutParams(lp);

            mWaitingWindow = new SWaitingWindow(frame, 1);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        // Closes the waiting window if the dialog goes away while a copy is still running.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
    }

    @Override
    public int windowAt() {
        return 0;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_widget_picker;
    }


    /**
     * Fallback used by showDialog when the requested class cannot be built; it appends no widgets,
     * so it shows the error view.
     */
    public static class fakeWidgetPickerDlg extends SWidgetPickerDlgBase {
        private fakeWidgetPickerDlg() {}
    }


    public static void showDialog(final Class<?> cls,
                                  final SActivityBase host, final int itemId,
                                  final String[] imageUris, final String[] widgetUris) {
        SDialogBase.showDialog(host, new OnShowDialogListener() {
            @Override
            public SWidgetPickerDlgBase newInstance() {
                // Any failure here, such as cls lacking a no-argument constructor or not being a
                // SWidgetPickerDlgBase, is caught and replaced by the fallback dialog.
                try {
                    Constructor<?> constructor = cls.getDeclaredConstructor();
                    return (SWidgetPickerDlgBase)constructor.newInstance();
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                    return new fakeWidgetPickerDlg();
                }
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SWidgetPickerDlgBase self = (SWidgetPickerDlgBase) dialog;
                // Values are set on the new instance once SDialogBase shows it.
                self.setItemId(itemId);
                self.setImageUris(imageUris);
                self.setWidgetUris(widgetUris);
            }

            @Override
            public String tag() {
                // Every subclass is shown under this same tag.
                return TAG;
            }
        });
    }
}
