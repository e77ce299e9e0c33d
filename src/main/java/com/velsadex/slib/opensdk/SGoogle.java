/*
 * Wraps Google Sign-In for an SActivityBase. signIn shows an info view and launches the Google
 * sign-in intent through the activity's callback form of startActivityForResult. The callback
 * hides the view again, reads the account from the returned intent, saves it as an SUserAcc of
 * type "gg" and then notifies the EventHandler. Each call builds a fresh client from the same
 * options. onStart only logs any cached account, and logout signs out through a new client.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;

@SuppressWarnings("unused")
public class SGoogle {
    private static final String TAG = "SGoogle";
    /**
     * With DEBUG false, log() never writes anything, so every log call in this class is silent
     * until this flag is flipped.
     */
    private static final boolean DEBUG = false;
    
    private static void log(String s) {
        if (DEBUG) {
            Log.v(TAG, s);
        }
    }

    /**
     * A new client is built on each call with the default sign-in options plus the email scope,
     * which is what lets handleSignInResult read getEmail from the account.
     */
    private static GoogleSignInClient getGoogleSignInClient(Context ctx) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(ctx, gso);
    }

    /**
     * Only logs a previously signed-in account; it neither restores an SUserAcc nor calls any
     * handler.
     */
    public static void onStart(Context ctx) {
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
        if (account != null) {
            log("GoogleSignInAccount " + account);
        }
    }

    public static void signIn(SActivityBase ctx, EventHandler handler) {
        // A null activity returns without touching the handler, so the caller gets no callback at
        // all.
        if (ctx == null) {
            return;
        }
        // This view is shown for the length of the sign-in flow; handleSignInResult hides it using
        // the same id.
        View vInfo = ctx.findViewById(R.id.slib_login_tv_gg_info);
        if (vInfo != null) {
            vInfo.setVisibility(View.VISIBLE);
        }
        // Uses SActivityBase's callback variant rather than onActivityResult. The result code is
        // only logged; success or failure is read entirely from the task built from the returned
        // data.
        ctx.startActivityForResult(getGoogleSignInClient(ctx).getSignInIntent(),
                (result, data) -> {
                    log("sign in result: " + result);
                    log("sign in result data: " + data);
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleSignInResult(ctx, task, handler);
                });
    }

    public static void logout(SActivityBase ctx) {
        getGoogleSignInClient(ctx).signOut();
    }

    private static void handleSignInResult(SActivityBase ctx, Task<GoogleSignInAccount> completedTask, EventHandler handler) {
        // The info view is hidden before the result is inspected, so it is cleared on the success
        // path and on both error paths.
        View vInfo = ctx.findViewById(R.id.slib_login_tv_gg_info);
        if (vInfo != null) {
            vInfo.setVisibility(View.GONE);
        }
        try {
            // getResult(ApiException.class) rethrows a failed task's ApiException, which the catch
            // below turns into an onError call.
            GoogleSignInAccount acc = completedTask.getResult(ApiException.class);
            if (acc != null) {
                String personName = acc.getDisplayName();
                String personGivenName = acc.getGivenName();
                String personFamilyName = acc.getFamilyName();
                String personEmail = acc.getEmail();
                String personId = acc.getId();
                Uri personPhoto = acc.getPhotoUrl();
                // Defaults to an empty string, so siavatar is saved as "" rather than null when
                // the account has no photo.
                String namePic = "";
                if (personPhoto != null) {
                    namePic = personPhoto.toString();
                }
                log("handleSignInResult: personName " + personName
                        + " personGivenName " + personGivenName
                        + " personFamilyName " + personFamilyName
                        + " personEmail " + personEmail
                        + " personId " + personId
                        + " personPhoto " + namePic);
                // A new SUserAcc is filled and saved before the handler runs. sitoken gets the
                // literal "unknown" because the sign-in options request no ID token.
                SUserAcc usrAcc = new SUserAcc();
                usrAcc.type = "gg";
                usrAcc.siid = personId;
                usrAcc.sitoken = "unknown";
                usrAcc.siname = personName;
                usrAcc.email = personEmail;
                usrAcc.siavatar = namePic;
                usrAcc.save();
                if (handler != null) {
                    handler.onLoggedIn();
                }
            } else if (handler != null) {
                // A successful task with a null account is reported as an error with the
                // description "no account info".
                handler.onError("error", "no account info");
            }
        } catch (ApiException e) {
            log("signInResult:failed code=" + e.getStatusCode());
            if (handler != null) {
                // The status code becomes the description as plain decimal text; for example,
                // status 7 is reported as onError("error", "7").
                handler.onError("error", "" + e.getStatusCode());
            }
        }
    }

    /**
     * Both onError calls in this class pass "error" as the first argument, so any detail is in
     * errorDescription.
     */
    public interface EventHandler {
        void onError(String error, String errorDescription);
        void onLoggedIn();
    }
}
