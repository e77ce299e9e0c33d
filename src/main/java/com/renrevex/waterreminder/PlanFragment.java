/*
 * Shows the daily water goal and a grid of up to twelve reminder slots, and lets the user edit
 * both. Each onResume sets the top button to return home and calls update. Update rewrites the
 * goal text from Configs and rebuilds every slot from DataController's notify list. Slot listeners
 * capture that slot's time and id. After any add, edit or removal the list is re-read and all
 * slots are redrawn. The goal dialog converts between millilitres and picker steps, then refreshes
 * the service notification, the widgets and the goal text.
 */
package com.renrevex.waterreminder;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class PlanFragment extends Fragment {
    private final static String TAG = "PlanFragment";
    private final static boolean DEBUG = false;

    /**
     * Slot container ids. Index i lines up with the same index in ITEM_TEXT and ITEM_IMAGE. The
     * length of 12 caps how many slots can be drawn.
     */
    private final static int ITEM_LAYOUT[] = new int[] {
            R.id.lay_plan_item1,
            R.id.lay_plan_item2,
            R.id.lay_plan_item3,
            R.id.lay_plan_item4,
            R.id.lay_plan_item5,
            R.id.lay_plan_item6,
            R.id.lay_plan_item7,
            R.id.lay_plan_item8,
            R.id.lay_plan_item9,
            R.id.lay_plan_item10,
            R.id.lay_plan_item11,
            R.id.lay_plan_item12,
    };

    private final static int ITEM_TEXT[] = new int[] {
            R.id.tv_plan_item1,
            R.id.tv_plan_item2,
            R.id.tv_plan_item3,
            R.id.tv_plan_item4,
            R.id.tv_plan_item5,
            R.id.tv_plan_item6,
            R.id.tv_plan_item7,
            R.id.tv_plan_item8,
            R.id.tv_plan_item9,
            R.id.tv_plan_item10,
            R.id.tv_plan_item11,
            R.id.tv_plan_item12,
    };

    private final static int ITEM_IMAGE[] = new int[] {
            R.id.iv_plan_item1,
            R.id.iv_plan_item2,
            R.id.iv_plan_item3,
            R.id.iv_plan_item4,
            R.id.iv_plan_item5,
            R.id.iv_plan_item6,
            R.id.iv_plan_item7,
            R.id.iv_plan_item8,
            R.id.iv_plan_item9,
            R.id.iv_plan_item10,
            R.id.iv_plan_item11,
            R.id.iv_plan_item12,
    };

    public PlanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan, container, false);

        view.findViewById(R.id.lay_plan_goal).setOnClickListener(v -> {
            openSetGoalDialog();
        });

        view.findViewById(R.id.lay_plan_item1).setOnClickListener(v -> {
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity can be null while the fragment is detached, so the top button and the
        // refresh are both skipped then.
        MainActivity host = (MainActivity) getActivity();
        if (host != null) {
            host.setTopButton(R.drawable.img_home, () -> {
                host.gotoPage(MainActivity.PAGE_HOME);
            });
            update(host);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reads views through the host activity rather than the fragment's own view, so the fragment
     * layout must already be attached to the host.
     */
    void update(MainActivity host) {
        updateGoal(host);
        updateNotifications(host);
    }

    private void updateGoal(MainActivity host) {
        ((TextView)host.findViewById(R.id.tv_plan_goal)).setText(Configs.getUserGoal() + " " + getString(R.string.ml));
    }

    /**
     * Keys of the list are reminder times in minutes of the day and values are their ids.
     * SparseIntArray keeps keys ascending, so the slots come out in time order.
     */
    private void updateNotifications(MainActivity host) {
        SparseIntArray list = DataController.getInstance(host).getNotifyList();
        log("list.size() " + list.size());

        for (int i = 0; i < ITEM_LAYOUT.length; i++) {
            View layout = host.findViewById(ITEM_LAYOUT[i]);
            // Slots 0 to size-1 show stored reminders, slot size is an empty add slot, and later
            // slots are hidden. With 3 reminders, slots 0-2 show times, slot 3 shows the add icon
            // and slots 4-11 are invisible. With 12 reminders no add slot is left.
            if (i > list.size()) {
                layout.setVisibility(View.INVISIBLE);
            } else {
                layout.setVisibility(View.VISIBLE);
                // -1 in both marks the add slot. The listeners below test these values to choose
                // between editing and adding.
                int timeMin = -1;
                int id = -1;
                if (i < list.size()) {
                    timeMin = list.keyAt(i);
                    id = list.get(timeMin);
                }

                TextView text = host.findViewById(ITEM_TEXT[i]);
                ImageView image = host.findViewById(ITEM_IMAGE[i]);

                if (timeMin >= 0) {
                    text.setVisibility(View.VISIBLE);
                    text.setText(SDateTime.getClockString(host, timeMin));
                    image.setImageResource(R.drawable.img_plan_clock);
                } else {
                    text.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.img_plan_add);
                }

                // Effectively final copies for the lambdas. Listeners are replaced on every
                // redraw, so each one holds the values of the latest pass.
                int timeMin0 = timeMin;
                int id0 = id;
                // A long press on a time slot asks for confirmation. On the add slot it does
                // nothing but still consumes the event.
                layout.setOnLongClickListener(v -> {
                    if (timeMin0 >= 0) {
                        SPromptWindow promptWindow = new SPromptWindow(host);
                        promptWindow.setupButtons(
                                getString(R.string.slib_ok), 1,
                                getString(R.string.slib_cancel), 1
                        );
                        promptWindow.setOnWindowClosed(resId -> {
                            // Removal and the redraw happen only when the prompt closes with 1.
                            if (resId == 1) {
                                DataController.getInstance(host).removeNotify(id0);
                                updateNotifications(host);
                            }
                        });
                        promptWindow.open(0, getString(R.string.remove_notification_question), null);
                    }
                    return true;
                });

                layout.setOnClickListener(v -> {
                    // The picker starts at the slot's time, or at the current clock for the add
                    // slot. For example, 570 minutes opens at hour 9, minute 30.
                    int clock = timeMin0 >= 0 ? timeMin0 : SDateTime.getClock(SDateTime.getEpochTime());
                    STimePickerDlg.showDialog(host, clock / 60, clock % 60, (hour, min) -> {
                        // Converts back to minutes of the day, so 21:15 gives 1275.
                        int timeMin1 = hour * 60 + min;
                        DataController dc = DataController.getInstance(host);
                        // A negative id means the add slot, so a new reminder is stored. Otherwise
                        // the existing reminder is moved to the new time.
                        if (id0 < 0) {
                            dc.addNotify(timeMin1);
                        } else {
                            dc.updateNotify(id0, timeMin1);
                        }

                        updateNotifications(host);
                    });
                });
            }
        }
    }

    /**
     * The picker works in goal steps rather than millilitres. With a step of 50, a 2000 ml goal is
     * picker value 40, and choosing 41 stores 2050 ml.
     */
    private void openSetGoalDialog() {
        MainActivity host = (MainActivity) getActivity();
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.set_goal);
        info.minValue = Configs.GOAL_MIN / Configs.GOAL_STEP;
        info.maxValue = Configs.GOAL_MAX / Configs.GOAL_STEP;
        info.value = Configs.getUserGoal() / Configs.GOAL_STEP;
        // Each change is saved at once. The service notification and widgets are then refreshed
        // before the on-screen goal text.
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int which, int value) {
                Configs.setUserGoal(value * Configs.GOAL_STEP);
                DataController.updateServiceNotification(host);
                DataController.updateWidgets(host);
                if (host != null) {
                    updateGoal(host);
                }
            }

            @Override
            public String getDisplayValue(int value) {
                // The label shows the millilitre value that the step stands for, not the raw
                // picker value.
                return (value * Configs.GOAL_STEP + getString(R.string.ml));
            }

            @Override
            public String getMessage(int value) {
                return getString(R.string.goal_tip);
            }
        };
        infoList.add(info);
        // host was captured when this method ran. Without an activity, no dialog is shown.
        if (host != null) {
            SNumberPickerDlg.showDialog(host, infoList);
        }
    }

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }
}
