// Stand-in for the Facebook SDK's LoginManager (obfuscated name login.d0).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.h0;
import com.facebook.internal.v;

import java.util.ArrayList;
import java.util.Collection;

public class d0 {
    private static d0 instance;

    private d0() {}

    public static d0 g() {
        if (instance == null) instance = new d0();
        return instance;
    }

    public void q(com.facebook.d0 callbackManager, com.facebook.f0<f0> callback) {
        callbackManager.register(v.c_2.Login.b(), (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            String token = data == null ? null : data.getStringExtra("token");
            String userId = data == null ? null : data.getStringExtra("user_id");
            if (error != null) {
                callback.c(new h0(error));
            } else if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
                AccessToken.setCurrentAccessToken(new AccessToken(token, userId, false));
                callback.b(new f0(AccessToken.getCurrentAccessToken()));
            } else {
                callback.a();
            }
        });
    }

    public void l(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.stub.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, v.c_2.Login.b());
    }

    public void m() { AccessToken.setCurrentAccessToken(null); }
}
