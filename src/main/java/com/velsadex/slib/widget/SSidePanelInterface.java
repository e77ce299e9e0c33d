/*
 * Slides a view out of sight towards a chosen side and back with a 200 ms translation animation.
 * The listener is told true when each slide starts and false when it ends.
 */
package com.velsadex.slib.widget;

import android.view.View;

/**
 * A view that slides out of sight towards a side and back.
 */
public interface SSidePanelInterface {
    enum HideDirection {LEFT, TOP, RIGHT, BOTTOM}

    void setOnPanelEffectPlaying(SOnEffectPlaying l);

    void hide(HideDirection hideDirection);

    void show();

    /**
     * Plays the slide on the view it is given.
     */
    class Helper {
        private static final int DURATION = 200;

        private final View mView;
        private SOnEffectPlaying mOnEffectPlaying;

        public Helper(View view) {
            mView = view;
        }

        public void setOnPanelEffectPlaying(SOnEffectPlaying l) {
            mOnEffectPlaying = l;
        }

        public void hide(HideDirection hideDirection) {
            float x = 0, y = 0;
            switch (hideDirection) {
                // Moves the view by its right edge, so it ends just past the parent's left side.
                // For example, left 50 and width 200 give right 250 and a translation of -250.
                case LEFT: x = -mView.getRight(); break;
                // Moves the view by only its own width, so it clears its own former bounds, not
                // necessarily the parent's right edge.
                case RIGHT: x = mView.getWidth(); break;
                case TOP: y = -mView.getBottom(); break;
                case BOTTOM: y = mView.getHeight(); break;
            }
            slide(x, y);
        }

        public void show() {
            slide(0, 0);
        }

        private void slide(float x, float y) {
            if (mOnEffectPlaying != null) mOnEffectPlaying.onEffectPlaying(true);
            // The translations are absolute, so show() returns to 0,0 from any side. The end
            // action runs only once the animation is over.
            mView.animate().translationX(x).translationY(y).setDuration(DURATION).withEndAction(() -> {
                if (mOnEffectPlaying != null) mOnEffectPlaying.onEffectPlaying(false);
            }).start();
        }
    }
}
