// Stand-in for the Login with Amazon SDK (a sign-in service, not rebuilt here): only the members the app calls.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the request that AuthorizationManager.authorize() left pending; the next onResume() (the
 * app coming back from the sign-in page) answers it through the registered listeners.
 */
public class RequestContext {
    private final Context _context;
    private final List<AuthorizeListener> _listeners = new ArrayList<AuthorizeListener>();
    private AuthorizeRequest _pendingRequest;

    private RequestContext(Context context) {
        _context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        _listeners.add(listener);
    }

    public void unregisterListener(AuthorizeListener listener) {
        _listeners.remove(listener);
    }

    /** Called by AuthorizationManager.authorize(). */
    public void setPendingRequest(AuthorizeRequest request) {
        _pendingRequest = request;
    }

    public void onResume() {
        AuthorizeRequest request = _pendingRequest;
        _pendingRequest = null;
        if (request != null)
            for (AuthorizeListener listener : new ArrayList<AuthorizeListener>(_listeners))
                request.answer(listener, _context.getPackageName());
    }
}
