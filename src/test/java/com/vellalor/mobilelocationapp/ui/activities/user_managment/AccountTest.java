/*
 * Runs the account flows against the app's API server object from AppTestBase. Each user there
 * holds a status, an email status, codes, and resend and wrong-code counters, which tests set and
 * read. All permissions are granted before each test. Server calls finish asynchronously, so
 * results are waited for with await and awaitScreen rather than checked at once. Verification
 * codes reach the app as SMS_RECEIVED broadcasts built by sms().
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.ApiServer;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.activities.MainActivity;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, from their screens with input typed into their views, against the app's
 * API stand-in.
 */
public class AccountTest extends AppTestBase {

    @Before
    public void grant() {
        grantAll();
    }

    /**
     * Clearing first replaces any text left in the field. Each setText also fires the field's
     * change listeners, which the code screens react to with no button press.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText("");
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Each call opens a new SignInActivity, so the remember-me click always toggles from the start
     * state. A successful sign in then stores the email and password in preferences.
     */
    private SignInActivity signIn(String email, String password) {
        SignInActivity screen = open(SignInActivity.class);
        type(screen, R.id.et_email, email);
        type(screen, R.id.et_password, password);
        screen.findViewById(R.id.cb_remember_me).performClick();
        screen.findViewById(R.id.btn_sign_in).performClick();
        return screen;
    }

    /** An SMS as the phone receives it. */
    private static Intent sms(String body) {
        // Builds a single PDU: a fixed header, then the body length in characters, then the body
        // packed as 7-bit characters.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        pdu.write(4);
        pdu.write(0x81);
        pdu.write(0x21);
        pdu.write(0x43);
        pdu.write(0);
        pdu.write(0);
        pdu.write(new byte[]{0x62, 0x21, 0x51, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        pdu.write(body.length());
        // Packing: each character's low 7 bits are ORed into buffer above the bits already held,
        // and whole bytes are written from the bottom. With two characters, the first fills bits 0
        // to 6 and the second bits 7 to 13. bits reaches 14, so one byte is written, buffer shifts
        // right by 8 and 6 bits remain.
        int bits = 0, buffer = 0;
        for (char c : body.toCharArray()) {
            buffer |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xff);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // Fewer than 8 leftover bits go out as one final byte padded with zeros; in the
        // two-character case these are the remaining 6 bits.
        if (bits > 0) {
            pdu.write(buffer & 0xff);
        }
        // The pdus extra holds an array of PDUs and format names their encoding, as the platform's
        // SMS broadcast carries them.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test
    public void signInByEmailRoutesEachUserState() throws Exception {
        // For a pending user, sign in opens phone activation, which shows the stored number with a
        // leading plus. Arriving there causes one resend, which changes the user's code.
        ApiServer.User user = apiServer.addUser("ann@example.com", "secret1", "201001234567");
        String code = user.phoneCode;
        signIn("ann@example.com", "secret1");
        Activity phone = awaitScreen();
        assertEquals(ActivationPhoneNumActivity.class, phone.getClass());
        assertEquals("+201001234567", ((TextView) phone.findViewById(R.id.tv_num)).getText().toString());
        assertEquals("ann@example.com", PrefsUtils.getString(app, "pref_email"));
        assertEquals("secret1", PrefsUtils.getString(app, "pref_password"));
        await(() -> user.resends == 1 && !user.phoneCode.equals(code));
        // The activation screen is paused and resumed before the SMS is sent. A wrong code in the
        // SMS is counted once by the server; the right code moves on to email activation.
        screens.get(0).pause().resume();
        app.sendBroadcast(sms("Your code: 00000"));
        await(() -> user.wrongCodes == 1);
        app.sendBroadcast(sms("Your code: " + user.phoneCode));
        Activity pendingEmail = awaitScreen();
        assertEquals(ActivationEmailActivity.class, pendingEmail.getClass());
        assertEquals(1, user.wrongCodes);
        // The email code is set on the user before it is typed, so the server accepts exactly this
        // value.
        user.emailCode = "AB234";
        type(pendingEmail, R.id.et_code, "AB234");
        pendingEmail.findViewById(R.id.btn_send).performClick();
        assertEquals(WelcomeBackActivity.class, awaitScreen().getClass());

        // Each status combination now routes a fresh sign in. Active with email active or missing
        // goes to MainActivity, with pref_is_backup_contact set. A pending email goes to email
        // activation. Inactive shows the blocked snackbar. A wrong password shows the server's
        // message and starts nothing.
        user.status = "active";
        user.emailStatus = "active";
        signIn("ann@example.com", "secret1");
        assertEquals(MainActivity.class, awaitScreen().getClass());
        assertTrue(PrefsUtils.getBoolean(app, "pref_is_backup_contact"));
        user.emailStatus = null;
        signIn("ann@example.com", "secret1");
        assertEquals(MainActivity.class, awaitScreen().getClass());

        user.emailStatus = "pending_activation";
        signIn("ann@example.com", "secret1");
        assertEquals(ActivationEmailActivity.class, awaitScreen().getClass());

        user.status = "inactive";
        SignInActivity screen = signIn("ann@example.com", "secret1");
        await(() -> app.getString(R.string.error_blocked_user).equals(snackbar(screen)));

        SignInActivity wrong = signIn("ann@example.com", "wrong12");
        await(() -> "Wrong e-mail or password".equals(snackbar(wrong)));
        assertNull(nextScreen());
        // Every tracked screen but the last is destroyed, and the last is paused and resumed
        // before a wrong-code SMS. That code is counted once; the sleep and idle let any late call
        // finish, so the count is seen to stay at 2.
        while (screens.size() > 1) {
            screens.remove(0).pause().stop().destroy();
        }
        screens.get(0).pause().resume();
        app.sendBroadcast(sms("Your code: 00000"));
        await(() -> user.wrongCodes == 2);
        Thread.sleep(200);
        idle();
        assertEquals(2, user.wrongCodes);

        // A user with no number. The UserAppModel singleton is reset so the previous user's number
        // does not carry over. Activation still sends a code, and typing it alone reaches
        // WelcomeBackActivity.
        ApiServer.User noNumber = apiServer.addUser("bo@example.com", "secret1", null);
        reset(UserAppModel.class, "instance");
        signIn("bo@example.com", "secret1");
        Activity activation = awaitScreen();
        await(() -> noNumber.resends == 1);
        type(activation, R.id.et_code, noNumber.phoneCode);
        assertEquals(WelcomeBackActivity.class, awaitScreen().getClass());
    }

    @Test
    public void signUpByEmailActivatesThePhoneAndTheEmail() throws Exception {
        // signUpByEmail() returns the confirmation screen showing the number. With GPS off,
        // continue opens location settings, and cancelling them starts nothing. With GPS on,
        // continue goes to phone activation.
        Activity confirmation = signUpByEmail();
        assertEquals("+201001234567", ((TextView) confirmation.findViewById(R.id.tv_num)).getText().toString());
        setGps(false);
        confirmation.findViewById(R.id.btn_continue).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(confirmation).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        setGps(true);
        confirmation.findViewById(R.id.btn_continue).performClick();

        Activity activation = awaitScreen();
        assertEquals(ActivationPhoneNumActivity.class, activation.getClass());
        ApiServer.User user = apiServer.user("ann@example.com");
        // The code sent to the number arrives by SMS and makes the new user active. The email code
        // then leads to RegistrationDoneActivity and on to UserGuideActivity, where a signed-in
        // user gets WelcomeBackActivity instead.
        app.sendBroadcast(sms("Your code: " + apiServer.codeSentTo("201001234567")));
        Activity email = awaitScreen();
        assertEquals(ActivationEmailActivity.class, email.getClass());
        assertEquals("active", user.status);

        type(email, R.id.et_code, apiServer.emailCodeOf("ann@example.com"));
        email.findViewById(R.id.btn_send).performClick();
        Activity done = awaitScreen();
        assertEquals(RegistrationDoneActivity.class, done.getClass());
        done.findViewById(R.id.btn_start_now).performClick();
        assertEquals(UserGuideActivity.class, awaitScreen().getClass());
    }

    @Test
    public void typedCodeActivatesAReturningUserWhoIsWelcomedBack() throws Exception {
        // The address already belongs to a user whose email is active, so signing up again and
        // typing the phone code welcomes the user back instead of continuing registration.
        ApiServer.User user = apiServer.addUser("ann@example.com", "secret1", "201001234567");
        user.emailStatus = "active";
        signUpByEmail().findViewById(R.id.btn_continue).performClick();
        Activity activation = awaitScreen();
        type(activation, R.id.et_code, apiServer.codeSentTo("201001234567"));
        assertEquals(WelcomeBackActivity.class, awaitScreen().getClass());
    }

    @Test
    public void resendChangeNumberAndSupport() throws Exception {
        ApiServer.User user = apiServer.addUser("ann@example.com", "secret1", "201001234567");
        signIn("ann@example.com", "secret1");
        ActivationPhoneNumActivity activation = (ActivationPhoneNumActivity) awaitScreen();
        // The resend made on arrival is awaited and the counter reset to 0. A manual resend then
        // changes the attempt text to the third-attempt string.
        await(() -> user.resends == 1);
        user.resends = 0;
        activation.findViewById(R.id.btn_resend_again).performClick();
        await(() -> app.getString(R.string.txt_tv_third_attempt).equals(((TextView) activation.findViewById(R.id.tv_second_attempt)).getText().toString()));

        // The change-number screen carries the attempt text over. The number typed is sent with
        // the picker's country code in front.
        activation.findViewById(R.id.btn_change_num).performClick();
        Activity change = awaitScreen();
        assertEquals(ChangeNumActivity.class, change.getClass());
        assertEquals(app.getString(R.string.txt_tv_third_attempt), ((TextView) change.findViewById(R.id.tv_second_attempt)).getText().toString());
        ((CountryCodePicker) change.findViewById(R.id.ccp)).setCountryForNameCode("EG");
        type(change, R.id.et_phone_num, "1007654321");
        change.findViewById(R.id.btn_continue).performClick();
        Activity confirmation = awaitScreen();
        // With GET_ACCOUNTS denied, continue requests permissions; the activity it also started is
        // discarded so later checks don't see it.
        shadowOf(app).denyPermissions(android.Manifest.permission.GET_ACCOUNTS);
        confirmation.findViewById(R.id.btn_continue).performClick();
        shadowOf(app).getNextStartedActivity();
        String[] asked = shadowOf(confirmation).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // new int[] is filled with 0, which is PERMISSION_GRANTED, so every requested permission
        // is reported granted.
        confirmation.onRequestPermissionsResult(26, asked, new int[asked.length]);
        Activity again = awaitScreen();
        assertEquals(ActivationPhoneNumActivity.class, again.getClass());
        assertEquals("201007654321", user.mobile);

        // Three wrong codes, each awaited so they are counted one at a time, send the user to
        // VerificationSupportActivity.
        for (int i = 1; i <= 3; i++) {
            final int wrong = i;
            type(again, R.id.et_code, "0000" + wrong);
            await(() -> user.wrongCodes == wrong);
        }
        assertEquals(VerificationSupportActivity.class, awaitScreen().getClass());

        // One more resend is allowed and counted; the one after it opens support instead.
        again.findViewById(R.id.btn_resend_again).performClick();
        await(() -> user.resends == 2);
        again.findViewById(R.id.btn_resend_again).performClick();
        assertEquals(VerificationSupportActivity.class, awaitScreen().getClass());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRetried() throws Exception {
        ApiServer.User user = apiServer.addUser("ann@example.com", "secret1", "201001234567");
        signIn("ann@example.com", "secret1");
        Activity activation = awaitScreen();
        await(() -> user.resends == 1);
        // With every token expired, the resend still reaches the server, as the counter rising to
        // 2 shows.
        apiServer.expireTokens();
        activation.findViewById(R.id.btn_resend_again).performClick();
        await(() -> user.resends == 2);
    }

    @Test
    public void forgottenPasswordLeadsBackToSignIn() throws Exception {
        apiServer.addUser("ann@example.com", "secret1", "201001234567");
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.et_email, "ann@example.com");
        // The reset request is recorded with the typed address. The success screen's sign-in
        // button returns to SignInActivity.
        forget.findViewById(R.id.btn_send).performClick();
        Activity success = awaitScreen();
        assertEquals(ResetSuccessActivity.class, success.getClass());
        assertEquals("ann@example.com", apiServer.resetRequests().get(0));
        success.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(SignInActivity.class, awaitScreen().getClass());
    }

    @Test
    public void wrongFieldsShowTheirErrorsAndOfflineMakesNoCall() throws Exception {
        // Each field error is shown in its TextInputLayout: an empty email gives the empty-field
        // error, and a three-character password gives the invalid-password error naming 6.
        SignInActivity screen = signIn("", "");
        assertEquals(app.getString(R.string.error_empty_field, app.getString(R.string.txt_et_hint_email)),
                ((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.til_email)).getError().toString());
        signIn("ann@", "secret1");
        signIn("ann@example.com", "123");
        SignInActivity shortPassword = signIn("ann@example.com", "123");
        assertEquals(app.getString(R.string.error_invalid_password, 6),
                ((android.support.design.widget.TextInputLayout) shortPassword.findViewById(R.id.til_password)).getError().toString());

        // Null active network info counts as offline: the no-internet snackbar shows at once, and
        // after the sleep and idle no screen has opened.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SignInActivity offline = signIn("ann@example.com", "secret1");
        assertEquals(app.getString(R.string.txt_error_no_internet), snackbar(offline));
        Thread.sleep(200);
        idle();
        assertNull(nextScreen());
    }
}
