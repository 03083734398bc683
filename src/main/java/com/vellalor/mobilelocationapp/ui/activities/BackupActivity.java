/*
 * Collects each contact's name, phone numbers, email and organization from the contacts provider
 * into one JSON document and uploads it, with a progress dialog up while the request runs.
 * backup() checks permissions first, then connectivity, and only then reads and uploads; the
 * permission result re-enters backup() once permission is granted. The reply comes back through
 * onData or onMessage, and both close the progress dialog. A successful upload sets
 * pref_is_backup_contact and opens the main screen, which the skip button also does.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;
import com.vellalor.mobilelocationapp.apis_connections.MobileApiClient;
import com.vellalor.mobilelocationapp.apis_connections.callbacks.CommandDataCallback;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.Navigator;
import com.vellalor.mobilelocationapp.ui.dialog.DialogManager;
import com.vellalor.mobilelocationapp.util.GeneralUtils;
import com.vellalor.mobilelocationapp.util.LocaleHelper;
import com.vellalor.mobilelocationapp.util.NetworkUtils;
import com.vellalor.mobilelocationapp.util.PrefsUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs the phone's contacts up to the server, in the shape that a restore gives back; then, or
 * when skipped, the main screen.
 */
public class BackupActivity extends AppCompatActivity implements View.OnClickListener, CommandDataCallback {

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored here.
     */
    private static final int CONTACTS_PERMISSIONS_REQUEST = 29;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context in the saved locale only when App.language is set, so the screen's
        // text follows the chosen language.
        super.attachBaseContext(App.language != null ? LocaleHelper.setLocale(newBase) : newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        Button btnBackup = findViewById(R.id.btn_backup);
        Button btnSkip = findViewById(R.id.btn_skip);
        btnBackup.setOnClickListener(this);
        btnSkip.setOnClickListener(this);
        App.applyBoldTypeface(findViewById(R.id.tv_backup_title), btnBackup, btnSkip);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_skip) {
            Navigator.openMain(this);
        } else {
            backup();
        }
    }

    private void backup() {
        // A missing permission only triggers a request; the upload resumes in
        // onRequestPermissionsResult if the user grants it.
        if (!GeneralUtils.hasPermissions(this, AppConstants.locationPhoneContactsPermissions)) {
            GeneralUtils.requestPermissions(this, CONTACTS_PERMISSIONS_REQUEST, AppConstants.locationPhoneContactsPermissions);
        } else if (NetworkUtils.getConnectionType() == NetworkUtils.NONE_TYPE) {
            Navigator.showSnackbar(this, getString(R.string.txt_error_no_internet));
        } else {
            try {
                DialogManager.getInstance().showProgress(this);
                // readContacts runs before the request is made, so a JSONException while building
                // the document lands in the catch, which closes the progress dialog shown just
                // above.
                MobileApiClient.create(this).backupContacts(this, readContacts(), this);
            } catch (JSONException e) {
                DialogManager.getInstance().dismissProgress(this);
                Navigator.showSnackbar(this, getString(R.string.error_server));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again rather than read from grantResults, so a denial leaves the
        // screen as it was.
        if (requestCode == CONTACTS_PERMISSIONS_REQUEST && GeneralUtils.hasPermissions(this, AppConstants.locationPhoneContactsPermissions)) {
            backup();
        }
    }

    /**
     * {"contacts":[{"name","email","company","job","data":[{"num","type"}]}]}
     */
    private JSONObject readContacts() throws JSONException {
        // Keyed by raw contact id, so every data row of one raw contact merges into one object,
        // and LinkedHashMap keeps contacts in the order of their first row.
        Map<Long, JSONObject> contacts = new LinkedHashMap<>();
        // The column order fixes the indexes read below: 0 is the id, 1 the MIME type, 2 DATA1, 3
        // DATA2 and 4 DATA4.
        String[] projection = {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA4};
        try (Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, null, null, null)) {
            // A null cursor skips the loop and gives an empty contacts array; try-with-resources
            // closes a non-null cursor when the loop ends.
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                JSONObject contact = contacts.get(id);
                if (contact == null) {
                    // Every field starts as an empty string and data as an empty array, so a
                    // contact with no email row still carries every key.
                    contact = new JSONObject().put("name", "").put("email", "").put("company", "").put("job", "")
                            .put("data", new JSONArray());
                    contacts.put(id, contact);
                }
                String mimeType = cursor.getString(1);
                String value = cursor.getString(2);
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.put("name", value);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Each phone row appends one num and type entry, so a contact with two numbers
                    // gets two entries; type is the DATA2 column read as a string.
                    contact.getJSONArray("data").put(new JSONObject().put("num", value).put("type", cursor.getString(3)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Only one email is kept, because a later email row overwrites the earlier
                    // one; name and organization are overwritten the same way.
                    contact.put("email", value);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.put("company", value).put("job", cursor.getString(4));
                }
            }
        }
        // For one contact with a name and a single number this gives
        // {"contacts":[{"name":"A","email":"","company":"","job":"","data":[{"num":"123","type":"2"}]}]}.
        return new JSONObject().put("contacts", new JSONArray(contacts.values()));
    }

    @Override
    public void onData(CommandTypes commandType, Object data) {
        DialogManager.getInstance().dismissProgress(this);
        // An AUTH_REFRESH reply runs the whole backup again, reading the contacts anew, instead of
        // finishing.
        if (commandType == CommandTypes.AUTH_REFRESH) {
            backup();
            return;
        }
        PrefsUtils.putBoolean(this, "pref_is_backup_contact", true);
        Navigator.openMain(this);
    }

    @Override
    public void onMessage(CommandTypes commandType, String message) {
        DialogManager.getInstance().dismissProgress(this);
        // An empty message is replaced by the token-expired error text.
        Navigator.showSnackbar(this, message.isEmpty() ? getString(R.string.error_3_token_expired) : message);
    }
}
