/*
 * Runs social sign-in and sign-up flows end to end: each test puts a Facebook token or Google
 * account in static state, opens a screen, clicks a social button and waits for the next screen
 * with awaitScreen. Google's answer comes from an activity started for a result, so googleResult
 * hands it back by hand, while Facebook's answer is posted to the main looper. Checks then read
 * the users that apiServer recorded.
 */
package com.vellalor.mobilelocationapp.ui.activities.user_managment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.ApiServer;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and sign-up with Facebook and Google, through their stand-ins, against the app's API
 * stand-in.
 */
public class SocialTest extends AppTestBase {

    @Before
    public void grant() {
        grantAll();
    }

    @After
    public void signOut() {
        // Both accounts sit in static fields that outlive a test, and the cancelled-sign-in test
        // needs neither of them set, whatever order the tests run in.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignInAccount.signOut();
    }

    /**
     * Makes the next Facebook login succeed, and only keys present in this JSON can come back from
     * the profile request.
     */
    private static void facebook(String profile) throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject(profile)));
    }

    /** The result of the Google sign-in screen that the activity opened. */
    private static void googleResult(Activity screen) {
        // Reads the intent started for a result without consuming it, then checks that the
        // application saw that same start and takes it off the application's queue.
        Intent signIn = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(signIn, shadowOf(screen.getApplication()).getNextStartedActivity());
        // The result intent is empty, because the account comes from the signed-in Google state;
        // idle then runs what this result posts.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * Egypt plus 1001234567 is stored with the dialing code 20 in front, 201001234567, as the last
     * test checks.
     */
    private Activity enterMobileAndRegister(Activity mobileEntry) throws Exception {
        ((CountryCodePicker) mobileEntry.findViewById(R.id.ccp)).setCountryForNameCode("EG");
        ((TextView) mobileEntry.findViewById(R.id.et_phone_num)).setText("1001234567");
        mobileEntry.findViewById(R.id.btn_continue).performClick();
        awaitScreen().findViewById(R.id.btn_continue).performClick();
        return awaitScreen();
    }

    @Test
    public void signInWithFacebookAndGoogle() throws Exception {
        // Statuses are left as addUser sets them, unlike the Facebook user below, and this sign-in
        // ends on phone activation rather than MainActivity.
        ApiServer.User google = apiServer.addUser("bob@example.com", null, "201001234568");
        google.socialId = "g-1";
        GoogleSignInAccount.signIn(new GoogleSignInAccount("g-1", "Bob Lee", "bob@example.com"));
        SignInActivity screen = open(SignInActivity.class);
        screen.findViewById(R.id.img_sign_in_google).performClick();
        googleResult(screen);
        Activity activation = awaitScreen();
        assertEquals(ActivationPhoneNumActivity.class, activation.getClass());
        // Reaching activation already counts one resend, and after tokens expire the click must
        // still get through, making the count 2.
        await(() -> google.resends == 1);
        apiServer.expireTokens();
        activation.findViewById(R.id.btn_resend_again).performClick();
        await(() -> google.resends == 2);

        ApiServer.User fb = apiServer.addUser("ann@example.com", null, "201001234567");
        fb.socialId = "fb-1";
        fb.status = fb.emailStatus = "active";
        facebook("{\"id\":\"fb-1\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        open(SignInActivity.class).findViewById(R.id.img_sign_in_fb).performClick();
        assertEquals(MainActivity.class, awaitScreen().getClass());
    }

    @Test
    public void aCancelledOrFailedSignInShowsNoAccount() throws Exception {
        SignInActivity screen = open(SignInActivity.class);
        // With no account set, the posted login is cancelled, and after idle the progress dialog
        // must be closed.
        screen.findViewById(R.id.img_sign_in_fb).performClick();
        idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());

        // No Google account means the sign-in is no success, so error_sign_in must appear.
        screen.findViewById(R.id.img_sign_in_google).performClick();
        googleResult(screen);
        assertEquals(app.getString(R.string.error_sign_in), snackbar(screen));
    }

    @Test
    public void signUpWithFacebookAsksForAMissingEmail() throws Exception {
        facebook("{\"id\":\"fb-2\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\"}");
        open(SignUpActivity.class).findViewById(R.id.img_sign_up_fb).performClick();
        assertEquals(SocialMediaEnterMobileNumActivity.class, awaitScreen().getClass());

        // With no email in the profile, the app asks for one and greets the user with first and
        // last name joined.
        facebook("{\"id\":\"fb-3\",\"first_name\":\"Cat\",\"last_name\":\"Ray\"}");
        open(SignUpActivity.class).findViewById(R.id.img_sign_up_fb).performClick();
        Activity email = awaitScreen();
        assertEquals(FBEnterEmailActivity.class, email.getClass());
        assertEquals(app.getString(R.string.txt_tv_welcome_enter_email, "Cat Ray"), ((TextView) email.findViewById(R.id.tv_welcome_enter_email)).getText().toString());
        ((TextView) email.findViewById(R.id.et_email)).setText("cat@example.com");
        email.findViewById(R.id.btn_continue).performClick();
        assertEquals(ActivationPhoneNumActivity.class, enterMobileAndRegister(awaitScreen()).getClass());
        // The record is keyed by the typed email and keeps the Facebook id.
        assertEquals("fb-3", apiServer.user("cat@example.com").socialId);
    }

    @Test
    public void signUpWithGoogleRegisters() throws Exception {
        GoogleSignInAccount.signIn(new GoogleSignInAccount("g-2", "Dan Roe", "dan@example.com"));
        SignUpActivity screen = open(SignUpActivity.class);
        screen.findViewById(R.id.img_sign_up_google).performClick();
        googleResult(screen);
        Activity activation = enterMobileAndRegister(awaitScreen());
        assertEquals(ActivationPhoneNumActivity.class, activation.getClass());
        assertEquals("g-2", apiServer.user("dan@example.com").socialId);
        // After expiry, the resend click must still reach the server.
        apiServer.expireTokens();
        activation.findViewById(R.id.btn_resend_again).performClick();
        await(() -> apiServer.user("dan@example.com").resends == 1);
        assertEquals("201001234567", apiServer.user("dan@example.com").mobile);
    }
}
