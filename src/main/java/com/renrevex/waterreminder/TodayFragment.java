/*
 * Shows today's drinking status and records a drink each time the DrinkerView is clicked, using
 * the cup size picked on it. A click saves the drink through DataController, refreshes the ongoing
 * notification and the status text, and shows a short label with the amount drunk. The label runs
 * a two-stage animation held in mAnimatorSet: scaleOut grows it and moves it up, then its end
 * listener starts rollback, which shrinks and fades it and finally hides it. Only one stage is
 * held at a time, and onPause or a new drink cancels it.
 */
package com.renrevex.waterreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class TodayFragment extends Fragment {
    private static final String TAG = "TodayFragment";
    private static final boolean DEBUG = false;

    /**
     * Label for the last drink; shown by drinkDone and hidden again when rollback ends or by
     * onResume.
     */
    private TextView mTvTarget;
    /**
     * The animation stage now running, or null; each stage's end listener clears it.
     */
    private AnimatorSet mAnimatorSet = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_today, container, false);

        mTvTarget = v.findViewById(R.id.tv_today_result);

        DrinkerView dv = v.findViewById(R.id.dkv_today_drink);
        // Starts at the saved cup size; every change is written back to Configs, so drinkDone
        // records the latest value.
        dv.setup(Configs.getCupMl(), 250, 1200, 50);
        dv.setEventHandler(new DrinkerView.EventHandler() {
            @Override
            public void onValueChanged(float value) {
                Configs.setCupMl((int)value);
            }

            @Override
            public String onLabelDisplay(float value) {
                return "" + (int)value;
            }

            @Override
            public String onSubLabelDisplay(float value) {
                return getString(R.string.ml_p);
            }

            @Override
            public void onClicked(float value) {
                drinkDone();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTopButton(R.drawable.img_share, () -> {
                DataController.share(activity);
            });
            // Hides a drink label that a cancelled animation may have left visible.
            mTvTarget.setVisibility(View.GONE);
            update(activity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running label animation when the fragment leaves the screen. Its listeners
        // are removed first, since cancel() also ends the set and would start the next stage.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * Example: a goal of 2000 with 1500 drunk shows the today_left text, 500 and the ml unit; at
     * or over the goal it shows the total instead. The status view is looked up in the activity's
     * view tree, not in this fragment's view.
     */
    private void update(MainActivity activity) {
        int target = Configs.getUserGoal();
        int today = DataController.getInstance(activity).getTodayTotal();

        String statusStr;
        if (today < target) {
            int left = target - today;
            statusStr = getString(R.string.today_left) + left;
        } else {
            statusStr = getString(R.string.today_pass) + " " + today;
        }
        statusStr += " " + getString(R.string.ml);
        TextView tv = activity.findViewById(R.id.tv_today_state);
        tv.setText(statusStr);
    }

    private void drinkDone() {
        // The drink is stored before the notification and status refresh, so both already include
        // it.
        MainActivity activity = (MainActivity) getHost();
        DataController dc = DataController.getInstance(activity);
        int ml = Configs.getCupMl();
        dc.addRecord(ml, Configs.getUserGoal());
        DataController.updateServiceNotification(activity);
        update(activity);
        mTvTarget.setVisibility(View.VISIBLE);
        String drinkStr = getString(R.string.drink) + " " + ml + " ";
        drinkStr += getString(R.string.ml);
        mTvTarget.setText(drinkStr);
        playDrinkEffect(activity);
    }

    private void playDrinkEffect(final MainActivity activity) {
        scaleOut(activity);
    }

    private void scaleOut(final MainActivity activity) {
        // A running stage is dropped with its listeners removed, so a quick second drink restarts
        // the effect; otherwise the old stage's end would start a rollback.
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        // The rollback leaves the label at half alpha.
        mTvTarget.setAlpha(1);

        mAnimatorSet = new AnimatorSet();

        Collection<Animator> animList = new ArrayList<>();

        ObjectAnimator animVertical = new ObjectAnimator();
        animVertical.setTarget(mTvTarget);
        animVertical.setPropertyName("translationY");
        // Moves up 50 dp starting from 0 each time; rollback leaves translationY at the top, so
        // this start value resets it.
        animVertical.setFloatValues(0, -SScreen.dpToPx(50));
        animList.add(animVertical);

        ObjectAnimator animScaleX = new ObjectAnimator();
        animScaleX.setTarget(mTvTarget);
        animScaleX.setPropertyName("scaleX");
        animScaleX.setFloatValues(1, 2);
        animList.add(animScaleX);

        ObjectAnimator animScaleY = new ObjectAnimator();
        animScaleY.setTarget(mTvTarget);
        animScaleY.setPropertyName("scaleY");
        animScaleY.setFloatValues(1, 2);
        animList.add(animScaleY);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        // Clears the field before rollback runs, so rollback finds no set to cancel and the ended
        // set is not kept.
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                rollback(activity);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    /**
     * Second stage: a 300 ms shrink from scale 2 back to 1 while alpha drops to 0.5, after which
     * the label is hidden.
     */
    private void rollback(final MainActivity activity) {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();

        Collection<Animator> animList = new ArrayList<>();

        ObjectAnimator animAlpha = new ObjectAnimator();
        animAlpha.setTarget(mTvTarget);
        animAlpha.setPropertyName("alpha");
        animAlpha.setFloatValues(1, 0.5f);
        animList.add(animAlpha);

        ObjectAnimator animScaleX = new ObjectAnimator();
        animScaleX.setTarget(mTvTarget);
        animScaleX.setPropertyName("scaleX");
        animScaleX.setFloatValues(2, 1);
        animList.add(animScaleX);

        ObjectAnimator animScaleY = new ObjectAnimator();
        animScaleY.setTarget(mTvTarget);
        animScaleY.setPropertyName("scaleY");
        animScaleY.setFloatValues(2, 1);
        animList.add(animScaleY);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                mTvTarget.setVisibility(View.GONE);
            }
        });
        mAnimatorSet.playTogether(animList);
        mAnimatorSet.start();
    }

    private static void log(String msg) {
    }
}
