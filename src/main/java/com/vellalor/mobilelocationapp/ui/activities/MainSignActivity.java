/*
 * Shows the app's entry screen with sign-in and sign-up buttons and sends the user on to the
 * matching screen. onCreate binds the views, takes the shared UserAppModel instance, sets the
 * static isInitialized flag and then calls setupAnimations. setupAnimations plays the container
 * animation and reveals the two buttons only once it ends. Taps go to Navigator. The permission
 * result handler covers request codes 22 and 23: once the location, phone and account permissions
 * are held, code 22 copies SIM details into the user model and preferences and opens sign-up, code
 * 23 opens sign-in, and this activity then finishes.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.SignInActivity;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.SignUpActivity;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

public class MainSignActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so once any instance has run onCreate it stays true for the rest of the process;
     * nothing in this class sets it back to false.
     */
    public static boolean isInitialized = false;

    @BindView(R.id.btn_sign_in)
    Button btnSignIn;
    @BindView(R.id.btn_sign_up)
    Button btnSignUp;
    @BindView(R.id.img_logo_sign)
    ImageView imgLogo;
    @BindView(R.id.activity_main)
    ViewGroup mainContainer;

    Animation slideAnim;
    Animation slideFastAnim;
    Animation containerAnim;

    /**
     * Shared instance from UserAppModel.getInstance(); the sign-up path writes countryCode into it
     * and passes it to Navigator.openSignUp.
     */
    UserAppModel userModel;

    /**
     * Must run after ButterKnife.bind, because it reads the bound buttons and container and would
     * otherwise hit null fields.
     */
    private void setupAnimations() {
        App.applyBoldTypeface(new TextView[]{btnSignIn, btnSignUp});
        containerAnim = AnimationUtils.loadAnimation(this, R.anim.translate_main_container);
        slideAnim= AnimationUtils.loadAnimation(this, R.anim.translate);
        slideFastAnim= AnimationUtils.loadAnimation(this, R.anim.translate_fast);
        mainContainer.startAnimation(containerAnim);
        // Setting the listener just after startAnimation still catches the end event, because the
        // animation only advances on frames drawn after onCreate returns.
        containerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The buttons are shown only here, so they stay hidden until the container
                // animation finishes; sign-up slides in with the faster animation.
                btnSignUp.setVisibility(View.VISIBLE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnSignUp.startAnimation(slideFastAnim);
                btnSignIn.startAnimation(slideAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        btnSignIn.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the two buttons registered in setupAnimations reach this switch; any other id falls
        // through and does nothing.
        switch (v.getId()){
            case R.id.btn_sign_in:
                Navigator.goToSignIn(this);
                break;
            case R.id.btn_sign_up:
                Navigator.openSignUp(this, userModel);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_sign);
        ButterKnife.bind(this);
        userModel = UserAppModel.getInstance();
        isInitialized = true;
        setupAnimations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, is ignored, and no navigation
        // happens.
        if (permissions != null && grantResults.length>0) {
            Intent toIntent = null;
            switch (requestCode){
            // request code used before sign-up
            case 22:
                // Checks the permissions actually held rather than reading grantResults, so every
                // one of locationPhoneAccountPermissions must be granted to go on.
                if (GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)){
                    // Any exception from reading the SIM is only logged; sign-up still opens with
                    // whatever was read before the failure.
                    try {
                    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                            String simCountryIso = manager.getSimCountryIso();
                        // A null country ISO leaves the model's existing countryCode unchanged.
                        if (simCountryIso != null){
                            userModel.countryCode = simCountryIso;
                        }
                        String simSerial = manager.getSimSerialNumber();
                        if (simSerial != null){
                            // Stored under the key "saved_sim_serial" so later screens can read it
                            // from preferences.
                            PrefsUtils.putString(this, "saved_sim_serial", simSerial);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    toIntent =new Intent(this, SignUpActivity.class);

                } else {
                    // On denial a snackbar is shown and the method returns before any navigation,
                    // so this screen stays open.
                    Navigator.showPermissionRequiredSnackbar(this, 0);
                    return;
                }
                break;
            // request code used before sign-in
            case 23:
                if (GeneralUtils.hasPermissions(this, AppConstants.locationPhoneAccountPermissions)){
                    toIntent =new Intent(this, SignInActivity.class);
                } else {
                    Navigator.showPermissionRequiredSnackbar(this, 0);
                    return;
                }
                break;
            }
            // toIntent stays null for any request code other than 22 or 23, so nothing is started
            // and this screen stays.
            if (toIntent!= null){
                startActivity(toIntent);
                    // Finishing takes this entry screen off the back stack, so Back from sign-in
                    // or sign-up does not land here.
                    finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
