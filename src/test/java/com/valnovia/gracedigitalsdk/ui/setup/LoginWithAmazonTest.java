/*
 * Tests the setup list and the LoginWithAmazon screen end to end against a speaker that holds
 * Amazon sign-in parameters. openSetupList goes from the launcher to ScanActivity, then tapSpeaker
 * returns the intent that the row tap started. Each test builds LoginWithAmazon from that intent,
 * usually through signIn, which presses sign-in and pauses and resumes the screen. The tests then
 * check what the speaker received, the screen's result code, and the error dialog. tearDown resets
 * the authorization manager's static cancel switch and stops the speakers, because both outlive a
 * single test.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.MainActivity;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.remotebrowser.AmazonLoginAppCode;
import com.valnovia.standin.StandInSpeaker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The setup list and the Amazon sign-in / sign-out, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class LoginWithAmazonTest {
    /**
     * SCOPE and SCOPE_DATA both configure the speaker and rebuild the expected code, so they must
     * stay in step: the data's top-level key is the scope.
     */
    private static final String SCOPE = "alexa:all";
    private static final String SCOPE_DATA = "{\"alexa:all\":{\"productID\":\"speaker1\",\"productInstanceAttributes\":{\"deviceSerialNumber\":\"42\"}}}";
    /**
     * The code verifier handed to the app; the test hashes it to rebuild the challenge.
     */
    private static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";

    /**
     * JUnit makes a new instance for each test, so each test gets its own speaker.
     */
    private final StandInSpeaker speaker = new StandInSpeaker("Kitchen", "uuid-kitchen", false);
    private ActivityController<ScanActivity> scan;

    @Before
    public void setUp() {
        DeviceContainer.instance().clearAll();
    }

    @After
    public void tearDown() {
        // setUserCancels is static, and one test turns it on; leaving it on would cancel every
        // later sign-in.
        AuthorizationManager.setUserCancels(false);
        StandInSpeaker.stopAll();
        DeviceContainer.instance().clearAll();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, idling the main looper between checks.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launcher -> setup button -> ScanActivity, which refreshes discovery and lists the connected speaker. */
    private void openSetupList() throws InterruptedException {
        // the user allowed location before; the phone (without BLE) sees no speaker's AP
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // An empty Wi-Fi scan, so the only row comes from the discovered speaker.
        shadowOf((WifiManager) Host.context().getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.wifi(true);
        Host.announce(speaker);
        // Opening setup waits until the app has connected to the speaker.
        await(() -> speaker.getConnectedCount() > 0);
        main.get().findViewById(R.id.setupButton).performClick();
        // The launcher's startActivity is only recorded by the shadow; the test builds
        // ScanActivity itself from that intent, after pausing the launcher as the system would.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        scan = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        announceUntilListed();
    }

    /** The network answers the list's discovery refresh (again, should it have restarted meanwhile). */
    private void announceUntilListed() throws InterruptedException {
        // Re-announces up to 20 times at 50 ms until a row appears, because a single announcement
        // may arrive before the list's discovery restart.
        for (int i = 0; i < 20 && scan.get().getListAdapter().getCount() == 0; i++) {
            Host.announce(speaker);
            Thread.sleep(50);
            Host.idle();
        }
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row on each call.
        return scan.get().getListAdapter().getView(position, null, scan.get().getListView());
    }

    private String rowText(int id) {
        // Exactly one row is required, so row 0 is this speaker.
        assertEquals(1, scan.get().getListAdapter().getCount());
        return ((TextView) row(0).findViewById(id)).getText().toString();
    }

    /** Taps the speaker's row and returns the LoginWithAmazon intent it started. */
    private Intent tapSpeaker() {
        scan.get().getListView().performItemClick(row(0), 0, 0);
        // The tap starts LoginWithAmazon for a result and passes the speaker's name and address as
        // extras.
        Intent intent = shadowOf(scan.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginWithAmazon.class.getName(), intent.getComponent().getClassName());
        assertEquals(speaker.getName(), intent.getStringExtra(LoginWithAmazon.EXTRAS_DEVICE_NAME));
        assertEquals(speaker.getAddress(), intent.getStringExtra(LoginWithAmazon.EXTRAS_DEVICE_ADDRESS));
        // The list is paused as if covered by the new screen; resuming it later delivers the
        // refresh.
        scan.pause();
        return intent;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits; a byte of -1 formats as "ff", because a Byte
        // argument to %x is taken as unsigned.
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    private static byte[] sha256(String text) throws Exception {
        // UTF-8 bytes in, a 32-byte digest out.
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertResult(ActivityController<LoginWithAmazon> lwa, int result) {
        // Both the finishing flag and the result code are checked, since a result code alone does
        // not show the screen closed.
        assertTrue(lwa.get().isFinishing());
        assertEquals(result, shadowOf(lwa.get()).getResultCode());
    }

    /** The error dialog is up; its OK closes the screen with RESULT_CANCELED. */
    private static void assertErrorDialog(ActivityController<LoginWithAmazon> lwa) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog is matched by its message text, and the screen must still be open until OK is
        // pressed.
        assertEquals(lwa.get().getString(R.string.lwa_login_failed), shadowOf(dialog).getMessage().toString());
        assertFalse(lwa.get().isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertResult(lwa, Activity.RESULT_CANCELED);
    }

    private static ActivityController<LoginWithAmazon> signIn(Intent intent) {
        ActivityController<LoginWithAmazon> lwa = Robolectric.buildActivity(LoginWithAmazon.class, intent).setup();
        // Starts the sign-in; the result arrives only on the resume that follows.
        lwa.get().findViewById(R.id.lwa_splash_btn_sign_in).performClick();
        Host.idle();
        // back from the Amazon sign-in page: the SDK answers on the context's onResume
        lwa.pause().resume();
        Host.idle();
        return lwa;
    }

    @Test
    public void signInSendsTheCodeToTheSpeakerAndTheListShowsItSignedIn() throws Exception {
        // A speaker that is not signed in, holding the scope, scope data and verifier that the app
        // fetches for the sign-in request.
        speaker.setAmazon(SCOPE, SCOPE_DATA, VERIFIER);
        openSetupList();
        assertEquals("Kitchen", rowText(R.id.device_name));
        assertEquals(scan.get().getString(R.string.setup_status_lwa_login), rowText(R.id.device_status));
        Intent intent = tapSpeaker();
        // The default passed is true, so a false result proves the extra was sent and is false.
        assertFalse(intent.getBooleanExtra(LoginWithAmazon.EXTRAS_DEVICE_LOGGED_IN, true));

        ActivityController<LoginWithAmazon> lwa = signIn(intent);

        // the S256 challenge: base64url of the verifier's SHA-256, without padding
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(VERIFIER));
        // the stand-in SDK's code is derived from the request's scope, scope data and challenge
        String code = hex(sha256(SCOPE + new JSONObject(SCOPE_DATA) + "\n" + challenge));
        // The client id and redirect URI are checked against the app's own package name.
        String pkg = lwa.get().getPackageName();
        AmazonLoginAppCode appCode = speaker.getLastAppCode();
        assertEquals("amzn1.application-oa2-client." + pkg, appCode.get_clientId());
        assertEquals("amzn://" + pkg, appCode.get_redirectUri());
        assertEquals(code, appCode.get_code());
        assertResult(lwa, Activity.RESULT_OK);
        assertTrue(speaker.isLoggedIn());

        // back on the setup list, which refreshes from discovery
        shadowOf(scan.get()).receiveResult(intent, Activity.RESULT_OK, null);
        scan.resume();
        announceUntilListed();
        assertEquals(scan.get().getString(R.string.setup_status_lwa_logout), rowText(R.id.device_status));
        // The default here is false, so true proves the list now passes the signed-in state.
        assertTrue(tapSpeaker().getBooleanExtra(LoginWithAmazon.EXTRAS_DEVICE_LOGGED_IN, false));
    }

    @Test
    public void signInErrorsShowTheErrorDialogAndCloseCanceled() throws Exception {
        // The same intent is reused for every sign-in below, and the speaker is reconfigured
        // before each one.
        speaker.setAmazon(SCOPE, SCOPE_DATA, VERIFIER);
        openSetupList();
        Intent intent = tapSpeaker();

        // an empty scope
        speaker.setAmazon("", SCOPE_DATA, VERIFIER);
        // Each signIn builds a fresh login screen; every failure must end in the same error
        // dialog.
        assertErrorDialog(signIn(intent));
        // malformed scope data
        speaker.setAmazon(SCOPE, "{\"alexa:all\":", VERIFIER);
        assertErrorDialog(signIn(intent));
        // the user cancels the Amazon sign-in
        speaker.setAmazon(SCOPE, SCOPE_DATA, VERIFIER);
        AuthorizationManager.setUserCancels(true);
        assertErrorDialog(signIn(intent));
        // After the cancel, the speaker must hold neither a login nor a code from any of the
        // failed attempts.
        assertFalse(speaker.isLoggedIn());
        assertNull(speaker.getLastAppCode());

        // no speaker with that address
        Intent other = new Intent(intent).putExtra(LoginWithAmazon.EXTRAS_DEVICE_ADDRESS, "192.0.2.7");
        // No sign-in press is needed here: with no such speaker, the error dialog is already up
        // after setup.
        assertErrorDialog(Robolectric.buildActivity(LoginWithAmazon.class, other).setup());
        // the speaker no longer answers
        AuthorizationManager.setUserCancels(false);
        speaker.stop();
        assertErrorDialog(signIn(intent));
    }

    @Test
    public void signOutAndCancel() throws Exception {
        // The speaker starts signed in, so the screen offers sign-out.
        speaker.setLoggedIn(true);
        openSetupList();
        assertEquals(scan.get().getString(R.string.setup_status_lwa_logout), rowText(R.id.device_status));
        Intent intent = tapSpeaker();
        assertTrue(intent.getBooleanExtra(LoginWithAmazon.EXTRAS_DEVICE_LOGGED_IN, false));

        ActivityController<LoginWithAmazon> lwa = Robolectric.buildActivity(LoginWithAmazon.class, intent).setup();
        lwa.get().findViewById(R.id.lwa_logout_btn_sign_out).performClick();
        // Asserted without idling, so sign-out must set the result and finish from the click
        // itself.
        assertResult(lwa, Activity.RESULT_OK);
        assertFalse(speaker.isLoggedIn());

        // the speaker was not signed in any more
        lwa = Robolectric.buildActivity(LoginWithAmazon.class, intent).setup();
        lwa.get().findViewById(R.id.lwa_logout_btn_sign_out).performClick();
        assertResult(lwa, Activity.RESULT_CANCELED);

        lwa = Robolectric.buildActivity(LoginWithAmazon.class, intent).setup();
        // Cancel closes with RESULT_CANCELED and leaves the speaker alone.
        lwa.get().findViewById(R.id.lwa_logout_btn_cancel).performClick();
        assertResult(lwa, Activity.RESULT_CANCELED);
    }
}
