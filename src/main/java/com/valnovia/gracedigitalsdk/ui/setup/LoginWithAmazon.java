package com.valnovia.gracedigitalsdk.ui.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.gracedigitalsdk.ui.StreamAlertDialogBuilder;
import com.valnovia.remotebrowser.AmazonLoginAppCode;
import com.valnovia.remotebrowser.AmazonLoginDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Usage:
 * Start this activity for a result and pass the device address (EXTRAS_DEVICE_ADDRESS),
 * and whether the device is already logged in (EXTRAS_DEVICE_LOGGED_IN).
 *
 * Among the two fragments, only one can be shown to the user at a time
 * - either the Sign-in screen or the Sign-out screen.
 *
 * Both fragments report their button clicks to the LoginWithAmazon activity.
 */
public class LoginWithAmazon
    extends FragmentActivity
    implements LwaSplashFragment.OnSplashFragmentInteractionListener,
               LwaLogoutFragment.OnLogoutFragmentInteractionListener
{
    /**
     * (skip)
     */
    private static final String TAG = LoginWithAmazon.class.getCanonicalName();

    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Read as a boolean; when the extra is absent the Sign-in screen is shown.
     */
    public static final String EXTRAS_DEVICE_LOGGED_IN = "DEVICE_STATUS";

    /**
     * Hold a reference to the DeviceManager, so we can communicate with it later on.
     */
    private DeviceManager _deviceManager;

    /**
     * LWA SDK field: Manager object that interacts with Authorization UI
     */
    private RequestContext _requestContext;

    /**
     * Progressbar dialog, shown while connecting to the WPS device and communicating with it.
     */
    private ProgressDialog _loadingDialog;

    /**
     * Flags indicates which of the two fragments is currently visible to the user.
     * Note that at a time, the visible fragment is either of the two.
     */
    private LwaSplashFragment _lwaSplashFragment = null;
    private LwaLogoutFragment _lwaLogoutFragment = null;

    /**
     * Method used to derive the code challenge from the code verifier (PKCE).
     */
    private static String CODE_CHALLENGE_METHOD = "S256";

    /**
     * Hide the loading dialog, then either close the activity with a positive result,
     * or log the error and show an error dialog which closes the activity with a
     * negative result.
     */
    private void finalizeLogin(final boolean success, final String msg)
    {
        // Dismissal is posted to the UI thread, so this method may be called from any thread.
        LoginWithAmazon.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if ((_loadingDialog != null) && _loadingDialog.isShowing())
                {
                    _loadingDialog.dismiss();
                }
            }
        });

        // The result is set before finish() so that the caller receives RESULT_OK.
        if (success)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
        else
        {
            // log the actual msg
            Log.e(TAG, "Error: " + msg);

            // On failure the activity stays open until the user acknowledges the dialog; only then
            // is RESULT_CANCELED set.
            LoginWithAmazon.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // show an alert info to the user
                    StreamAlertDialogBuilder dialogBuilder = new StreamAlertDialogBuilder(LoginWithAmazon.this);
                    dialogBuilder.removeTitle();
                    dialogBuilder.setTitle(R.string.general_error);
                    dialogBuilder.setMessage(getString(R.string.lwa_login_failed));
                    dialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                    // A dialog cannot be attached to a finishing activity, so in that case it is
                    // skipped and the result is left unchanged.
                    if (!isFinishing())
                    {
                        dialogBuilder.show();
                    }
                }
            });
        }
    }

    /**
     * Create a DeviceInfo object and fetch the required parameters from the device.
     * The scope parameter must not be null, while the scopeData can be omitted.
     * @param deviceManager DeviceManager on which request will be triggered
     * @return AmazonLoginDeviceInfo object, or null if not successful
     */
    private AmazonLoginDeviceInfo getDeviceInfo(DeviceManager deviceManager)
    {
        AmazonLoginDeviceInfo deviceInfo = new AmazonLoginDeviceInfo();

        // fetch the required parameters from the device, and return null in case of failure
        if(!deviceManager.browser().amazonLoginDeviceInfo(deviceInfo))
        {
            return null;
        }

        return deviceInfo;
    }

    /**
     * Convert a hexadecimal string to a base64 encoded string, without padding:
     * -> conversion looks like this: String -> ByteArray -> Base64
     * Note that "=" is removed in order to fulfill Amazon LWA specification.
     * Also, '+' is replaced with '-', and '/' with '_' within
     * the returned string.
     * @param hex A hexadecimal string to convert
     * @return A String object containing base64 text without padding
     */
    private String hexToBase64(String hex)
    {
        int i = 0;
        // Each pair of hex digits becomes one byte. For example, "fb" gives 0xFB, which encodes to
        // "-w". A 64-digit hex string gives 32 bytes and 43 base64 characters.
        int arrLen = hex.length() / 2;
        byte[] byteArr = new byte[arrLen];

        // hex to byte array
        while(i < hex.length())
        {
            // parseInt yields 0..255 and the cast keeps the low 8 bits, so "ff" becomes byte -1.
            // An odd length or a non-hex digit makes substring or parseInt throw, and
            // onLoginButtonPressed reports that as a failed login.
            byteArr[i/2] = (byte)Integer.parseInt(hex.substring(i, i+2), 16);
            i = i+2;
        }

        // string to array of bytes. base64 string without padding:
        // remove the "=". Then, plus to minus, slash to underscore.
        return Base64.encodeToString(
                byteArr,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
            )
                .split("=")[0]
                .replace('+', '-')
                .replace('/', '_');
    }

    /**
     * Register the authorization listener object with the
     * _requestContext object, to listen for the callback.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_amazon);
        setProgressBarIndeterminateVisibility(false);

        // obtain a DeviceManager which points to the same device as the activity was called with
        List<DeviceManager>  deviceManagers = DeviceContainer.instance().getAll();

        for(DeviceManager d : deviceManagers)
        {
            // Devices are matched by IP address. A missing extra matches nothing and ends in the
            // error branch below.
            if (d.getDeviceRowEntry().getIpAddress().equals(getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS)))
            {
                _deviceManager = d;
                break;
            }
        }

        // Without a matching device, _requestContext and _loadingDialog stay null, and later
        // methods check them before use.
        if(_deviceManager != null)
        {
            // save a reference to the Amazon-given context object
            _requestContext = RequestContext.create(this);
            // Registered here and removed in onDestroy, so the listener lives as long as the
            // activity.
            _requestContext.registerListener(_authorizeListener);

            // create and save a reference to the progress bar dialog to be shown whenever needed
            _loadingDialog = new ProgressDialog(this);
            _loadingDialog.setMessage(getResources().getString(R.string.info_loading));
            _loadingDialog.setCancelable(false);
            _loadingDialog.setCanceledOnTouchOutside(false);
        }
        else
        {
            // Once acknowledged, the error dialog closes the activity with RESULT_CANCELED.
            finalizeLogin(false, "Couldn't connect to the device!");
        }
    }

    /**
     * Resume the request context and, on the first resume, add the
     * Sign-in or Sign-out fragment to the UI.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // the request context is missing if no matching device was found
        if (_requestContext != null)
        {
            // The LWA SDK hands a pending authorization result to the registered listener when the
            // context is resumed, so this must run on every resume.
            _requestContext.onResume();
        }

        // add the login fragment to the UI
        if ((findViewById(R.id.lwa_content_container) != null) &&
            (_lwaSplashFragment== null) && (_lwaLogoutFragment == null))
        {
            // Both fragments are created but only one is added. The null checks above make this
            // run only on the first resume.
            _lwaSplashFragment = new LwaSplashFragment();
            _lwaLogoutFragment = new LwaLogoutFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // look whether to show the Sign-in or the Sign-out screen
            if(getIntent().getBooleanExtra(EXTRAS_DEVICE_LOGGED_IN, false))
            {
                transaction.add(R.id.lwa_content_container, _lwaLogoutFragment);
            }
            else
            {
                transaction.add(R.id.lwa_content_container, _lwaSplashFragment);
            }

            transaction.commit();
        }
    }

    /**
     * To prevent memory leaks, unregister the authorization listener here.
     */
    @Override
    protected void onDestroy()
    {
        // remove the listener to prevent memory leaks
        if (_requestContext != null)
        {
            _requestContext.unregisterListener(_authorizeListener);
        }
        super.onDestroy();
    }

    /**
     * Listener for requesting authorization from Amazon side using AuthorizationManager class
     * Providing implementation for the main callback methods - onError, onSuccess, onCancel.
     */
    private AuthorizeListener _authorizeListener = new AuthorizeListener()
    {
        /**
         * If the request has been successfully authorized, create a AmazonLoginAppCode object,
         * add clientId, redirectURI and the fetched authorization code to it, and forward this object
         * through the DeviceManager object to WPS side.
         * @param authorizeResult - contains the following information: clientId, redirectURI,
         *                          authorization code, amazon uId, access token and more
         */
        @Override
        public void onSuccess(AuthorizeResult authorizeResult)
        {
            AmazonLoginAppCode appCodeObj;

            // write the authorization code, redirect_uri and client_id to the AmazonLoginAppCode object
            appCodeObj = new AmazonLoginAppCode();
            // The app only ever received the verifier's hash, so redeeming this code relies on the
            // verifier kept by the device.
            appCodeObj.set_clientId(authorizeResult.getClientId());
            appCodeObj.set_redirectUri(authorizeResult.getRedirectURI());
            appCodeObj.set_code(authorizeResult.getAuthorizationCode());

            if(_deviceManager != null)
            {
                // pass the AmazonLoginAppCode to the device-manager
                boolean deviceRequestSuccessful = _deviceManager.browser().amazonLoginAppCode(appCodeObj);
                // The empty message means a failure reported by the device is logged without
                // details.
                finalizeLogin(deviceRequestSuccessful, "");
            }
        }

        @Override
        public void onError(AuthError authError)
        {
            finalizeLogin(false, authError.toString());
        }

        @Override
        public void onCancel(AuthCancellation authCancellation)
        {
            finalizeLogin(false, String.format("Request has been cancelled: %s", authCancellation.getDescription()));
        }
    };

    /**
     * Fetch the LWA parameters (scope, scopeData, code verifier hash) from the device,
     * and call authorize() of the SDK with them, which shows the Amazon login.
     */
    @Override
    public void onLoginButtonPressed()
    {
        try
        {
            // show the loading spinner upon clicking the Sign-in button, any error message
            // or device response will trigger the method to hide the progress bar
            if(_loadingDialog != null)
            {
                // The dialog stays up after authorize() returns. Only finalizeLogin hides it,
                // called from the listener or from an error branch.
                _loadingDialog.show();
            }

            // create a DeviceInfo object, then fetch and store the required LWA initialization parameters
            AmazonLoginDeviceInfo deviceInfo = getDeviceInfo(_deviceManager);

            // if the DeviceInfo object is valid, then try to call Amazon login
            if(deviceInfo != null)
            {
                // An empty scope is treated the same as a missing one.
                if(deviceInfo.get_scope() != null && !deviceInfo.get_scope().isEmpty())
                {
                    JSONObject jSONdata;
                    Scope scope;

                    // scope parameter must be always set at this point
                    Log.i(TAG, "Amazon scope: " + deviceInfo.get_scope());

                    // if scope data is set, create a scope object with the scope and
                    // scopeData. Otherwise, create it from the scope name only.
                    if(deviceInfo.get_scopeData() != null && !deviceInfo.get_scopeData().isEmpty())
                    {
                        Log.i(TAG, "Amazon scopeData: " + deviceInfo.get_scopeData());
                        // Malformed scopeData throws JSONException, which ends in a failed login
                        // below.
                        jSONdata = new JSONObject(deviceInfo.get_scopeData());
                        scope = ScopeFactory.scopeNamed(deviceInfo.get_scope(), jSONdata);
                    }
                    else
                    {
                        scope = ScopeFactory.scopeNamed(deviceInfo.get_scope());
                    }

                    // the device delivers the hashed code verifier as hex,
                    // LWA expects its base64 representation
                    String codeChallenge = hexToBase64(deviceInfo.get_codeVerifierHash());

                    // generate an authorization request, call authorize() and show the Amazon dialog
                    AuthorizationManager.authorize(
                            new AuthorizeRequest.Builder(_requestContext)
                                    .addScope(scope)
                                    .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                                    .withProofKeyParameters(codeChallenge, CODE_CHALLENGE_METHOD)
                                    .build());
                }
                else
                {
                    // as scope parameter cannot be empty, we have an invalid response from
                    // the device at this point -> trigger an error
                    finalizeLogin(false, "Couldn't fetch scope from the device!");
                }
            }
            else
            {
                finalizeLogin(false, "Couldn't connect to the device!");
            }
        }
        catch (JSONException e)
        {
            // Both handlers end the same way. The more specific JSONException must come before
            // Exception.
            finalizeLogin(false, e.toString());
        }
        catch (Exception e)
        {
            finalizeLogin(false, e.toString());
        }
    }

    /**
     * Log the device out of Amazon and report the outcome to the caller.
     */
    @Override
    public void onLogoutButtonPressed()
    {
        boolean signOutSuccessful = _deviceManager.browser().amazonLogout();

        // The device's answer decides the result code, and the activity closes either way.
        setResult(signOutSuccessful ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Called when the user presses the Cancel button.
     * Closes the activity with RESULT_CANCELED.
     */
    @Override
    public void onCancelButtonPressed()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
