// Stand-in for Google sign-in (a sign-in service, not rebuilt): the account a sign-in gave.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String displayName;

    GoogleSignInAccount(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
