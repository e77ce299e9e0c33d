/*
 * Shows today's drinking progress on the home page and records one cup when the cup control is
 * clicked. onCreateView wires the cup control to the stored cup size and links the page labels to
 * other pages. onResume and drinkDone both call update, which redraws the total, next reminder,
 * balance state and wave level. After a drink, a two-stage animation runs on the result label:
 * scaleOut grows and lifts it, and its end listener starts rollback, which shrinks and fades it,
 * hides it and asks the activity for an interstitial ad. mAnimatorSet holds whichever stage is
 * running, so onPause and a new drink can stop it.
 */
package com.renrevex.waterreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    private static final boolean DEBUG = false;

    /**
     * Result label showing the amount just drunk; drinkDone makes it visible, and it is hidden
     * again when rollback ends or the page resumes.
     */
    private TextView mTvTarget;
    /**
     * The animation stage now running, or null when none is; each stage's end listener clears it,
     * as do onPause and the restart in scaleOut.
     */
    private AnimatorSet mAnimatorSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mTvTarget = view.findViewById(R.id.tv_home_result);
        DrinkerView dkv = view.findViewById(R.id.dkv_home_drink);
        // The control starts at the stored cup size within the configured limits and step; each
        // change is saved back truncated to whole ml, so 250.7 is stored as 250.
        dkv.setup(Configs.getCupMl(), Configs.CUP_MIN, Configs.CUP_MAX, Configs.CUP_STEP);
        dkv.setEventHandler(new DrinkerView.EventHandler() {
            @Override
            public void onValueChanged(float v) {
                Configs.setCupMl((int) v);
            }

            @Override
            public String onLabelDisplay(float v) {
                // The main label shows the value truncated to an integer, matching what
                // onValueChanged stores.
                return "" + ((int) v);
            }

            @Override
            public String onSubLabelDisplay(float v) {
                return getString(R.string.ml_p);
            }

            @Override
            public void onClicked(float v) {
                drinkDone();
            }
        });

        // Links are set only while an activity is attached. Both next-reminder labels and the goal
        // button open the plan page, both state labels open the report, and the current total
        // opens the list.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            view.findViewById(R.id.tv_home_next).setOnClickListener(v -> {
                activity.gotoPage(MainActivity.PAGE_PLAN);
            });
            view.findViewById(R.id.tv_home_next_lab).setOnClickListener(v -> {
                activity.gotoPage(MainActivity.PAGE_PLAN);
            });
            view.findViewById(R.id.tv_home_state).setOnClickListener(v -> {
                activity.gotoPage(MainActivity.PAGE_REPORT);
            });
            view.findViewById(R.id.tv_home_state_lab).setOnClickListener(v -> {
                activity.gotoPage(MainActivity.PAGE_REPORT);
            });
            view.findViewById(R.id.tv_home_current).setOnClickListener(v -> {
                activity.gotoPage(MainActivity.PAGE_LIST);
            });
            view.findViewById(R.id.sib_home_goal).setOnClickListener(v -> {
                activity.gotoPage(MainActivity.PAGE_PLAN);
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The shared top button is set again on every resume; on this page it shares the data.
            activity.setTopButton(R.drawable.img_share, () -> {
                DataController.share(activity);
            });

            // Hides a result label left over from an effect that onPause cancelled, because the
            // cancel removed the listener that would have hidden it.
            mTvTarget.setVisibility(View.GONE);
            update(activity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the running effect when the page leaves the foreground. Its listeners are removed
        // first, since cancel() also ends the set and would start the next stage.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    //////////////////////////////////////////////////////////////////////

    void update(MainActivity activity) {
        int goal = Configs.getUserGoal();
        DataController dataController = DataController.getInstance(activity);
        int total = dataController.getTodayTotal();
        TextView tvInfo = activity.findViewById(R.id.tv_home_current);
        if (tvInfo != null) {
            tvInfo.setText("" + total + "/" + goal);
        }

        updateNextReminder(activity, dataController);
        updateHealthyState(activity, dataController);

        // The wave never drops below 15 percent. A total of 0 gives 0.15, and a goal that is met
        // or passed gives 1. Otherwise the other 85 percent scales with progress: 1000 of 2000 ml
        // gives 0.5 * 0.85 + 0.15 = 0.575. Because total >= goal is tested first, a goal of 0
        // never reaches the division.
        float fp;
        if (total >= goal) {
            fp = 1f;
        } else if (total == 0) {
            fp = 0.15f;
        } else {
            fp = (float) total / goal * 0.85f + 0.15f;
        }

        DrinkerView dkv = activity.findViewById(R.id.dkv_home_drink);
        if (dkv != null) {
            dkv.updateWaveLevel(fp);
        }
    }

    /**
     * A null clock string hides both reminder labels; INVISIBLE rather than GONE keeps their space
     * in the layout.
     */
    private void updateNextReminder(MainActivity activity, DataController dataController) {
        TextView tvReminder = activity.findViewById(R.id.tv_home_next);
        View tvReminderLab = activity.findViewById(R.id.tv_home_next_lab);
        if (tvReminder != null && tvReminderLab != null) {
            String nextStr = dataController.getNextReminderClock(activity);
            if (nextStr == null) {
                tvReminderLab.setVisibility(View.INVISIBLE);
                tvReminder.setVisibility(View.INVISIBLE);
            } else {
                tvReminderLab.setVisibility(View.VISIBLE);
                tvReminder.setVisibility(View.VISIBLE);
                tvReminder.setText(nextStr);
            }
        }
    }

    /**
     * A negative level hides both state labels. Level 0 shows the bad text and 2 the good text; 1
     * or any other value falls to the normal text.
     */
    private void updateHealthyState(MainActivity activity, DataController dataController) {
        TextView tvHealth = activity.findViewById(R.id.tv_home_state);
        View tvHealthLab = activity.findViewById(R.id.tv_home_state_lab);
        if (tvHealth != null && tvHealthLab != null) {
            int health = DataController.getWaterBalanceLevel(dataController.getAllTimeTotal(),
                    dataController.getTotalDays());
            if (health < 0) {
                tvHealthLab.setVisibility(View.INVISIBLE);
                tvHealth.setVisibility(View.INVISIBLE);
            } else {
                tvHealthLab.setVisibility(View.VISIBLE);
                tvHealth.setVisibility(View.VISIBLE);
                String str;
                switch (health) {
                    case 0:
                        str = getString(R.string.wb_bad);
                        break;
                    case 1:
                    default:
                        str = getString(R.string.wb_normal);
                        break;
                    case 2:
                        str = getString(R.string.wb_good);
                        break;
                }
                tvHealth.setText(str);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    private void drinkDone() {
        MainActivity activity = (MainActivity) getHost();
        DataController dataController = DataController.getInstance(activity);
        int ml = Configs.getCupMl();
        dataController.addRecord(ml, Configs.getUserGoal());
        DataController.updateServiceNotification(activity);
        DataController.updateWidgets(activity);
        update(activity);
        mTvTarget.setVisibility(View.VISIBLE);
        String string = getString(R.string.drink) + " " + ml + " " + getString(R.string.ml);
        mTvTarget.setText(string);
        playDrinkEffect();
    }

    private void playDrinkEffect() {
        scaleOut();
    }

    //////////////////////////////////////////////////////////////////////

    private void scaleOut() {
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        // The rollback leaves the label at half alpha.
        mTvTarget.setAlpha(1.0f);
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();
        ObjectAnimator animVertical = new ObjectAnimator();
        animVertical.setTarget(mTvTarget);
        animVertical.setPropertyName("translationY");
        animVertical.setFloatValues(0f, -SScreen.dpToPx(50));
        animatorList.add(animVertical);
        ObjectAnimator animScaleX = new ObjectAnimator();
        animScaleX.setTarget(mTvTarget);
        animScaleX.setPropertyName("scaleX");
        animScaleX.setFloatValues(1.0f, 1.6f);
        animatorList.add(animScaleX);
        ObjectAnimator animScaleY = new ObjectAnimator();
        animScaleY.setTarget(mTvTarget);
        animScaleY.setPropertyName("scaleY");
        animScaleY.setFloatValues(1.0f, 1.6f);
        animatorList.add(animScaleY);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The field is cleared before rollback runs, so rollback does not cancel the set
                // that is just finishing.
                mAnimatorSet = null;
                rollback();
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Over 300 ms the label shrinks from 1.6 back to normal size and fades from full to half
     * alpha. When the set ends, the label is hidden and an interstitial ad is requested.
     */
    private void rollback() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();
        ObjectAnimator animAlpha = new ObjectAnimator();
        animAlpha.setTarget(mTvTarget);
        animAlpha.setPropertyName("alpha");
        animAlpha.setFloatValues(1.0f, 0.5f);
        animatorList.add(animAlpha);
        ObjectAnimator animScaleX = new ObjectAnimator();
        animScaleX.setTarget(mTvTarget);
        animScaleX.setPropertyName("scaleX");
        animScaleX.setFloatValues(1.6f, 1.0f);
        animatorList.add(animScaleX);
        ObjectAnimator animScaleY = new ObjectAnimator();
        animScaleY.setTarget(mTvTarget);
        animScaleY.setPropertyName("scaleY");
        animScaleY.setFloatValues(1.6f, 1.0f);
        animatorList.add(animScaleY);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                mTvTarget.setVisibility(View.GONE);
                // getActivity returns null once the fragment is detached, and the ad request is
                // skipped then.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.showInterstitialAd();
                }
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    //////////////////////////////////////////////////////////////////////

    private static void log(String s) {
        if (DEBUG) Log.i(TAG, s);
    }
}
