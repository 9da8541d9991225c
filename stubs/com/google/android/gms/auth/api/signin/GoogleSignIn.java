// Stand-in for Google sign-in's GoogleSignIn: the account comes from the sign-in result's extras
// "id" and "idToken" (an "error" extra makes it fail); the last account is kept until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    /**
     * This stub keeps the account in memory only, so a restart forgets it; the real sign-in keeps
     * it stored.
     */
    static GoogleSignInAccount lastAccount = null;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null || data.hasExtra("error")) {
            String error = data == null ? "no result" : data.getStringExtra("error");
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, error)));
        }
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra("idToken"));
        return Tasks.forResult(lastAccount);
    }
}
