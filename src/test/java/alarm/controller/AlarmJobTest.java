/*
 * Robolectric tests that drive the alarm controller from the app's own triggers to the
 * AlarmServerStub server and back. Each test first calls startApp, which logs a user in against a
 * fresh server and starts the foreground service. It then raises an alarm and checks what the
 * server recorded, what the phone shadows saw (SMS, placed calls, started activities) and what the
 * alarm tables hold. The helpers advanceUntil and AppHarness.waitUntil move the test on,
 * callPlaced reads placed calls, and childFlags reads the stored child alarms. Gallery stands in
 * for MediaStore so that photos can be inserted.
 */
package alarm.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.receiver.DoroAlarmReceiver;
import com.obrazo.alarmnew.receiver.TripleClickOnNotificationBroadcastReceiver;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.storage.database.greendao.Alarm;
import com.obrazo.alarmnew.ui.activity.AcceptCallActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;
import com.obrazo.alarmnew.ui.activity.ObrazoLockActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import alarm.controller.AlarmController.AlarmState;
import se.sensec.personlarm.R;
import stub.server.AlarmServerStub;
import testsupport.AppHarness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 raising an alarm and J7 following it up (AlarmController), from the app's own entry points
 * to the stand-in alarm centre and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    /**
     * Numbers the server's settings hand the app. The SMS contact (EC_SMS1) gets the position SMS,
     * the emergency phone (EC_PHONE1) is called after repeated send failures, and the centre's
     * number is used in call directives and ringing calls.
     */
    private static final String SMS_CONTACT = "+46700000001";
    private static final String EMERGENCY_PHONE = "+46700000002";
    private static final String CENTRE = "+46700000003";
    /**
     * Broadcast actions registered as ALARM_INTENT_DOWN and ALARM_INTENT_UP, so an external app
     * sending SOS_DOWN raises an alarm.
     */
    private static final String SOS_DOWN = "com.example.sos.DOWN";
    private static final String SOS_UP = "com.example.sos.UP";

    /**
     * Rebuilt by every startApp call and stopped in tearDown; it records each request the app
     * sends.
     */
    private AlarmServerStub server;
    private Application app;
    /**
     * Kept so that tests can drive call states and ringing calls through its shadow.
     */
    private TelephonyManager phone;

    /** A logged-in user (with or without an SMS contact) and the service running, as after login. */
    private void startApp(String smsContact) throws Exception {
        // The order matters. Components are reset and permissions granted before anything reads
        // them, and the SIM is made ready with a network operator so the app can fill in the
        // alarm's country code. Gallery is registered under the MediaStore authority, so the app's
        // image queries reach it. The server settings are stored before login, because login is
        // what downloads them. Passing null for smsContact leaves EC_SMS1 unset, so no position
        // SMS has a target.
        AppHarness.freshComponents();
        app = AppHarness.app();
        AppHarness.grantAll();
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setNetworkOperator("24001");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Clears the SMS left by an earlier test so that a null or fresh last message reflects
        // only this test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        server = AppHarness.startServer(0);
        if (smsContact != null)
            server.setSetting(AppHarness.PHONE, "EC_SMS1", "S", smsContact);
        server.setSetting(AppHarness.PHONE, "EC_PHONE1", "S", EMERGENCY_PHONE);
        server.setSetting(AppHarness.PHONE, "ALARM_INTENT_DOWN", "S", SOS_DOWN);
        server.setSetting(AppHarness.PHONE, "ALARM_INTENT_UP", "S", SOS_UP);
        AppHarness.login();
        // Runs the service the way the system would after login, then waits up to 10 s for its
        // first timer request, which shows that the service reached the server.
        Robolectric.buildService(ObrazoForegroundService.class).create().startCommand(0, 1);
        assertTrue(server.await("T_Timer_Req", 1, 10000));
    }

    @After
    public void tearDown() {
        // Stops the controller before the server so that no retry or poll is left sending into a
        // stopped server. The null check covers a startApp that failed before the server existed.
        controller().stopOperation();
        if (server != null)
            server.stop();
    }

    @Test
    public void heldButtonRaisesAlarmFollowedUpUntilTheCentreEndsIt() throws Exception {
        startApp(SMS_CONTACT);
        // The alarm button gets an ACTION_DOWN with no ACTION_UP, and the main looper then runs
        // 1.7 s of virtual time, so the app sees a press held for that long.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonAlarm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1700, TimeUnit.MILLISECONDS);

        assertTrue(server.await("T_Alarm", 1, 10000));
        Map<String, String> sent = server.received("T_Alarm").get(0).attributes;
        String alarmId = sent.get("id");
        assertEquals("20", sent.get("flags"));
        // The expected 240 is the first three digits of the network operator "24001" set in
        // startApp.
        assertEquals("240", sent.get("contrycode"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SMS_CONTACT, sms.getDestinationAddress());
        // The SMS to EC_SMS1 must start with the alarm's own id, which ties the text to the
        // T_Alarm the server received.
        assertTrue(sms.getText(), sms.getText().startsWith("position id=" + alarmId));
        AppHarness.waitUntil(() -> controller().alarmState == AlarmState.Active);
        // Once the alarm is Active, the stored root alarm carries the server's id and is marked as
        // having sent its SMS.
        Alarm row = AppComponents.getInstance().getStorageManager().findRootAlarm();
        assertEquals(alarmId, row.getAlarmId());
        assertTrue(row.getSmsSent());

        // a GPS fix goes out as a position update, a photo taken now as an upload
        fix(59.33, 18.06);
        AppHarness.waitUntil(() -> server.alarm(alarmId).positions.size() == 1);
        assertTrue(server.alarm(alarmId).positions.get(0).get("position").contains("59.33"));
        // The photo is dated one second after the stored alarm's time, so it falls inside the
        // alarm and is expected to go out as a JPEG upload.
        takePhoto(row.getDateTime().getTime() + 1000);
        AppHarness.waitUntil(() -> server.alarm(alarmId).media.size() == 1);
        assertEquals("image/jpeg", server.alarm(alarmId).media.get(0).contentType);

        // the state poll (40 s after activation) says: call this number; the call's outcome goes back
        server.setNextDirective(CENTRE, null, null, false);
        advanceUntil(() -> server.alarm(alarmId).statePolls.size() == 1);
        AppHarness.waitUntil(() -> callPlaced() != null);
        assertEquals("tel:" + CENTRE, callPlaced().getDataString());
        // OFFHOOK followed by IDLE plays out a call that connected and then ended. The call result
        // sent for it is expected to have outcome 0 and the centre's number.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        advanceUntil(() -> server.alarm(alarmId).callResults.size() == 1);
        assertEquals("0", server.alarm(alarmId).callResults.get(0).get("outcome"));
        assertEquals(CENTRE, server.alarm(alarmId).callResults.get(0).get("telephonenumber"));

        // the centre ends the alarm: the next poll hears NOT ACTIVE; rows go, the heartbeat resumes
        int heartbeats = server.received("T_Client_Update_Req").size();
        server.endAlarm(alarmId);
        advanceUntil(() -> controller().alarmState == AlarmState.None);
        AppHarness.waitUntil(() -> AppComponents.getInstance().getStorageManager().findRootAlarm() == null
                && server.received("T_Client_Update_Req").size() > heartbeats);
    }

    @Test
    public void everySourceRaisesTheAlarmAndLaterTriggersBecomeChildAlarms() throws Exception {
        startApp(SMS_CONTACT);
        // an external app's broadcast raises the root alarm
        app.sendBroadcast(new Intent("com.obrazo.alarmnew.service.ActivateAlarmEvent"));
        ShadowLooper.idleMainLooper();
        assertTrue(server.await("T_Alarm", 1, 10000));
        assertEquals("28", server.received("T_Alarm").get(0).attr("flags"));
        String alarmId = server.received("T_Alarm").get(0).attr("id");
        AppHarness.waitUntil(() -> controller().alarmState == AlarmState.Active);

        // each further source makes a child alarm: stored with its code, sent as T_Repeat_Alarm, SMS again
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        AppHarness.waitUntil(() -> childrenTaken(alarmId, 1));
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("position id=" + alarmId));

        app.sendBroadcast(new Intent(SOS_DOWN));
        // Two seconds of looper time let the SOS_DOWN broadcast be handled as a press before the
        // child is expected.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppHarness.waitUntil(() -> childrenTaken(alarmId, 2));

        // Three broadcasts to the notification's receiver make up a triple click.
        for (int tap = 0; tap < 3; tap++)
            app.sendBroadcast(new Intent(app, TripleClickOnNotificationBroadcastReceiver.class));
        ShadowLooper.idleMainLooper();
        AppHarness.waitUntil(() -> childrenTaken(alarmId, 3));

        Activity lock = Robolectric.buildActivity(ObrazoLockActivity.class).setup().get();
        lock.findViewById(R.id.screenactivatorbutton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHarness.waitUntil(() -> childrenTaken(alarmId, 4));

        // The rows come in insertion order, one per trigger: Doro receiver, SOS intent, triple
        // click and lock-screen button give 25, 25, 26 and 22. Every child is also checked to
        // carry the root alarm's id.
        assertEquals(Arrays.asList("25", "25", "26", "22"), childFlags(""));
        for (Map<String, String> child : server.alarm(alarmId).children)
            assertEquals(alarmId, child.get("id"));
    }

    @Test
    public void failedAlarmIsRetriedAndTheThirdFailureCallsTheEmergencyNumber() throws Exception {
        startApp(SMS_CONTACT);
        // The first three T_Alarm sends fail, so the third failure is reached and the emergency
        // number is called. advanceUntil needs both conditions, since the call may be recorded
        // after the third request.
        server.failNext("T_Alarm", 3);
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();

        // retried every 5 s; after the third failure the emergency number is called
        advanceUntil(() -> server.received("T_Alarm").size() == 3 && callPlaced() != null);
        assertEquals("tel:" + EMERGENCY_PHONE, callPlaced().getDataString());
        // The alarm stays Pending because the centre has not taken it yet.
        assertEquals(AlarmState.Pending, controller().alarmState);

        // when that call ends the alarm is sent again, and now the centre takes it
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        advanceUntil(() -> controller().alarmState == AlarmState.Active);
        // The fourth T_Alarm succeeds. The server lists only one send for the alarm, so failed
        // attempts do not count as sends.
        assertEquals(4, server.received("T_Alarm").size());
        assertEquals(1, server.alarms().get(0).sends.size());
    }

    @Test
    public void withoutCallRightsTheEmergencyCallFailsAndTheCentresCallIsStillTaken() throws Exception {
        startApp(SMS_CONTACT);
        // Denied after startApp, so only CALL_PHONE is withdrawn from the permissions granted
        // there. The auto-answer directive is queued in advance for the alarm that will finally be
        // taken.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        server.failNext("T_Alarm", 3);
        server.setNextDirective(null, 5, null, false);
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();

        // no call can start after the third failure: the alarm is sent again, and taken
        advanceUntil(() -> controller().alarmState == AlarmState.Active);
        assertEquals(4, server.received("T_Alarm").size());
        // No ACTION_CALL intent was started, so the emergency call was skipped rather than placed,
        // and the alarm went straight to its fourth send.
        assertNull(callPlaced());
        // the centre's auto-answer still works: its ringing call opens the answering screen
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, CENTRE);
        assertEquals(AcceptCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoAnswerDirectiveAnswersTheCentresCall() throws Exception {
        startApp(SMS_CONTACT);
        // The queued directive makes the alarm's first poll answer arm auto-answer, which is what
        // opens AcceptCallActivity when the centre rings.
        server.setNextDirective(null, 5, null, false);
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        AppHarness.waitUntil(() -> controller().alarmState == AlarmState.Active);
        String alarmId = server.received("T_Alarm").get(0).attr("id");

        // the centre rings: the answering screen opens and takes the call
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, CENTRE);
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptCallActivity.class.getName(), answer.getComponent().getClassName());
        // The answering screen is built from the exact intent the app started, so it runs with the
        // extras the app gave it.
        Robolectric.buildActivity(AcceptCallActivity.class, answer).setup();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        advanceUntil(() -> server.alarm(alarmId).callResults.size() == 1);
        // A call that the app answered is reported with outcome 1, where the call the app placed
        // in the first test reported 0.
        assertEquals("1", server.alarm(alarmId).callResults.get(0).get("outcome"));
    }

    @Test
    public void testAlarmSendsNoSmsIgnoresRetriggersAndEndsWhenPositionsAreRefused() throws Exception {
        startApp(SMS_CONTACT);
        // Setting the test-alarm preference makes the next alarm a test alarm. It is sent with
        // flags 25,18 and no SMS.
        AppComponents.getInstance().getSettings().putBoolean(app.getString(R.string.key_test_alarm), true);
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        AppHarness.waitUntil(() -> controller().alarmState == AlarmState.Active);
        String alarmId = server.received("T_Alarm").get(0).attr("id");
        assertEquals("25,18", server.received("T_Alarm").get(0).attr("flags"));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // A second trigger during the test alarm must create no child row.
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertTrue(childFlags("").isEmpty());

        // the centre has ended the alarm: the next position is refused (NOT_ACTIVE) and that ends it here
        server.endAlarm(alarmId);
        // After the server has ended the alarm, this fix is sent as a position update and refused.
        // That refusal is the only way the app learns the alarm is over.
        fix(59.33, 18.06);
        // test mode lasts one alarm
        AppHarness.waitUntil(() -> controller().alarmState == AlarmState.None
                && !AppComponents.getInstance().getSettings().getBoolean(app.getString(R.string.key_test_alarm), true));
        assertTrue(server.received("T_Repeat_Alarm").isEmpty());
    }

    @Test
    public void restartResumesAPendingAlarmAndAnUnsentChildAlarm() throws Exception {
        // No SMS contact is set, so this test has no SMS side effects.
        startApp(null);
        // the first send fails and the app is restarted before the retry
        server.failNext("T_Alarm", 1);
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        // This awaits the failed first send. The restart comes before the 5 s retry can run, so
        // only the stored alarm can carry it on.
        assertTrue(server.await("T_Alarm", 1, 10000));
        restartProcess();
        AppHarness.waitUntil(() -> controller().alarmState == AlarmState.Active);
        String alarmId = server.received("T_Alarm").get(0).attr("id");
        // The resend after the restart uses the same alarm id as the failed send.
        assertEquals(alarmId, server.received("T_Alarm").get(1).attr("id"));

        // a child alarm not yet taken by the centre is sent after the next restart
        server.failNext("T_Repeat_Alarm", 1);
        app.sendBroadcast(new Intent(app, DoroAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertTrue(server.await("T_Repeat_Alarm", 1, 10000));
        restartProcess();
        AppHarness.waitUntil(() -> childrenTaken(alarmId, 1));
        assertEquals(AlarmState.Active, controller().alarmState);
    }

    // ---------------------------------------------------------------- steps

    private static AlarmController controller() {
        return AppComponents.getInstance().getAlarmController();
    }

    /** The call the app placed last (ACTION_CALL), or null; leaves it recorded. */
    private Intent callPlaced() {
        // Drains every activity start recorded so far and keeps the last ACTION_CALL. Non-call
        // starts are consumed and lost, so tests that need such a start read it before calling
        // this. The call found is kept in lastCall, so repeated calls keep returning it after the
        // queue is empty.
        Intent found = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(next.getAction()))
                found = next;
        if (found != null)
            lastCall = found;
        return lastCall;
    }

    /**
     * Null at the start of each test, because JUnit makes a new instance per test method.
     */
    private Intent lastCall;

    /** A GPS fix arrives. */
    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Three metres of accuracy, with the current wall-clock time as the fix time.
        fix.setAccuracy(3);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered through the LocationManager shadow, and the main looper is idled so
        // that listeners on it receive it before returning.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The camera saves a photo: a JPEG file and its MediaStore row. */
    private void takePhoto(long takenMillis) throws IOException {
        // The file lives in the app's external files directory and is named after its timestamp. A
        // 64x48 bitmap is compressed as JPEG at quality 90 to give it real image bytes.
        File file = new File(app.getExternalFilesDir(null), "IMG_" + takenMillis + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenMillis);
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds. For takenMillis 1700000001000
        // they are 1700000001000 and 1700000001.
        row.put(MediaStore.Images.ImageColumns.DATE_ADDED, takenMillis / 1000);
        // The insert goes through Gallery, which notifies observers of the new row's URI.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Runs the clock on a second at a time (the app's delays) until the condition holds. */
    private static void advanceUntil(BooleanSupplier condition) {
        // At most 300 steps, each one second of virtual main-looper time plus 30 ms of real sleep.
        // That covers up to 300 s of app delays in about 9 s of real time and gives the app's
        // background threads time to run between steps.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            sleep(30);
        }
        // Asserts once more after the loop, so a condition still false after 300 steps fails the
        // test with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is wrapped so that callers, including lambdas, need not declare
            // InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /** The centre has received that many child alarms and the app has marked them all sent. */
    private boolean childrenTaken(String alarmId, int count) {
        // The count must match the server exactly, and no child row may still have STATE 1, the
        // value that counts as not yet sent here.
        return server.alarm(alarmId).children.size() == count && childFlags(" AND STATE = 1").isEmpty();
    }

    /** Flags of the stored child alarms, oldest first. */
    private List<String> childFlags(String and) {
        List<String> flags = new ArrayList<>();
        // Reads the app's database file directly and read-only, rather than through the app's
        // storage classes, so the check does not depend on the app's in-memory state.
        File db = app.getDatabasePath(app.getString(R.string.database_name));
        try (SQLiteDatabase read = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = read.rawQuery("SELECT FLAGS FROM ALARM WHERE PARENT_ALARM_ID IS NOT NULL" + and + " ORDER BY _id", null)) {
            while (c.moveToNext())
                flags.add(c.getString(0));
        }
        return flags;
    }

    /**
     * The process dies (its worker thread with every pending retry) and starts again on the same
     * data: the alarm controller is built anew from the stored alarm.
     */
    private void restartProcess() throws Exception {
        Looper old = AppComponents.getInstance().getLooper();
        // quitSafely lets messages already due finish but drops delayed ones, such as a pending
        // retry. The join waits up to 5 s for the old worker thread to end, so it cannot touch the
        // new components.
        old.quitSafely();
        old.getThread().join(5000);
        AppHarness.freshComponents();
        AppComponents.getInstance().init(app);
        // Asked for once here so that the controller is built and resumes from the stored alarm
        // before the test waits on it.
        controller();
    }


    /** The phone's photo gallery (MediaStore images): rows with _id, _data, datetaken, date_added. */
    public static class Gallery extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts only as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the inserted URI. The change is announced on that row
            // URI, and observers registered on the collection URI with descendants also see it.
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as JPEG, since takePhoto only writes JPEG files.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted or updated: both methods report zero rows affected.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
