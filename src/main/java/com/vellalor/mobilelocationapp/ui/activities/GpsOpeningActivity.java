/*
 * Screen shown while GPS is off that asks the user to turn it on, requesting location permission
 * when it is missing and otherwise calling DeviceUtils.checkLocationSettings with request code 6.
 * The button, the back key and onActivityResult share the same branching on GPS state. When GPS is
 * on, the next screen is chosen from MainSignActivity.isInitialized, the "Activity_new_task"
 * preference, SplashActivity.instance and the SMS registration token. When it is off, the user is
 * prompted again. A GoogleApiClient for LocationServices is built in onCreate, connected on every
 * onResume and disconnected in onDestroy, and its connection callbacks do nothing.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.service.SetLocationService;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.util.DeviceUtils;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

public class GpsOpeningActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Static flag set true in onCreate and false in onDestroy, so it shows whether an instance
     * exists, not whether the screen is in the foreground.
     */
    public static boolean active = false;
    /**
     * Static. When it is true at onResume, it is cleared and the activity finishes at once.
     */
    public static boolean finishRequested = false;
    /**
     * Built once in onCreate; onResume calls connect on it with no null check, relying on onCreate
     * having run first in the activity lifecycle.
     */
    private GoogleApiClient apiClient;
    @BindView(R.id.btn_gps_opening)
    Button btnOpenGps;
    /**
     * Obtained from the system location service in onCreate and used only to ask whether the GPS
     * provider is enabled.
     */
    LocationManager locationManager;
    @BindView(R.id.tv_enable_location)
    TextView tvEnableLocation;

    /**
     * Wraps the base context with LocaleHelper only when App.language is set, so the chosen locale
     * is in place before onCreate inflates the layout; with a null language the system locale is
     * kept.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        if (App.language != null) {
            newBase = LocaleHelper.setLocale(newBase);
        }
        super.attachBaseContext(newBase);
    }

    /**
     * Handles only request code 6, the same code this class passes to checkLocationSettings; any
     * other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6) {
            try {
                if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, getString(R.string.txt_enable_gps), Toast.LENGTH_LONG).show();
                    // Example: isInitialized false and no registration token opens the main sign
                    // screen and returns without finishing; isInitialized false with a stored
                    // token skips this block and just finishes; isInitialized true with
                    // "Activity_new_task" set hands off to the splash screen first.
                    if (MainSignActivity.isInitialized || SmsUtils.getRegistrationToken(this) == null) {
                        if (!MainSignActivity.isInitialized) {
                            Navigator.getInstance().openMainSign(this);
                            return;
                        }
                        if (PrefsUtils.getBoolean(this, "Activity_new_task")) {
                            if (SplashActivity.instance != null) {
                                SplashActivity.instance.routeNextScreen();
                                return;
                            }
                            // Without "Activity_new_task" no splash is started.
                            startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                    finish();
                    return;
                }
                // GPS is still off, so the user is prompted again, either for permission or for
                // the location settings check.
                if (GeneralUtils.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DeviceUtils.checkLocationSettings(this, this.apiClient, 6);
                } else {
                    GeneralUtils.requestPermissions(this, 6, AppConstants.locationPermissions);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never calls super, so back does not close the screen by default. With GPS off it prompts
     * again. With GPS on it routes like the button, except that an uninitialized main sign screen
     * is always opened, whatever the registration token. When initialized with "Activity_new_task"
     * set, this screen is not finished here.
     */
    @Override
    public void onBackPressed()
    {
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (MainSignActivity.isInitialized) {
                if (PrefsUtils.getBoolean(this, "Activity_new_task")) {
                    if (SplashActivity.instance != null) {
                        SplashActivity.instance.routeNextScreen();
                    } else {
                        startActivity(new Intent(this, SplashActivity.class));
                    }
                } else {
                    finish();
                }
            } else {
                Navigator.getInstance().openMainSign(this);
            }
        } else if (GeneralUtils.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            DeviceUtils.checkLocationSettings(this, this.apiClient, 6);
        } else {
            GeneralUtils.requestPermissions(this, 6, AppConstants.locationPermissions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_opening);
        ButterKnife.bind(this);
        App.setStatusBarColor(this, R.color.red_status_bar);
        active = true;
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        App.applyBoldTypeface(new TextView[]{this.btnOpenGps, this.tvEnableLocation});
        // Asks for permission up front with request code 0; onRequestPermissionsResult acts only
        // on code 1, so a grant here does not by itself start the settings check.
        if (!GeneralUtils.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            GeneralUtils.requestPermissions(this, 0, AppConstants.locationPermissions);
        }
        if (this.apiClient == null) {
            this.apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        this.btnOpenGps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (GpsOpeningActivity.this.locationManager != null && GpsOpeningActivity.this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // SetLocationService starts only when coarse location permission is held; a
                    // failure to start it is printed and does not stop the navigation below.
                    try {
                        if (GeneralUtils.hasPermissions(GpsOpeningActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            GpsOpeningActivity.this.startService(new Intent(GpsOpeningActivity.this, SetLocationService.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(GpsOpeningActivity.this, GpsOpeningActivity.this.getString(R.string.txt_enable_gps), Toast.LENGTH_LONG).show();
                    // With GPS on: if initialized and "Activity_new_task" is set, it hands off to
                    // the splash screen and returns without finishing; if initialized without that
                    // setting, it finishes; if uninitialized with no registration token, it opens
                    // the main sign screen; if uninitialized with a token, it finishes.
                    if (MainSignActivity.isInitialized) {
                        if (PrefsUtils.getBoolean(GpsOpeningActivity.this, "Activity_new_task")) {
                            if (SplashActivity.instance != null) {
                                SplashActivity.instance.routeNextScreen();
                            } else {
                                GpsOpeningActivity.this.startActivity(new Intent(GpsOpeningActivity.this, SplashActivity.class));
                            }
                            return;
                        }
                    } else if (SmsUtils.getRegistrationToken(GpsOpeningActivity.this) == null) {
                        Navigator.getInstance().openMainSign(GpsOpeningActivity.this);
                        return;
                    }
                    GpsOpeningActivity.this.finish();
                } else if (GeneralUtils.hasPermissions(GpsOpeningActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (GpsOpeningActivity.this.apiClient != null) {
                        DeviceUtils.checkLocationSettings(GpsOpeningActivity.this, GpsOpeningActivity.this.apiClient, 6);
                    }
                } else {
                    // Request code 1 makes a granted permission continue straight into the
                    // location settings check in onRequestPermissionsResult.
                    GeneralUtils.requestPermissions(GpsOpeningActivity.this, 1, AppConstants.locationPermissions);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the static flag and disconnects the client that onCreate built.
        active = false;
        if (this.apiClient != null) {
            this.apiClient.disconnect();
        }
    }

    /**
     * The interfaces require these callbacks, but every connection event is ignored; the client is
     * used only as an argument to checkLocationSettings.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only for request code 1 with a non-empty, granted result and an existing client.
        if (grantResults.length > 0 && GeneralUtils.hasPermissions(this, AppConstants.locationPermissions) && requestCode == 1 && this.apiClient != null) {
            DeviceUtils.checkLocationSettings(this, this.apiClient, 6);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.apiClient.connect();
        // When finishRequested is set, this screen closes as soon as it returns to the foreground;
        // the flag is reset first so it affects only one resume.
        if (finishRequested) {
            finishRequested = false;
            finish();
        }
    }
}
