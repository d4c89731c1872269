// Stand-in for the Login with Amazon SDK (a sign-in service, not rebuilt here): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String _clientId;
    private final String _redirectUri;
    private final String _authorizationCode;

    AuthorizeResult(String clientId, String redirectUri, String authorizationCode) {
        _clientId = clientId;
        _redirectUri = redirectUri;
        _authorizationCode = authorizationCode;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getRedirectURI() {
        return _redirectUri;
    }

    public String getAuthorizationCode() {
        return _authorizationCode;
    }
}
