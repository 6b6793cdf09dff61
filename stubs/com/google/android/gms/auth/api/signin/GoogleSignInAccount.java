// Stand-in for a Google account: a local account named after the account picked on the device; see README.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {

    private final String name;
    private final Set<Scope> scopes;

    GoogleSignInAccount(String name, Set<Scope> scopes) {
        this.name = name;
        this.scopes = scopes;
    }

    public Set<Scope> getGrantedScopes() {
        return scopes;
    }

    /** The picked account's name. */
    public String getDisplayName() {
        // The device account name, not a profile name.
        return name;
    }
}
