// Stand-in for the Login with Amazon SDK (a sign-in service, not rebuilt here): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class AuthorizeRequest {
    public enum GrantType { ACCESS_TOKEN, AUTHORIZATION_CODE }

    final RequestContext context;
    private final List<Scope> _scopes;
    private final GrantType _grantType;
    private final String _codeChallenge;
    private final String _codeChallengeMethod;

    private AuthorizeRequest(Builder builder) {
        context = builder._context;
        _scopes = builder._scopes;
        _grantType = builder._grantType;
        _codeChallenge = builder._codeChallenge;
        _codeChallengeMethod = builder._codeChallengeMethod;
    }

    /**
     * Answers as Amazon would after the sign-in page: onError for a malformed request (no scope,
     * not an authorization-code grant, no code challenge, or a method other than S256), onCancel if
     * AuthorizationManager.setUserCancels(true), else onSuccess with client id
     * "amzn1.application-oa2-client." + packageName, redirect URI "amzn://" + packageName and as code
     * the lowercase hex SHA-256 of the UTF-8 text: for each scope its name, its data's toString()
     * (nothing without data) and "\n", then the code challenge.
     */
    public void answer(AuthorizeListener listener, String packageName) {
        if (_scopes.isEmpty() || _grantType != GrantType.AUTHORIZATION_CODE
                || _codeChallenge == null || _codeChallenge.isEmpty() || !"S256".equals(_codeChallengeMethod)) {
            listener.onError(new AuthError("Malformed authorization request"));
        } else if (AuthorizationManager.userCancels) {
            listener.onCancel(new AuthCancellation("The user cancelled the sign-in"));
        } else {
            StringBuilder text = new StringBuilder();
            for (Scope scope : _scopes)
                text.append(scope.name).append(scope.data == null ? "" : scope.data.toString()).append('\n');
            text.append(_codeChallenge);
            listener.onSuccess(new AuthorizeResult("amzn1.application-oa2-client." + packageName, "amzn://" + packageName, sha256Hex(text.toString())));
        }
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static class Builder {
        private final RequestContext _context;
        private final List<Scope> _scopes = new ArrayList<Scope>();
        private GrantType _grantType = GrantType.ACCESS_TOKEN;
        private String _codeChallenge;
        private String _codeChallengeMethod;

        public Builder(RequestContext context) {
            _context = context;
        }

        public Builder addScope(Scope scope) {
            _scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            _grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            _codeChallenge = codeChallenge;
            _codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
