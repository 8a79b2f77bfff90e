// Stand-in for Google sign-in (a sign-in service, not rebuilt). Nobody is signed in until an
// interactive sign-in returns a result intent carrying EXTRA_ACCOUNT_NAME (what the stand-in
// sign-in screen would return); without it the sign-in fails with status 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "accountName";

    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Task.forException(new ApiException(12501, "sign-in cancelled"));
        }
        signedIn = new GoogleSignInAccount(name);
        return Task.forResult(signedIn);
    }
}
