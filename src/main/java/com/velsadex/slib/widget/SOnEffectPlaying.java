package com.velsadex.slib.widget;

/**
 * Told when a panel's show or hide animation starts and ends.
 */
public interface SOnEffectPlaying {
    void onEffectPlaying(boolean playing);
}
