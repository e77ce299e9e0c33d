/*
 * Declares an abstract sign-in contract where subclasses start sign-in from an activity, take
 * activity results, and report login or errors to one registered event handler.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SQqSdkBase {
    public interface EventHandler {
        void onLoggedIn();
        /**
         * A failure arrives as two strings, a module name and a message.
         */
        void onError(String module, String message);
    }

    public abstract void signIn(final SActivityBase activity);
    public abstract void logout(final Context context);
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void setEventHandler(EventHandler handler);
}
