// Stand-in for the Login with Amazon SDK (a sign-in service, not rebuilt here): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

/**
 * authorize() stands for opening the Amazon sign-in page: the request waits in its RequestContext,
 * whose next onResume() answers it (see AuthorizeRequest.answer).
 */
public class AuthorizationManager {
    static boolean userCancels = false;

    public static void authorize(AuthorizeRequest request) {
        request.context.setPendingRequest(request);
    }

    /** Test-only: makes the user cancel the following sign-ins. */
    public static void setUserCancels(boolean cancels) {
        userCancels = cancels;
    }
}
