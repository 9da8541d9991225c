// Stand-in for Google sign-in's GoogleSignInOptions (a sign-in service we can't have).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();
}
