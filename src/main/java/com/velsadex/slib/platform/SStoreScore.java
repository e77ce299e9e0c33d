package com.velsadex.slib.platform;

import android.widget.ImageView;

import com.velsadex.slib.R;

/**
 * A store rating shown as a row of five stars, cut to the score.
 */
public class SStoreScore {
    private static final int SCORE_MAX = 50;

    /**
     * The score is in tenths of a star, so 45 fills four and a half stars.
     */
    public static void show(ImageView imageView, int score) {
        if (imageView == null) return;
        imageView.setImageResource(R.drawable.slib_score_stars);
        imageView.setImageLevel(Math.max(0, Math.min(score, SCORE_MAX)) * 10000 / SCORE_MAX);
    }
}
