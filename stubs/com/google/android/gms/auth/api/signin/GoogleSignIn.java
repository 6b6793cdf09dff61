// Stand-in for Google sign-in: the account picked on the device becomes the signed-in account; see README.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;

public final class GoogleSignIn {

    /** Status code for a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The signed-in account, until sign-out; only the main thread uses these fields. */
    static GoogleSignInAccount lastAccount;
    /** The scopes of the last sign-in intent handed out. */
    static Set<Scope> requestedScopes = Collections.emptySet();

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Unlike Google Sign-In, the account is not kept across process restarts.
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Reads the account picker's result: success names the account, anything else is a cancel. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        lastAccount = new GoogleSignInAccount(name, requestedScopes);
        return Tasks.forResult(lastAccount);
    }
}
