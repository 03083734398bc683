/*
 * Lets the user list their server-side contact backups and restore them into the device's
 * contacts. onCreate binds the views, stores itself in the static instance field and sends
 * GET_USER_BACKUP. sendCommand checks connectivity and contacts permissions before calling
 * MobileApiClient, whose answers arrive in onData or onMessage. A backup list fills the
 * RecyclerView, and an empty list opens the backup screen. RESTORE_CONTACTS data is parsed into
 * backupJson and handed to RestoreContactsTask, which calls insertContact for each contact off the
 * main thread and then moves on. The fromMainExtra flag on the starting intent decides whether
 * exits go to the main screen or to service codes.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.apis_connections.backup_list.BackupListResponse;
import com.vellalor.mobilelocationapp.apis_connections.backup_list.BackupNumberData;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.adapters.BackupAdapter;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreBackupActivity extends AppCompatActivity implements View.OnClickListener, CommandDataCallback {
    @BindView(R.id.img_load)
    ImageView imgLoad;
    @BindView(R.id.tv_restore_backup_title)
    TextView tvRestoreBackupTitle;
    @BindView(R.id.tv_restore_backup_details)
    TextView tvRestoreBackupDetails;
    @BindView(R.id.btn_restore)
    Button btnRestore;
    @BindView(R.id.btn_skip)
    Button btnSkip;
    @BindView(R.id.tv_progress_status)
    TextView tvProgressStatus;
    /**
     * Loaded in initViews and started by showLoading; it is cleared when a list, an error message
     * or the end of a restore arrives.
     */
    Animation rotationAnim;
    /**
     * Found with findViewById in initViews rather than bound by ButterKnife, so it stays null
     * until initViews has run.
     */
    RecyclerView contactsList;
    public int state;
    /**
     * Set on the main thread in onData just before RestoreContactsTask starts, and read by
     * doInBackground. If parsing fails it keeps its earlier value, null on the first restore, and
     * the task then ends through its outer catch.
     */
    JSONObject backupJson;
    /**
     * Points at the most recently created instance; it is assigned only in onCreate.
     */
    public static RestoreBackupActivity instance;
    /**
     * With no connection, the message is handled as onMessage, which shows it and brings the
     * buttons back. Without permissions, code 28 is requested, and its result handler always
     * fetches GET_USER_BACKUP.
     */
    private void sendCommand(CommandTypes command) {
        if (NetworkUtils.getConnectionType() == NetworkUtils.NONE_TYPE) {
            onMessage(command, getString(R.string.txt_error_no_internet));
            return;
        }
        if (GeneralUtils.hasPermissions(this, AppConstants.locationPhoneContactsPermissions)){
            // The progress dialog shown here is dismissed again in onData or onMessage.
            DialogManager.getInstance().showProgress(this);
            // The activity is passed in, and since it implements CommandDataCallback the result
            // comes back through onData or onMessage.
            MobileApiClient.create(this).fetchData(this, this, command);
        } else {
            // 28 is the contacts permission request code
            GeneralUtils.requestPermissions(this, 28, AppConstants.locationPhoneContactsPermissions);
        }
    }

    /**
     * Called from the RestoreContactsTask background thread, so UI changes are posted with
     * runOnUiThread. It builds one batch for a single raw contact. The first operation creates the
     * raw contact with no account, and every later row points back to it through back-reference
     * index 0, so that insert must stay first in ops.
     */
    private void insertContact(String name, String email, JSONArray num, String company,String job) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvProgressStatus.setVisibility(View.VISIBLE);
                tvProgressStatus.setText(getString(R.string.txt_progress_restore_contacts));
            }
        });
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        // From the task, name is never null because textOf turns JSON null into empty text; an
        // empty name simply adds no name row.
        if (name!=null && !TextUtils.isEmpty(name)) {
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build());
        }
        JSONObject numObj;
        // Each element of num must be an object with "num" and "type" keys. An element that fails
        // to parse is logged and skipped, and the remaining numbers are still added.
        for(int i =0;i<num.length();i++) {
            try {
                numObj = num.getJSONObject(i);
                String phone = numObj.getString("num");
                String type = numObj.getString("type");
                if (num != null && num.length() != 0) {
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                            .build());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Email rows are always written with the work type, whatever the backup held.
        if (email!=null && !TextUtils.isEmpty(email)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
        }
        // The organization row is added only when both company and job are non-empty. For example,
        // a company with job "" stores neither value. Both must be non-null here, which textOf
        // guarantees.
        if(!company.equals("") && !job.equals("")) {
                 ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(android.provider.ContactsContract.Data.MIMETYPE,
                            android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    .withValue(android.provider.ContactsContract.CommonDataKinds.Organization.TYPE, Organization.TYPE_WORK)
                    .withValue(Organization.TITLE, job)
                    .withValue(android.provider.ContactsContract.CommonDataKinds.Organization.TYPE, Organization.TYPE_WORK)
                    .build());
                    }
        // The whole batch for this contact is applied in one call; a failure is shown as a toast,
        // and the task still moves on to the next contact.
        try {
            getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            final String message = "Exception: " + e.getMessage();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RestoreBackupActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    @Override
    public void onData(CommandTypes command, Object data) {
        DialogManager.getInstance().dismissProgress(this);
        if (data != null) {
            if (command == CommandTypes.GET_USER_BACKUP) {
                imgLoad.clearAnimation();
                contactsList.setVisibility(View.VISIBLE);
                BackupListResponse response = (BackupListResponse)data;
                // Copies the response array into a mutable list for the adapter; response.data
                // must not be null.
                ArrayList<BackupNumberData> list = new ArrayList<>(Arrays.asList(response.data));
                showBackupList(list);
                // An empty list opens the backup screen. When the activity came from main it
                // passes true and also shows a toast; otherwise it passes false.
                if (list.size() == 0) {
                    if (getIntent() != null && getIntent().getExtras().getBoolean(AppConstants.fromMainExtra)) {
                        Navigator.openBackup(this, true);
                        App.showToast(getString(R.string.txt_error_no_backup_list));
                        return;
                    }
                    Navigator.openBackup(this,false);
                }
            } else if (command == CommandTypes.RESTORE_CONTACTS) {
                // The flag is set as soon as the restore data arrives, before any contact has been
                // inserted.
                PrefsUtils.putBoolean(this, "pref_is_restore_contact", true);
                try {
                    backupJson = new JSONObject(data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Insertion runs on the AsyncTask so the contact provider batches stay off the
                // main thread.
                new RestoreContactsTask().execute();
                Log.d("restoreCon", data.toString());
            } else if (command == CommandTypes.AUTH_REFRESH){
                // After an auth refresh the backup list is fetched again through sendCommand, with
                // the same connectivity and permission checks.
                sendCommand(CommandTypes.GET_USER_BACKUP);
            }
        }
    }

    @Override
    public void onMessage(CommandTypes command, String message) {
        DialogManager.getInstance().dismissProgress(this);
        btnRestore.setVisibility(View.VISIBLE);
        btnSkip.setVisibility(View.VISIBLE);
        imgLoad.clearAnimation();
            if (null != message) {
                Navigator.showSnackbar(this, message);
                // For GET_USER_BACKUP, the exact message text "137" leads to the backup screen
                // just as an empty list does in onData.
                if(command == CommandTypes.GET_USER_BACKUP && message.equals("137")) {
                    if (getIntent() != null && getIntent().getExtras().getBoolean(AppConstants.fromMainExtra)) {
                        Navigator.openBackup(this, true);
                        App.showToast(getString(R.string.txt_error_no_backup_list));
                        return;
                    }
                    Navigator.openBackup(this, false);
                }
            } else {
                // A null message falls back to the generic server error text.
                Navigator.showSnackbar(this, getString(R.string.error_server));
            }
    }

    /**
     * Creates a new layout manager and adapter on each call, replacing any list shown before.
     */
    public void showBackupList(List<BackupNumberData> backupNumberData) {
        contactsList.setVisibility(View.VISIBLE);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        BackupAdapter backupAdapter = new BackupAdapter(backupNumberData);
        contactsList.setAdapter(backupAdapter);
        backupAdapter.notifyDataSetChanged();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with LocaleHelper only when App.language is set, so resources
        // load in that language from the start.
        super.attachBaseContext(App.language != null ? LocaleHelper.setLocale(base) : base);
    }

    /**
     * Inserts the contacts held in backupJson on a background thread, then navigates away on the
     * main thread. It must be started only after backupJson is set, as onData does.
     */
    private class RestoreContactsTask extends AsyncTask<String, String, String> {
        private String errorMessage;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            // The progress text reaches onRestoreProgress, which ignores it.
            publishProgress("Sleeping...");
            // This outer catch covers non-JSON failures such as a null backupJson and keeps their
            // message as the task result.
            try {
                JSONArray contactsArray;
                try {
                    // A JSONException ends the loop at the failing contact, but contacts already
                    // inserted stay. Every contact needs "name", "email", "company", "job" and
                    // "data"; a JSON null among the first four is read as empty.
                    contactsArray = backupJson.getJSONArray("contacts");
                    Log.d("contactsArray",""+contactsArray);

                    for(int i =0;i<contactsArray.length();i++)
                    {
                        JSONObject contactObj = contactsArray.getJSONObject(i);
                        Log.d("contactObj",contactObj.toString());
                        String name = textOf(contactObj, "name");
                        String email = textOf(contactObj, "email");
                        String company = textOf(contactObj, "company");
                        String job = textOf(contactObj, "job");
                        JSONArray data = contactObj.getJSONArray("data");
                        insertContact(name,email,data,company,job);
                        Log.d("name:",name);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            // Null unless a non-JSON exception happened; onRestoreFinished navigates the same way
            // in either case.
            return errorMessage;
        }

        protected void onProgressUpdate(String... progress) {
            onRestoreProgress(progress);
        }

        protected void onPostExecute(String result) {
            onRestoreFinished(result);
        }

        /**
         * Runs on the main thread through onPostExecute. It sets pref_is_backup_contact and leaves
         * the screen whatever the error value is.
         */
        protected void onRestoreFinished(String error) {
            PrefsUtils.putBoolean(RestoreBackupActivity.this, "pref_is_backup_contact", true);
            imgLoad.clearAnimation();
            if (getIntent()!=null && getIntent().getExtras().getBoolean(AppConstants.fromMainExtra)){
                Navigator.openMain(RestoreBackupActivity.this);
            } else {
                Navigator.openServiceCodes(RestoreBackupActivity.this);
            }
        }

        protected void onRestoreProgress(String... progress) {}
    }

    /**
     * The contact's value for key as text; a JSON null reads as empty, a missing key throws.
     */
    private static String textOf(JSONObject contact, String key) throws JSONException {
        Object value = contact.get(key);
        // For example, {"job": null} gives "" and {"job": 5} gives "5".
        return value == JSONObject.NULL ? "" : value.toString();
    }

    /**
     * Must run after ButterKnife.bind and before the first sendCommand, whose no-connection path
     * calls onMessage at once and uses the bound buttons and imgLoad.
     */
    private void initViews() {
        contactsList = findViewById(R.id.recycler_restore_contacts);
        rotationAnim = AnimationUtils.loadAnimation(this, R.anim.rotation);
        App.applyBoldTypeface(new TextView[]{tvRestoreBackupTitle, btnRestore, btnSkip});
        App.applyRegularTypeface(new TextView[]{tvRestoreBackupDetails, tvProgressStatus});
        btnRestore.setOnClickListener(this);
        btnSkip.setOnClickListener(this);
    }

    /**
     * Hides the list and both buttons and spins imgLoad. onMessage brings the buttons back, and a
     * finished restore leaves the screen through onRestoreFinished.
     */
    private void showLoading(){
        contactsList.setVisibility(View.GONE);
        imgLoad.startAnimation(rotationAnim);
        btnRestore.setVisibility(View.GONE);
        btnSkip.setVisibility(View.GONE);
    }

    /**
     * Public entry for starting a restore: the RESTORE_CONTACTS data arrives in onData, which
     * starts RestoreContactsTask.
     */
    public void restoreContacts() {
        showLoading();
        sendCommand(CommandTypes.RESTORE_CONTACTS);
    }

    @Override
    public void onBackPressed() {
        // When opened from main, Back goes to the main screen instead of the default back
        // behaviour.
        if (getIntent() != null && getIntent().getExtras().getBoolean(AppConstants.fromMainExtra)) {
            Navigator.openMain(this);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_restore:
                // The restore button fetches the backup list again rather than restoring straight
                // away.
                sendCommand(CommandTypes.GET_USER_BACKUP);
                break;
            case R.id.btn_skip:
                // Skipping stores pref_is_restore_contact as false, the same key that
                // RESTORE_CONTACTS data sets to true.
                PrefsUtils.putBoolean(this, "pref_is_restore_contact", false);
                if (getIntent() != null && getIntent().getExtras().getBoolean(AppConstants.fromMainExtra)) {
                    Navigator.openMain(this);
                    return;
                }
                Navigator.openServiceCodes(this);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_backup);
        ButterKnife.bind(this);
        RestoreBackupActivity.instance = this;
        initViews();
        // The list is requested as soon as the screen opens, after initViews has prepared the
        // views.
        sendCommand(CommandTypes.GET_USER_BACKUP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            // Only code 28, requested by sendCommand, is handled. On grant it fetches
            // GET_USER_BACKUP directly, whatever command first asked for the permission.
            if (requestCode == 28){
                if (GeneralUtils.hasPermissions(this, AppConstants.locationPhoneContactsPermissions)){
                    DialogManager.getInstance().showProgress(this);
                    MobileApiClient.create(this).fetchData(this, this, CommandTypes.GET_USER_BACKUP);
                } else {
                    Navigator.showPermissionRequiredSnackbar(this, 0);
                    return;
                }
            }
        }
    }

}
