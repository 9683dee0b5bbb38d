/*
 * Robolectric tests drive the app's onboarding, account and profile screens end to end and then
 * check both what the UI shows and what the Server helper recorded, read through received,
 * lastCode and user. setUp fixes the device identity and permissions before each test. The helpers
 * do several jobs: phone() makes fresh numbers so tests sharing Server's records do not collide,
 * started() reads the queue of activities the app launched, and shows() searches the view tree for
 * text. Screens are usually built directly with Robolectric from the intent an earlier screen
 * started, so each test replays a multi-screen flow one activity at a time.
 */
package com.belnevo.skynetx.linked;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevo.skynetx.linked.adapters.CountriesAdapter;
import com.belnevo.skynetx.linked.agreement.AgreementActivity;
import com.belnevo.skynetx.linked.account.ReviewInfoActivity;
import com.belnevo.skynetx.linked.account.ViewAndEditActivity;
import com.belnevo.skynetx.linked.entities.ConfirmationData;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.splash.SplashActivity;
import com.belnevo.skynetx.linked.validation.ValidationActivity;
import com.belnevo.skynetx.linked.validation.ValidationConfirmActivity;
import com.belnevo.skynetx.linked.walkthrough.WalkthroughActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Onboarding, account and profile jobs (J2-J8) run through their screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Device id the telephony shadow reports; the tests expect it back as android_id in request
     * bodies and as User.androidId in stored preferences.
     */
    private static final String DEVICE = "dev-7";
    /**
     * Shared by every helper; shadowOf(app) keeps the queue of started activities and the
     * permission grants the tests change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Server.resetFileProvider();
        // Granting these up front keeps the flows from stopping at permission prompts;
        // j2AsksForPhonePermissionBeforeSending denies one of them again for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(DEVICE);
        // Tests that type a local number without picking a country expect a +44 prefix, which
        // matches this "gb" network country.
        shadowOf(tm).setNetworkCountryIso("gb");
    }

    // ------------------------------------------------------------------ helpers

    private static String phone() {
        // For a non-negative remainder, adding 100000000 gives nine digits, so a remainder of
        // 12345 yields "+4479100012345"; callers use substring(3) to get the local part after
        // "+44".
        return "+4479" + (System.nanoTime() % 100000000L + 100000000L);
    }

    /** Waits until the app starts the given activity and returns its intent. */
    private Intent started(Class<?> type) throws Exception {
        // A one-element array because the lambda cannot assign a local variable.
        Intent[] got = new Intent[1];
        // Each poll drains the started-activity queue until a match turns up; intents for other
        // classes are taken off the queue and dropped, and anything started after the match stays
        // queued for the next call.
        Server.waitFor(() -> {
            for (Intent i; got[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) got[0] = i;
            return got[0] != null;
        });
        return got[0];
    }

    /**
     * Depth-first search of the view tree using a substring match, so a longer text that contains
     * the target also counts.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Only the activity's own window is searched, so text in a separate dialog window or a toast
     * is not found here.
     */
    private static boolean shows(Activity a, int string) {
        return shows(a.getWindow().getDecorView(), a.getString(string));
    }

    private static String form(String phone) {
        // In a form-encoded body a raw "+" would decode as a space, so "+447911" becomes
        // "phone=%2B447911".
        return "phone=" + phone.replace("+", "%2B");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener even on a disabled view, so the assertion makes a test
        // fail when it taps a control the app has disabled.
        assertTrue(a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
    }

    /**
     * Seeds the state the agreement step would leave behind: the stored User, plus a validate call
     * so Server has issued a code that lastCode can return.
     */
    private ValidationConfirmActivity confirmScreen(String phone) throws Exception {
        PrefsHelper.putUser(app, new User(phone, DEVICE));
        Server.call("POST", "/api/user/validate", form(phone), null);
        // The number travels in the same "user_phone_number" extra that AgreementActivity sets
        // when it starts this screen.
        return Robolectric.buildActivity(ValidationConfirmActivity.class,
                new Intent(app, ValidationConfirmActivity.class).putExtra("user_phone_number", phone)).setup().get();
    }

    /** Waits until the progress dialog of the running task is gone. */
    private static void settle() throws Exception {
        // This relies on a dialog having been shown, because it reads the latest dialog, and it
        // treats that dialog's closing as the end of the request.
        Server.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void sendCode(ValidationConfirmActivity a, String code) {
        type(a, R.id.code, code);
        click(a, R.id.send_validation_button);
    }

    // ------------------------------------------------------------------ J2 phone number

    @Test
    public void j2CountryAndNumberReachAgreement() throws Exception {
        // The country picker opens as a dialog holding a RecyclerView of countries.
        ValidationActivity a = Robolectric.setupActivity(ValidationActivity.class);
        click(a, R.id.country_text_view);
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.countries_recycler_view);
        int uk = ((CountriesAdapter) list.getAdapter()).getPosition("United Kingdom");
        // RecyclerView only binds rows near the visible area, so the test scrolls first and then
        // waits for the row's view holder to exist before clicking it.
        list.scrollToPosition(uk);
        Server.waitFor(() -> list.findViewHolderForAdapterPosition(uk) != null);
        list.findViewHolderForAdapterPosition(uk).itemView.performClick();
        d.findViewById(R.id.ok).performClick();
        assertEquals("United Kingdom", ((TextView) a.findViewById(R.id.country_text_view)).getText().toString());
        // Picking the country fills in both the name and its dialling code without a "+".
        assertEquals("44", ((TextView) a.findViewById(R.id.country_code)).getText().toString());

        // The typed space is stripped, so "7911 123456" with code 44 becomes "+447911123456".
        type(a, R.id.phone, "7911 123456");
        click(a, R.id.send_validation_button);
        Intent next = started(AgreementActivity.class);
        assertEquals("+447911123456", next.getStringExtra("user_phone_number"));
        // received returns the recorded bodies, and contains needs a whole body to equal this
        // string, which includes the device id as android_id.
        assertTrue(Server.SERVER.received("/api/user/validate/check").contains("phone=+447911123456&android_id=" + DEVICE));
        assertTrue(Server.SERVER.received("/api/user/verify").contains("phone=+447911123456"));
    }

    @Test
    public void j2ShortNumberShowsErrorAndSendsNothing() throws Exception {
        ValidationActivity a = Robolectric.setupActivity(ValidationActivity.class);
        // Server's records persist across tests, so the count is taken before the action and
        // compared afterwards.
        int before = Server.SERVER.received("/api/user/validate/check").size();
        type(a, R.id.phone, "12");
        click(a, R.id.send_validation_button);
        assertEquals(View.VISIBLE, a.findViewById(R.id.phone_error_message).getVisibility());
        assertEquals(before, Server.SERVER.received("/api/user/validate/check").size());
        // Tapping the field again hides the error.
        click(a, R.id.phone);
        // The field's click listener hides the error again.
        assertEquals(View.GONE, a.findViewById(R.id.phone_error_message).getVisibility());
    }

    @Test
    public void j2AsksForPhonePermissionBeforeSending() throws Exception {
        // Removes the grant setUp gave, so the send tap has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ValidationActivity a = Robolectric.setupActivity(ValidationActivity.class);
        type(a, R.id.phone, "7911 654321");
        click(a, R.id.send_validation_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // -1 and 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED; the request code
        // is replayed so the activity treats this as the answer to its own request.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        Server.waitFor(() -> shows(a, R.string.imei_need_permission));
        // Granted: the number goes on as before.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The same request is answered again, now granted, and the flow continues from where it
        // stopped.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        assertEquals("+447911654321", started(AgreementActivity.class).getStringExtra("user_phone_number"));
    }

    @Test
    public void j2EditModeRefusesAnotherDevicesNumberAndSkipsTheSameNumber() throws Exception {
        // The signed-in user's stored number is used below as "the same number".
        User me = Server.signInApp("Eve");
        String taken = phone();
        // The taken number belongs to an account registered from "old-device", not this device.
        registered(taken, "Fay");
        ValidationActivity a = Robolectric.buildActivity(ValidationActivity.class,
                new Intent(app, ValidationActivity.class).putExtra("user_edit_phone_number", true)).setup().get();
        int verified = Server.SERVER.received("/api/user/verify").size();
        // substring(3) drops "+44", leaving the local digits the field expects while United
        // Kingdom is preselected.
        type(a, R.id.phone, taken.substring(3));
        click(a, R.id.send_validation_button);
        Server.waitFor(() -> shows(a, R.string.phone_validation_check_fail_text));
        // A refused number must not reach the verify step, so that endpoint's count is unchanged.
        assertEquals(verified, Server.SERVER.received("/api/user/verify").size());
        // The stored number itself: nothing is sent and no error shows.
        int checked = Server.SERVER.received("/api/user/validate/check").size();
        type(a, R.id.phone, me.phone.substring(3));
        click(a, R.id.send_validation_button);
        // Runs everything posted to the main thread, so the assertions below see any work the tap
        // scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(checked, Server.SERVER.received("/api/user/validate/check").size());
        assertEquals(View.GONE, a.findViewById(R.id.phone_error_message).getVisibility());
        // No activity was started, so re-entering the current number leaves the user on this
        // screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void j2EditModeFailedCodeRequestClosesProgressAndSaysSo() throws Exception {
        Server.signInApp("Gus");
        ValidationActivity a = Robolectric.buildActivity(ValidationActivity.class,
                new Intent(app, ValidationActivity.class).putExtra("user_edit_phone_number", true)).setup().get();
        // Each background AsyncTask run is captured instead of executed, so the test runs them one
        // at a time in order.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        type(a, R.id.phone, phone().substring(3));
        click(a, R.id.send_validation_button);
        // The ownership check and the number check pass; the code request then finds no server.
        for (int i = 0; i < 3; i++) {
            // The third task, the code request, is pointed at port 1 on localhost, where the
            // connection fails; the app evidently reads its base URL from this property for each
            // request.
            if (i == 2) System.setProperty("linked.api_url", "http://127.0.0.1:1");
            tasks.remove(0).run();
            // The URL is restored right after each run, so later requests and other tests reach
            // Server again.
            System.setProperty("linked.api_url", Server.SERVER.url());
            // Idling the main looper delivers each task's result, which is what queues the next
            // task in the chain.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The progress dialog has to close on the failure path too, not only on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(a, R.string.phone_validation_check_fail_text));
    }

    // ------------------------------------------------------------------ J3 agreement

    @Test
    public void j3AgreeSendsCodeAndStoresUser() throws Exception {
        String phone = phone();
        AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class,
                new Intent(app, AgreementActivity.class).putExtra("user_phone_number", phone)).setup().get();
        click(a, R.id.agreement_agree_button);
        assertEquals(phone, started(ValidationConfirmActivity.class).getStringExtra("user_phone_number"));
        // A non-null code shows that agreeing triggered the SMS code request for this number.
        assertNotNull(Server.SERVER.lastCode(phone));
        User user = PrefsHelper.getUser(app);
        assertEquals(phone, user.phone);
        assertEquals(DEVICE, user.androidId);
        // The agreement time is stored with the user at the moment of agreeing.
        assertNotNull(user.agreementTimestamp);
        // The agreement screen finishes so Back does not return to it.
        assertTrue(a.isFinishing());
    }

    @Test
    public void j3DeclineGoesBackToNumberEntry() throws Exception {
        AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class,
                new Intent(app, AgreementActivity.class).putExtra("user_phone_number", phone())).setup().get();
        click(a, R.id.agreement_decline_button);
        // Declining starts number entry again.
        started(ValidationActivity.class);
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ J4 SMS code

    @Test
    public void j4RightCodeOpensReviewWrongCodeShowsError() throws Exception {
        String phone = phone();
        ValidationConfirmActivity a = confirmScreen(phone);
        // "00000" stands in as a wrong code; the right one comes from Server.SERVER.lastCode.
        sendCode(a, "00000");
        Server.waitFor(() -> shows(a, R.string.phone_confirm_invalid_code));
        sendCode(a, Server.SERVER.lastCode(phone));
        started(ReviewInfoActivity.class);
        // Matching on digits without the "+" holds whether the body sends the plus sign raw or
        // encoded.
        assertTrue(Server.SERVER.received("/api/user/validate/confirm").stream().anyMatch(r -> r.contains(phone.substring(1))));
    }

    @Test
    public void j4FiveWrongCodesScheduleACallAndLockForFiveMinutes() throws Exception {
        String phone = phone();
        ValidationConfirmActivity a = confirmScreen(phone);
        String confirm = "/api/user/validate/confirm";
        // The starting count isolates this test's confirm requests from earlier ones in Server's
        // records.
        int sent = Server.SERVER.received(confirm).size();
        for (int i = 0; i < 5; i++) {
            sendCode(a, "00000");
            // Waiting for each request to finish keeps the attempts from overlapping, so each
            // counts separately.
            settle();
        }
        // The sixth tap, after five failures, asks Server to schedule a call instead of sending a
        // confirm request.
        sendCode(a, "00000");
        Server.waitFor(() -> Server.SERVER.received("/api/user/validate/schedule").contains("phone=" + phone));
        ConfirmationData lock = PrefsHelper.getConfirmationData(app);
        // The lock is kept in stored preferences as the time of the last error.
        assertNotNull(lock.lastError);
        // Locked: even the right code is not sent.
        sendCode(a, Server.SERVER.lastCode(phone));
        // Only the five wrong attempts reached the confirm endpoint; the sixth tap and the right
        // code during the lock did not.
        assertEquals(sent + 5, Server.SERVER.received(confirm).size());
        // Five minutes later the right code goes through.
        lock.lastError = Constants.DATE_FORMAT_ISO.format(new Date(System.currentTimeMillis() - 6 * 60000));
        PrefsHelper.putConfirmationData(app, lock);
        // The field still holds the right code from the locked attempt, so a tap alone resends it.
        click(a, R.id.send_validation_button);
        started(ReviewInfoActivity.class);
        // A successful confirm clears the lock.
        assertNull(PrefsHelper.getConfirmationData(app).lastError);
    }

    @Test
    public void j4ResendWorksThreeTimesThenLocks() throws Exception {
        String phone = phone();
        ValidationConfirmActivity a = confirmScreen(phone);
        String resend = "/api/user/validate/resend";
        // Four resend taps from the help sheet: the first three reach the server and the fourth is
        // refused with a message.
        for (int i = 1; i <= 4; i++) {
            shadowOf(a).clickMenuItem(R.id.action_help);
            ShadowDialog.getLatestDialog().findViewById(R.id.resend_code_button).performClick();
            settle();
        }
        Server.waitFor(() -> shows(a, R.string.resend_sms_message_multiple_times));
        // Only requests for this number are counted, because Server's records are shared across
        // tests.
        assertEquals(3, Server.SERVER.received(resend).stream().filter(r -> r.contains(phone.substring(1))).count());
        assertNotNull(PrefsHelper.getConfirmationData(app).lastResend);
        // After the refusal the stored data no longer allows a resend.
        assertFalse(PrefsHelper.getConfirmationData(app).isFineToResend());
        // The sheet's other choice goes back to number entry.
        shadowOf(a).clickMenuItem(R.id.action_help);
        ShadowDialog.getLatestDialog().findViewById(R.id.change_number_button).performClick();
        // The sheet's other button finishes the confirm screen, which returns the user to number
        // entry.
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ J5 existing account

    /** The review screen for a number validated on this device, as the agreement stored it. */
    private ReviewInfoActivity reviewScreen(String phone) throws Exception {
        // Storing a User with only the phone and this device mirrors what the agreement step
        // leaves behind.
        PrefsHelper.putUser(app, new User(phone, DEVICE));
        return Robolectric.setupActivity(ReviewInfoActivity.class);
    }

    private User registered(String phone, String name) throws Exception {
        // The account is registered directly through Server's PUT endpoint with another device id
        // and push token, so tests can check that this device's values replace them.
        return new Gson().fromJson(Server.call("PUT", "/api/user", "{\"phone\":\"" + phone + "\",\"name\":\"" + name
                + "\",\"android_id\":\"old-device\",\"token\":\"old-token\"}", null), User.class);
    }

    @Test
    public void j5ExistingAccountGreetsAndContinues() throws Exception {
        String phone = phone();
        User bea = registered(phone, "Bea");
        // This token differs from the registered "old-token", so the server copy must be updated
        // on continue.
        PrefsHelper.putToken(app, "new-token");
        ReviewInfoActivity a = reviewScreen(phone);
        // The greeting uses the existing account's name, formatted into the string resource.
        Server.waitFor(() -> shows(a.getWindow().getDecorView(), a.getString(R.string.greetings_message, "Bea")));
        // A non-empty cookie shows that the session step has finished, so continue is tapped only
        // once the user is signed in.
        Server.waitFor(() -> !PrefsHelper.getCookie(app).isEmpty());
        click(a, R.id.continue_as_button);
        started(WalkthroughActivity.class);
        // The changed push token reaches the server; the device id stays this device's.
        assertEquals("new-token", Server.SERVER.user(bea.id).get("token").getAsString());
        assertEquals(bea.id, PrefsHelper.getUser(app).id);
        // The stored user takes the server account's id but keeps this device's id.
        assertEquals(DEVICE, PrefsHelper.getUser(app).androidId);
    }

    @Test
    public void j5NotMyAccountClearsAndRestarts() throws Exception {
        String phone = phone();
        registered(phone, "Bea");
        ReviewInfoActivity a = reviewScreen(phone);
        Server.waitFor(() -> a.findViewById(R.id.not_my_account) != null);
        click(a, R.id.not_my_account);
        started(SplashActivity.class);
        // Not my account removes the stored user before restarting at the splash screen.
        assertNull(PrefsHelper.getUser(app));
        assertTrue(a.isFinishing());
    }

    @Test
    public void j5LookupEndingWhileAwayStillShowsTheAccount() throws Exception {
        String phone = phone();
        registered(phone, "Bea");
        PrefsHelper.putUser(app, new User(phone, DEVICE));
        // The lookup waits behind this until the user has left the screen.
        java.util.concurrent.CountDownLatch away = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { away.await(); } catch (InterruptedException e) { } });
        org.robolectric.android.controller.ActivityController<ReviewInfoActivity> c =
                Robolectric.buildActivity(ReviewInfoActivity.class).setup().pause().stop();
        // Releasing the latch lets the lookup run while the screen is stopped.
        away.countDown();
        // The lookup result is stored even though the screen is not visible.
        Server.waitFor(() -> "Bea".equals(PrefsHelper.getUser(app).name));
        c.start().resume();
        // After coming back, the screen shows the account view that the background result chose.
        Server.waitFor(() -> c.get().findViewById(R.id.not_my_account) != null);
    }

    // ------------------------------------------------------------------ J6 new account

    /** The device's contacts provider with two contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are built against the caller's projection, so the projection must have exactly
            // three columns in the order id, name, number; MatrixCursor rejects a row of another
            // length.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"1", "Bo", "+447700900111"});
            // A local-format number that j6 expects to reach the server as "+447700900222",
            // normalized with the gb country.
            c.addRow(new Object[]{"2", "Cy", "07700 900222"});
            return c;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Plays the gallery's answer with a picture file. */
    private void pickFromGallery(Activity a, String name) throws Exception {
        click(a, R.id.profile_change_picture_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture_button).performClick();
        // Choosing the gallery starts an ACTION_PICK activity for a result, which this helper
        // answers itself.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are always a 300x200 PNG, so for "moving.gif" the rejection comes from the
            // file name, not its content.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture comes back as a file URI in the result data, the way a gallery returns a
        // pick.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the crop screen the host started and hands its result back. */
    private static void crop(Activity host) throws Exception {
        // The host starts the crop screen for a result after receiving a picture.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        // A square crop.
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
        // The crop screen is built from the host's own intent, so it reads the same source and
        // output it was given.
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Waits until the crop screen has finished loading the picture before tapping done.
        Server.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        c.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        Server.waitFor(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The crop screen's result intent is passed back to the host as the answer to its request.
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    /** The picture the server serves at the user's image URL. */
    private static byte[] served(JsonObject user) throws Exception {
        // Fetches the user's image URL with OkHttp; try-with-resources closes the response after
        // the body has been read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(user.get("image").getAsString()).build()).execute()) {
            return r.body().bytes();
        }
    }

    @Test
    public void j6NewAccountWithCroppedPhoto() throws Exception {
        // Makes contact queries reach the two-row provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String phone = phone();
        ReviewInfoActivity a = reviewScreen(phone);
        // The name field appears only after the lookup finds no account for the number.
        Server.waitFor(() -> a.findViewById(R.id.group_name_edit_text) != null);
        type(a, R.id.group_name_edit_text, "Ana");
        type(a, R.id.review_status_text, "Out and about");
        pickFromGallery(a, "ana.png");
        crop(a);

        click(a, R.id.review_info_send_button);
        started(WalkthroughActivity.class);
        // Server.SERVER.user accepts a phone here and an id elsewhere.
        JsonObject ana = Server.SERVER.user(phone);
        assertEquals("Ana", ana.get("name").getAsString());
        assertEquals("Out and about", ana.get("status").getAsString());
        assertEquals(DEVICE, ana.get("android_id").getAsString());
        // The cropped photo was uploaded and can be downloaded again.
        assertTrue(served(ana).length > 0);
        assertEquals(ana.get("_id").getAsString(), PrefsHelper.getUser(app).id);
        // A stored cookie means the new account was also signed in.
        assertFalse(PrefsHelper.getCookie(app).isEmpty());
        // Both contacts are sent to the notify endpoint in international form, including the one
        // stored in local format.
        Server.waitFor(() -> Server.SERVER.received("/api/user/notify").stream()
                .anyMatch(r -> r.contains("+447700900111") && r.contains("+447700900222")));
    }

    @Test
    public void j6RejectsGifAndNeedsAName() throws Exception {
        ReviewInfoActivity a = reviewScreen(phone());
        Server.waitFor(() -> a.findViewById(R.id.group_name_edit_text) != null);
        pickFromGallery(a, "moving.gif");
        Server.waitFor(() -> shows(a, R.string.invalid_file_type));
        // No crop screen was started for the rejected file.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        type(a, R.id.group_name_edit_text, "Ana");
        // A name made only of spaces counts as empty, so after the valid "Ana" the send button is
        // disabled again.
        type(a, R.id.group_name_edit_text, "   ");
        assertFalse(a.findViewById(R.id.review_info_send_button).isEnabled());
    }

    // ------------------------------------------------------------------ J7 walkthrough

    @Test
    public void j7WalkthroughEndsInMain() throws Exception {
        Server.signInApp("Wes");
        WalkthroughActivity a = Robolectric.setupActivity(WalkthroughActivity.class);
        // Before each of the three taps nothing has been started, so the walkthrough only ends on
        // the last tap.
        for (int i = 0; i < 3; i++) {
            assertNull(shadowOf(app).peekNextStartedActivity());
            click(a, R.id.walkthrough_next_button);
            shadowOf(Looper.getMainLooper()).idle();
        }
        started(MainActivity.class);
        // The walkthrough finishes once main has started.
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ J8 profile

    @Test
    public void j8ProfileEditNameAndPhone() throws Exception {
        User cy = Server.signInApp("Cy");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, R.id.main_tab_bar_profile);
        shadowOf(Looper.getMainLooper()).idle();
        // The profile tab fills the name from the account asynchronously, so the test waits for
        // it.
        Server.waitFor(() -> ((TextView) main.findViewById(R.id.profile_user_name)).getText().toString().equals("Cy"));
        click(main, R.id.profile_view_button);
        org.robolectric.android.controller.ActivityController<ViewAndEditActivity> vc =
                Robolectric.buildActivity(ViewAndEditActivity.class, started(ViewAndEditActivity.class)).setup();
        ViewAndEditActivity v = vc.get();
        // The edit action swaps the profile's fields for editable ones.
        shadowOf(v).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        type(v, R.id.profile_user_name, "Cyd");
        // A photo from the camera: it writes the picture where the app asked, then the crop runs.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(v, R.id.profile_change_picture_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture_button).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(v).getNextStartedActivityForResult();
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a content URI under the app's FileProvider authority, which a
        // camera app can write to.
        assertEquals("com.belnevo.skynetx.linked.fileprovider", target.getAuthority());
        // The file behind the shared uri (the provider's "pictures" path).
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            // A 200x300 JPEG written where a camera would save the shot.
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera writes to EXTRA_OUTPUT, so the result carries no data intent and the app must
        // use the target it chose.
        shadowOf(v).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(v);
        // The camera and crop screens covered the profile: the typed name stays.
        vc.pause().stop().start().resume();
        // The check action saves the name and the new picture to the server.
        shadowOf(v).clickMenuItem(R.id.action_check);
        Server.waitFor(() -> "Cyd".equals(Server.SERVER.user(cy.id).get("name").getAsString()));
        assertTrue(served(Server.SERVER.user(cy.id)).length > 0);
        // EditText extends TextView, so the second test confirms the field has gone back to its
        // read-only view showing the saved name.
        Server.waitFor(() -> v.findViewById(R.id.profile_user_name) instanceof TextView
                && !(v.findViewById(R.id.profile_user_name) instanceof EditText)
                && ((TextView) v.findViewById(R.id.profile_user_name)).getText().toString().equals("Cyd"));

        // A new number through the validation screens in edit mode.
        shadowOf(v).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        click(v, R.id.profile_phone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent edit = started(ValidationActivity.class);
        ValidationActivity val = Robolectric.buildActivity(ValidationActivity.class, edit).setup().get();
        // A fresh local number entered while United Kingdom is preselected, so the app sends "+44"
        // plus these digits.
        String local = phone().substring(3);
        type(val, R.id.phone, local);
        click(val, R.id.send_validation_button);
        Intent confirm = started(ValidationConfirmActivity.class);
        String phone = "+44" + local;
        assertEquals(phone, confirm.getStringExtra("user_phone_number"));
        ValidationConfirmActivity c = Robolectric.buildActivity(ValidationConfirmActivity.class, confirm).setup().get();
        sendCode(c, Server.SERVER.lastCode(phone));
        // In edit mode a right code finishes the confirm screen instead of opening review.
        Server.waitFor(c::isFinishing);
        assertEquals(phone, Server.SERVER.user(cy.id).get("phone").getAsString());
        assertEquals(phone, PrefsHelper.getUser(app).phone);
        // The number entry screen also finishes once the change is confirmed.
        assertTrue(val.isFinishing());
    }

    /**
     * Opens one of the profile's text dialogs, fills its field and sends with the positive button.
     */
    private void sendText(MainActivity main, int button, String text) {
        click(main, button);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.profile_dialog_text)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void j8FeedbackHelpAndDeleteAccount() throws Exception {
        User dee = Server.signInApp("Dee");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, R.id.main_tab_bar_profile);
        shadowOf(Looper.getMainLooper()).idle();
        // Adding the user's id makes the message unique among Server's shared records.
        sendText(main, R.id.profile_feedback_button, "Nice app " + dee.id);
        Server.waitFor(() -> Server.SERVER.received("/api/mailer/feedback").stream().anyMatch(r -> r.contains("Nice app " + dee.id)));
        sendText(main, R.id.profile_help_button, "Help me " + dee.id);
        Server.waitFor(() -> Server.SERVER.received("/api/mailer/help").stream().anyMatch(r -> r.contains("Help me " + dee.id)));
        // The sent confirmation arrives as a toast, which only the shadow can read.
        Server.waitFor(() -> main.getString(R.string.profile_text_sent).equals(ShadowToast.getTextOfLatestToast()));

        click(main, R.id.profile_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(SplashActivity.class);
        assertNull(Server.SERVER.user(dee.id));
        assertNull(PrefsHelper.getUser(app));
        // Deleting clears the session cookie together with the stored user.
        assertTrue(PrefsHelper.getCookie(app).isEmpty());
        assertTrue(main.isFinishing());
    }
}
