// Stand-in for the Login with Amazon SDK (a sign-in service, not rebuilt here): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

public class Scope {
    final String name;
    final JSONObject data;

    Scope(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }
}
