// Stand-in for the Login with Amazon SDK (a sign-in service, not rebuilt here): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String _description;

    public AuthCancellation(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }
}
