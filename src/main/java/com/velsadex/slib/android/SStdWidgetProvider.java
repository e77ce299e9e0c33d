package com.velsadex.slib.android;

/**
 * The app's desktop widget, drawn by the callback that SWidgets.configure holds.
 */
public class SStdWidgetProvider extends SWidgetProvider {
    @Override
    public int id() {
        return 0;
    }
}
