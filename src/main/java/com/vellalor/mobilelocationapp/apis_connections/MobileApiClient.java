/*
 * Each public method builds a request body, picks a path and a reply class, and calls send. send
 * adds the saved bearer token, posts JSON or issues a GET when there is no body, and queues the
 * call on the shared OkHttp client. The reply is parsed into its class and sorted by status and
 * code. It is then turned into a payload that may also update the shared UserAppModel, and posted
 * to the main thread. An expired token leads to a silent login with the saved user and a retry
 * signal instead of data.
 */
package com.vellalor.mobilelocationapp.apis_connections;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.auth.AuthData;
import com.vellalor.mobilelocationapp.apis_connections.auth.AuthResponse;
import com.vellalor.mobilelocationapp.apis_connections.backup_key.BackupKeyResponse;
import com.vellalor.mobilelocationapp.apis_connections.backup_list.BackupListResponse;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.apis_connections.models.ApiErrorResponse;
import com.vellalor.mobilelocationapp.apis_connections.resend.ResendCounts;
import com.vellalor.mobilelocationapp.apis_connections.resend.ResendData;
import com.vellalor.mobilelocationapp.apis_connections.resend.ResendResponse;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.DeviceUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's API client: JSON over HTTP to the address in the setting api_base_url (a string
 * resource, or the system property of the same name). The token saved after login or
 * registration goes with each call. Each reply reaches its callback once, on the main thread.
 */
public class MobileApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so every client made by create shares one connection pool and one thread pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final Gson gson = new Gson();
    /** The error codes that the screens compare, passed on as the message. */
    private static final List<Integer> SCREEN_CODES = Arrays.asList(107, 108, 125, 128, 129, 130, 131, 137, 222);
    /** The server's code for an expired token. */
    private static final int TOKEN_EXPIRED = 3;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MobileApiClient(Context context) {
        // Keeps the application context, so a client that outlives a screen doesn't hold on to
        // that screen.
        this.context = context.getApplicationContext();
    }

    /**
     * Each call builds a new client, but all of them share the static HTTP client and Gson.
     */
    public static MobileApiClient create(Context context) {
        return new MobileApiClient(context);
    }

    private static class ContactsResponse extends ApiErrorResponse {
        /**
         * Left as raw JSON so that payload can turn a restore's data into an org.json object.
         */
        @SerializedName("data")
        JsonElement data;
    }

    private static class ChangeNumberResponse extends ApiErrorResponse {
        @SerializedName("data")
        ResendCounts data;
    }

    private String baseUrl() {
        // A system property with this name overrides the resource. The path is appended with no
        // separator, so the base must end with a slash to form base plus login.
        return System.getProperty("api_base_url", context.getString(R.string.api_base_url));
    }

    private Map<String, Object> deviceData(UserAppModel user) {
        // Fields common to login and registration. The SIM serial is the one that GpsService
        // records and compares.
        Map<String, Object> body = new HashMap<>();
        body.put("device_id", DeviceUtils.getDeviceId(context));
        body.put("device_name", DeviceUtils.getDeviceName());
        body.put("sim_serial", PrefsUtils.getString(context, "saved_sim_serial"));
        body.put("email", user.email);
        body.put("full_name", user.fullName);
        body.put("social_id", user.socialId);
        return body;
    }

    public void loginUser(Context context, UserAppModel user, int loginType, CommandDataCallback callback) {
        Map<String, Object> body = deviceData(user);
        body.put("login_type", loginType);
        // The type is also written onto the model. refreshToken reads it back from a saved model
        // and uses 1 when it is 0.
        user.loginType = loginType;
        body.put("password", user.password);
        send(CommandTypes.LOGIN, "login", body, AuthResponse.class, callback);
    }

    public void registerUser(Context context, UserAppModel user, Location location, int registrationType,
                             CommandDataCallback callback) {
        Map<String, Object> body = deviceData(user);
        body.put("registration_type", registrationType);
        user.loginType = registrationType;
        body.put("password", user.password);
        body.put("account_email", user.accountEmail);
        body.put("country_code", user.countryCode);
        body.put("mobile", user.fullMobileNumber);
        body.put("national_number", user.nationalNumber);
        // Without a fix, the coordinates are left out of the body.
        if (location != null) {
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
        }
        send(CommandTypes.REGISTER_USER, "register", body, AuthResponse.class, callback);
    }

    /**
     * ACTIVE_USER and ACTIVE_EMAIL_USER send the code of the SMS or the e-mail;
     * RESEND_ACTIVATION_CODE asks for a new SMS code.
     */
    public void activateUser(Context context, String code, CommandTypes type, CommandDataCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        // RESEND_ACTIVATION_CODE posts the code to resend and reads counts back. ACTIVE_EMAIL_USER
        // posts to activate_email, and any other type posts to activate.
        if (type == CommandTypes.RESEND_ACTIVATION_CODE) {
            send(type, "resend", body, ResendResponse.class, callback);
        } else {
            send(type, type == CommandTypes.ACTIVE_EMAIL_USER ? "activate_email" : "activate", body, ApiErrorResponse.class, callback);
        }
    }

    public void changeMobileNumber(Context context, UserAppModel user, CommandDataCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("country_code", user.countryCode);
        body.put("mobile", user.fullMobileNumber);
        body.put("national_number", user.nationalNumber);
        send(CommandTypes.CHANGE_MOBILE_NUM, "change_mobile", body, ChangeNumberResponse.class, callback);
    }

    public void forgetPassword(Context context, UserAppModel user, CommandDataCallback callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", user.email);
        send(CommandTypes.FORGET_PASSWORD, "forget_password", body, ApiErrorResponse.class, callback);
    }

    public void saveCode(Context context, UserAppModel user, CommandDataCallback callback) {
        Map<String, Object> body = new HashMap<>();
        // The four codes are sent as one list, in first-to-fourth order.
        body.put("codes", Arrays.asList(user.firstCode, user.secondCode, user.thirdCode, user.fourthCode));
        send(CommandTypes.SAVE_CODE, "codes", body, ApiErrorResponse.class, callback);
    }

    /**
     * Uploads the contacts, in the JSON shape that a restore gives back.
     */
    public void backupContacts(Context context, JSONObject contacts, CommandDataCallback callback) {
        // Round-trips the org.json object through its text into a Map that Gson can write. Gson
        // reads untyped numbers as doubles, so an integer 5 goes out as 5.0.
        send(CommandTypes.BACKUP_CONTACTS, "backups", gson.fromJson(contacts.toString(), Map.class),
                BackupKeyResponse.class, callback);
    }

    /**
     * GET_USER_BACKUP lists the backups; RESTORE_CONTACTS gets the contacts of
     * UserAppModel.selectedBackupNumber.
     */
    public void fetchData(Context context, CommandDataCallback callback, CommandTypes type) {
        // A null body makes send issue a GET.
        if (type == CommandTypes.GET_USER_BACKUP) {
            send(type, "backups", null, BackupListResponse.class, callback);
        } else {
            // Any type other than GET_USER_BACKUP takes this branch; selectedBackupNumber 3 gives
            // backups/3.
            send(type, "backups/" + UserAppModel.getInstance().selectedBackupNumber, null, ContactsResponse.class, callback);
        }
    }

    private void send(final CommandTypes type, final String path, final Map<String, Object> body,
                      final Class<? extends ApiErrorResponse> replyClass, final CommandDataCallback callback) {
        Request.Builder request = new Request.Builder().url(baseUrl() + path);
        // Read on every call, so a token saved by refreshToken is used by the next request.
        String token = SmsUtils.getRegistrationToken(context);
        // With no token, for example during refreshToken's login after it clears the old one, no
        // Authorization header is sent.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // Without post, OkHttp's builder sends a GET.
            request.post(RequestBody.create(JSON, gson.toJson(body)));
        }
        // Runs on OkHttp's threads. Each outcome below reaches the caller through a post to the
        // main thread.
        httpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the caller gets the generic server error text.
                deliverMessage(type, context.getString(R.string.error_server), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ApiErrorResponse reply;
                try {
                    // An empty body parses to null, and malformed JSON is caught below. Both end
                    // as the generic error.
                    reply = gson.fromJson(response.body().string(), replyClass);
                } catch (JsonParseException e) {
                    reply = null;
                } finally {
                    // Closed on every path so the connection goes back to the pool.
                    response.close();
                }
                if (reply == null) {
                    deliverMessage(type, context.getString(R.string.error_server), callback);
                } else if (reply.status == 200) {
                    deliverData(type, payload(type, reply), callback);
                } else if (reply.code == TOKEN_EXPIRED) {
                    refreshToken(type, callback);
                } else if (SCREEN_CODES.contains(reply.code)) {
                    // A code in SCREEN_CODES is sent as its digits, so 108 arrives as the string
                    // 108 for the screens to compare.
                    deliverMessage(type, String.valueOf(reply.code), callback);
                } else {
                    // Other failures show the server's message, or the generic text when it sent
                    // none.
                    deliverMessage(type, reply.message != null ? reply.message : context.getString(R.string.error_server), callback);
                }
            }
        });
    }

    /**
     * What the screens cast each reply to; the login and registration replies also tell the
     * shared model the mobile number, whether the e-mail is verified, whether the user is a
     * returning one, how many codes were asked for and whether the user has a backup; a resend
     * reply tells it how many codes were asked for.
     */
    private Object payload(CommandTypes type, ApiErrorResponse reply) {
        // Runs on OkHttp's thread before the post, so the shared model is already updated when the
        // callback runs.
        switch (type) {
            case LOGIN:
            case REGISTER_USER: {
                AuthResponse auth = (AuthResponse) reply;
                UserAppModel user = UserAppModel.getInstance();
                if (auth.data != null) {
                    if (auth.data.mobile != null) {
                        user.fullMobileNumber = auth.data.mobile;
                    }
                    // Any e-mail status other than active, including a missing one, clears
                    // verifiedEmail.
                    user.verifiedEmail = "active".equals(auth.data.emailStatus) ? user.email : null;
                    user.existingUser = auth.data.existingUser;
                    user.attemptCount = auth.data.codeRequestCount;
                    user.hasBackup = auth.data.hasBackup;
                }
                // May be null when the reply has no data, in which case the caller gets null data.
                return auth.data;
            }
            case RESEND_ACTIVATION_CODE: {
                ResendData data = ((ResendResponse) reply).data;
                if (data != null) {
                    UserAppModel.getInstance().attemptCount = data.resendCodeCount;
                }
                return data;
            }
            case CHANGE_MOBILE_NUM:
                return ((ChangeNumberResponse) reply).data;
            case RESTORE_CONTACTS:
                try {
                    // String.valueOf gives the element's JSON text. Missing data gives the text
                    // null, which JSONObject rejects, so the caller gets null.
                    return new JSONObject(String.valueOf(((ContactsResponse) reply).data));
                } catch (JSONException e) {
                    return null;
                }
            default:
                // Other types get the whole parsed reply, for example a BackupListResponse for
                // GET_USER_BACKUP.
                return reply;
        }
    }

    /**
     * Signs in again with the credentials of the saved user, keeps the new token, and tells the
     * caller to retry the command that failed.
     */
    private void refreshToken(final CommandTypes failed, final CommandDataCallback callback) {
        // The saved login user takes precedence over the saved registration user.
        UserAppModel saved = SmsUtils.loadUserModel(context, "saved_login_user");
        if (saved == null) {
            saved = SmsUtils.loadUserModel(context, "saved_register_user");
        }
        if (saved == null) {
            // With no saved user, the failed call ends with an empty message.
            deliverMessage(failed, "", callback);
            return;
        }
        // Cleared first so the login request goes out without the expired token.
        SmsUtils.saveRegistrationToken(context, null);
        // Login type 0 is sent as 1.
        loginUser(context, saved, saved.loginType == 0 ? 1 : saved.loginType, new CommandDataCallback() {
            @Override
            public void onData(CommandTypes commandType, Object data) {
                // Only an AuthData payload counts as success. A login reply with no data is
                // reported as an empty message for the failed call.
                if (data instanceof AuthData) {
                    SmsUtils.saveRegistrationToken(context, ((AuthData) data).token);
                    // The data is the failed CommandTypes, so the caller knows which call to
                    // repeat. The call is not repeated here.
                    callback.onData(CommandTypes.AUTH_REFRESH, failed);
                } else {
                    callback.onMessage(failed, "");
                }
            }

            @Override
            public void onMessage(CommandTypes commandType, String message) {
                // Any login error is reported as an empty message under the failed call's type,
                // not under LOGIN.
                callback.onMessage(failed, "");
            }
        });
    }

    private void deliverData(final CommandTypes type, final Object data, final CommandDataCallback callback) {
        // Posted to the main looper so callbacks can update views directly.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onData(type, data);
            }
        });
    }

    private void deliverMessage(final CommandTypes type, final String message, final CommandDataCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMessage(type, message);
            }
        });
    }
}
