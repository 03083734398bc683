/*
 * Covers the screens a signed-in user reaches. Before each test, an active account is created on
 * the API server and the test signs in through the real sign-in screen. Tests then drive service
 * codes, backup, restore, the guide, the main menu and settings. They check the server's record of
 * the user, prefs, started screens and the contacts the app writes. The nested Contacts provider
 * replaces the device's contacts for one test.
 */
package com.vellalor.mobilelocationapp.ui.activities;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vellalor.mobilelocationapp.AppConstants;
import com.vellalor.mobilelocationapp.AppTestBase;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.apis_connections.ApiServer;
import com.vellalor.mobilelocationapp.countrypicker.CountryCodePicker;
import com.vellalor.mobilelocationapp.ui.activities.user_managment.UserGuideActivity;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesBaseFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesFourthFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesSecondFragment;
import com.vellalor.mobilelocationapp.ui.fragments.servicecodes.ServiceCodesThirdFragment;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;
import com.vellalor.mobilelocationapp.util.PrefsUtils;
import com.vellalor.mobilelocationapp.util.SmsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens after sign-up: service codes, backup and restore, the user guide, the main screen
 * and the settings, against the app's API stand-in.
 */
public class MainScreensTest extends AppTestBase {

    /**
     * The API server's record of the signed-in user. Tests read service codes and backups from it
     * after the app's requests.
     */
    private ApiServer.User user;

    @Before
    public void signedIn() throws Exception {
        grantAll();
        user = apiServer.addUser("ann@example.com", "secret1", "201001234567");
        // Both statuses are set to active so sign-in goes straight through.
        user.status = user.emailStatus = "active";
        com.vellalor.mobilelocationapp.ui.activities.user_managment.SignInActivity signIn =
                open(com.vellalor.mobilelocationapp.ui.activities.user_managment.SignInActivity.class);
        ((TextView) signIn.findViewById(R.id.et_email)).setText("ann@example.com");
        ((TextView) signIn.findViewById(R.id.et_password)).setText("secret1");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        awaitScreen();
        // Set to false after sign-in, so each test starts with no backup recorded on the device.
        PrefsUtils.putBoolean(app, "pref_is_backup_contact", false);
    }

    /**
     * The caller must pass a page whose view has already been created, or getView returns null.
     */
    private static void typeCode(android.support.v4.app.Fragment page, String code) {
        TextView pin = page.getView().findViewById(R.id.et_pin_code);
        pin.setText(code);
    }

    @Test
    public void fourDifferentSixDigitServiceCodesAreSaved() throws Exception {
        // The current-language pref is set from the default locale's language.
        PrefsUtils.putString(app, "pref_current_language", java.util.Locale.getDefault().getLanguage());
        ServiceCodesActivity screen = open(ServiceCodesActivity.class);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Five digits fail the check: a snackbar error shows and the pager stays on page 0.
        typeCode(ServiceCodesBaseFragment.instance, "12345");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.txt_error_pin_code), snackbar(screen));
        typeCode(ServiceCodesBaseFragment.instance, "123456");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // A code equal to the first one is refused. All four codes must differ.
        typeCode(ServiceCodesSecondFragment.instance, "123456");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.txt_error_same_pin_code), snackbar(screen));
        typeCode(ServiceCodesSecondFragment.instance, "222222");
        screen.findViewById(R.id.btn_next).performClick();
        // Lets the pager change page so the next fragment's instance exists before typing into it.
        idle();
        typeCode(ServiceCodesThirdFragment.instance, "333333");
        screen.findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        typeCode(ServiceCodesFourthFragment.instance, "444444");
        screen.findViewById(R.id.btn_next).performClick();
        // The fourth valid code sends all four to the server in page order and opens the backup
        // screen.
        assertEquals(BackupActivity.class, awaitScreen().getClass());
        assertEquals(Arrays.asList("123456", "222222", "333333", "444444"), user.serviceCodes);
        assertTrue(PrefsUtils.getBoolean(app, "pref_is_service_code"));
    }

    /** The restore screen, as sign-up opens it, once its list shows this many backups, laid out. */
    private Activity restoreWithBackups(int backups) throws Exception {
        // With fromMainExtra false, the screen is opened the way sign-up opens it. The list fills
        // only after the server's reply, so the test waits on its item count.
        Activity restore = Robolectric.buildActivity(RestoreBackupActivity.class,
                new Intent(app, RestoreBackupActivity.class).putExtra(AppConstants.fromMainExtra, false)).setup().get();
        RecyclerView list = restore.findViewById(R.id.recycler_restore_contacts);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == backups);
        // Measure and layout create the RecyclerView's child rows that getChildAt reads. 480 by
        // 800 holds the three rows checked below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return restore;
    }

    @Test
    public void backupSendsThePhonesContactsAndRestoreBringsThemBack() throws Exception {
        // Rows of the contacts data table for one raw contact: a name, a phone and an email. DATA2
        // is the type column, where 2 means mobile for a phone and work for an email.
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA4));
        contacts.setResults(new Object[][]{
                {1L, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Bob Ray", null, null},
                {1L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+201005550000", "2", null},
                {1L, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.com", "2", null}});
        // Any query on the Data URI returns this cursor.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, contacts);
        open(BackupActivity.class).findViewById(R.id.btn_backup).performClick();
        assertEquals(MainActivity.class, awaitScreen().getClass());
        assertTrue(PrefsUtils.getBoolean(app, "pref_is_backup_contact"));
        // A backup holds contacts, each with a name and a data array whose entries carry the
        // number under num.
        JsonObject contact = user.backups.get(0).getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Bob Ray", contact.get("name").getAsString());
        assertEquals("+201005550000", contact.getAsJsonArray("data").get(0).getAsJsonObject().get("num").getAsString());
        // Two more backups are added on the server, a copy and an empty one, so the list shows
        // three rows. The rows are titled latest, previous, then by number counting from 1. The
        // third row restores the contact, as the insert check below shows.
        apiServer.addBackup(user, user.backups.get(0));
        apiServer.addBackup(user, new JsonParser().parse("{\"contacts\":[]}").getAsJsonObject());

        Activity restore = restoreWithBackups(3);
        RecyclerView list = restore.findViewById(R.id.recycler_restore_contacts);
        assertEquals(app.getString(R.string.txt_tv_latest_backup), ((TextView) list.getChildAt(0).findViewById(R.id.tv_title_backup)).getText().toString());
        assertEquals(app.getString(R.string.txt_tv_previous_backup), ((TextView) list.getChildAt(1).findViewById(R.id.tv_title_backup)).getText().toString());
        assertEquals(app.getString(R.string.txt_tv_backup_num) + "1", ((TextView) list.getChildAt(2).findViewById(R.id.tv_title_backup)).getText().toString());
        list.getChildAt(2).findViewById(R.id.radio_btn).performClick();
        assertEquals(ServiceCodesActivity.class, awaitScreen().getClass());
        // Restore writes through applyBatch on the contacts authority. The operation at index 1
        // refers back to the raw contact inserted at index 0, so a result with id 1 is supplied to
        // resolve its values.
        List<ContentProviderOperation> inserted = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals("Bob Ray", inserted.get(1).resolveValueBackReferences(new android.content.ContentProviderResult[]{new android.content.ContentProviderResult(1)}, 1)
                .getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertTrue(PrefsUtils.getBoolean(app, "pref_is_restore_contact"));
    }

    /** The device's contacts, which refuse the first contact that comes in. */
    public static class Contacts extends ContentProvider {
        /**
         * Display names of inserted name rows, in the order they arrived.
         */
        final List<String> names = new ArrayList<>();
        int batches;

        @Override
        public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
            // The first batch throws and every later one goes through. If each contact is its own
            // batch, the first contact fails and the second is recorded.
            if (++batches == 1) {
                throw new OperationApplicationException("busy");
            }
            return super.applyBatch(operations);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                names.add(values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
            // Every insert returns id 1, which is enough to resolve later operations' back
            // references.
            return ContentUris.withAppendedId(uri, 1);
        }

        /**
         * The remaining members do nothing: there is nothing to query, type, delete or update.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void restoreOfflineCanBeTriedAgainAndAContactThatFailsSkipsOnlyItself() throws Exception {
        // Creates the provider and registers it for the contacts authority, so the app's batches
        // reach it.
        Contacts device = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        apiServer.addBackup(user, new JsonParser().parse("{\"contacts\":["
                + "{\"name\":\"Bob Ray\",\"email\":\"\",\"company\":\"\",\"job\":\"\",\"data\":[]},"
                + "{\"name\":\"Cy Day\",\"email\":\"\",\"company\":\"\",\"job\":\"\",\"data\":[]}]}").getAsJsonObject());
        Activity restore = restoreWithBackups(1);
        RecyclerView list = restore.findViewById(R.id.recycler_restore_contacts);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored after the offline attempt.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the restore is refused with a no-internet snackbar. Both buttons
        // stay shown so the user can try again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(0).findViewById(R.id.radio_btn).performClick();
        assertEquals(app.getString(R.string.txt_error_no_internet), snackbar(restore));
        assertEquals(View.VISIBLE, restore.findViewById(R.id.btn_restore).getVisibility());
        assertEquals(View.VISIBLE, restore.findViewById(R.id.btn_skip).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        list.getChildAt(0).findViewById(R.id.radio_btn).performClick();
        assertEquals(ServiceCodesActivity.class, awaitScreen().getClass());
        // Only the second contact was stored. The offline try applied no batch, or it would have
        // used up the refused first batch and the first contact would be here. Back online, one
        // failed contact did not stop the other.
        assertEquals(Arrays.asList("Cy Day"), device.names);
    }

    @Test
    public void restoreWithoutBackupsGoesToBackupAndSkipGoesOn() throws Exception {
        // With fromMainExtra true and no backups on the server, the screen opens backup. Its skip
        // button still works afterwards: it opens main and leaves restore unmarked.
        Activity restore = Robolectric.buildActivity(RestoreBackupActivity.class,
                new Intent(app, RestoreBackupActivity.class).putExtra(AppConstants.fromMainExtra, true)).setup().get();
        assertEquals(BackupActivity.class, awaitScreen().getClass());
        restore.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class, awaitScreen().getClass());
        assertFalse(PrefsUtils.getBoolean(app, "pref_is_restore_contact"));
    }

    @Test
    public void theGuideHasFivePagesAndItsStartGoesOn() throws Exception {
        UserGuideActivity guide = open(UserGuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.viewpager);
        assertEquals(5, ((TabLayout) guide.findViewById(R.id.tab_layout)).getTabCount());
        // Each click on next moves one page, from 1 to 4. On the last page its text becomes start,
        // and the next click ends the guide.
        for (int page = 1; page < 5; page++) {
            guide.findViewById(R.id.tv_next).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(app.getString(R.string.txt_tv_start), ((TextView) guide.findViewById(R.id.tv_next)).getText().toString());
        guide.findViewById(R.id.tv_next).performClick();
        assertEquals(ServiceCodesActivity.class, awaitScreen().getClass());
        assertTrue(PrefsUtils.getBoolean(app, "pref_is_user_guide"));

        // With a backup known in the user model, skip goes to restore.
        UserAppModel.getInstance().hasBackup = true;
        open(UserGuideActivity.class).findViewById(R.id.tv_skip).performClick();
        assertEquals(RestoreBackupActivity.class, awaitScreen().getClass());
    }

    @Test
    public void mainMenuOpensEachEntryAndSignOutClearsTheSession() throws Exception {
        MainActivity main = open(MainActivity.class);
        // Menu items are paired by index with the screen each one starts. nextScreen consumes each
        // intent, so each check sees only its own start. This local array hides the inherited
        // screens list within this test.
        int[] items = {R.id.action_settings, R.id.action_anti_theft, R.id.action_backup, R.id.action_restore};
        String[] screens = {".ui.activities.SettingActivity", ".ui.activities.anti_theft.AntiTheftActivity",
                ".ui.activities.BackupActivity", ".ui.activities.RestoreBackupActivity"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i], nextScreen());
        }
        // Share goes through a chooser, and website opens a view intent.
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        shadowOf(main).clickMenuItem(R.id.action_website);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Set before sign-out so the test can see that sign-out clears it and stops the alarm
        // service.
        PrefsUtils.putBoolean(app, "AT_is_plug_headset", true);
        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        assertEquals(".ui.activities.user_managment.SignInActivity", nextScreen());
        assertNull(SmsUtils.getRegistrationToken(app));
        assertFalse(PrefsUtils.getBoolean(app, "pref_is_activate_phone_num"));
        assertFalse(PrefsUtils.getBoolean(app, "AT_is_plug_headset"));
        assertEquals(".service.anti_theft_sr.SoundAlarmTheftService", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
    }

    @Test
    public void settingsSwitchTheLanguageAndKeepTheTrustedNumber() throws Exception {
        SettingActivity settings = open(SettingActivity.class);
        ((RadioButton) settings.findViewById(R.id.rb_arabic)).setChecked(true);
        assertEquals("ar", PrefsUtils.getString(app, "pref_lang_is"));
        assertEquals(".ui.activities.MainActivity", nextScreen());

        settings = open(SettingActivity.class);
        ((CountryCodePicker) settings.findViewById(R.id.ccp)).setCountryForNameCode("EG");
        ((TextView) settings.findViewById(R.id.et_phone_num)).setText("12");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.txt_error_phone_number), ((TextView) settings.findViewById(R.id.et_phone_num)).getError().toString());
        assertNull(nextScreen());
        ((TextView) settings.findViewById(R.id.et_phone_num)).setText("1001234567");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("1001234567", PrefsUtils.getString(app, "saved_trusted_num"));
        assertEquals("EG", PrefsUtils.getString(app, "saved_code_num"));
        ((SwitchCompat) settings.findViewById(R.id.sc_sim_card_service)).setChecked(true);
        assertTrue(PrefsUtils.getBoolean(app, "is_sim_card_service_activate"));
        assertTrue(((SwitchCompat) open(SettingActivity.class).findViewById(R.id.sc_sim_card_service)).isChecked());
    }
}
