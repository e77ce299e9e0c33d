package com.velsadex.slib.widget;

/**
 * Told which answer closed a prompt window.
 */
public interface SOnWindowClosed {
    void onClosed(int answer);
}
