/*
 * Signs in with Google's default options on the current activity, filling the inherited result and
 * reporting it to listener. login answers at once from the last signed-in account, otherwise
 * launches the sign-in intent through ActivityHelper under RC_SIGN_IN. onActivityResult maps
 * outcomes to code 0 success, 1 cancelled or 2 error, with idToken carrying the error text. logout
 * signs out and then reports result as it stands.
 */
package com.yang.androidaar.login;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.yang.androidaar.ActivityHelper;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;

/**
 * Google sign-in: a still signed-in account answers at once, otherwise the sign-in screen runs.
 */
public class GenericLogin extends SocialLoginBase {
    private static final String TAG = "--- LoginGoogle";
    private static final int RC_SIGN_IN = 21006;

    private GoogleSignInClient getClient() {
        // A new client is built on each call from the current activity.
        return GoogleSignIn.getClient(MainActivity.currentActivity, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    private void storeAccount(GoogleSignInAccount account) {
        result.code = 0;
        result.id = account.getId();
        result.idToken = account.getIdToken();
        LogUtil.logDebug(TAG, String.format("--- token, google:\nid: %s", result.id));
    }

    private void onActivityResult(ActivityHelper.ActivityResultData data) {
        // ok false means the sign-in screen never started; it falls to the last branch, giving
        // code 2 with resultCode 0 (RESULT_CANCELED).
        if (data.ok && data.resultCode == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data.data);
            if (task.isSuccessful()) {
                storeAccount(task.getResult());
            } else {
                result.code = 2;
                // The text includes the task's exception, or "null" when it has none.
                result.idToken = "LoginError:" + task.getException();
            }
        } else if (data.ok && data.resultCode == Activity.RESULT_CANCELED) {
            result.code = 1;
            result.idToken = "Cancel";
        } else {
            result.code = 2;
            result.idToken = "LoginError: resultCode " + data.resultCode;
        }
        // Each branch reports exactly once, through the same result object.
        listener.onLoginResult(result);
    }

    @Override
    public void login() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainActivity.currentActivity);
        if (account != null) {
            storeAccount(account);
            listener.onLoginResult(result);
            return;
        }
        ActivityHelper.getInstance().startActivityForResult(getClient().getSignInIntent(), RC_SIGN_IN, this::onActivityResult);
    }

    @Override
    public void logout() {
        // Reports once the sign-out completes, whether it succeeded or not, with result unchanged.
        getClient().signOut().addOnCompleteListener(task -> listener.onLogoutResult(result));
    }
}
